package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store card message (scheme 2). Its content is the card as JSON: Title, Brief, Photo, URI.
 */
public class StoreMessage extends ChatMessage {
    public String title;
    public String brief;
    public String imageUrl;
    public String uri;

    public StoreMessage(MemberInfo member, String content) {
        this(member, content, 2);
    }

    /** A card message of the given scheme; the card's fields are read by read(JSONObject). */
    protected StoreMessage(MemberInfo member, String content, int scheme) {
        if (member != null) this.receiver = member.uuid;
        this.scheme = scheme;
        this.content = content;
        try {
            read(new JSONObject(content));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void read(JSONObject card) {
        title = card.optString("Title", null);
        brief = card.optString("Brief", null);
        imageUrl = card.optString("Photo", null);
        uri = card.optString("URI", null);
    }
}
