package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store card message (scheme 2). Its content is the card as JSON: Title, Brief, Photo, URI.
 */
public class StoreMessage extends Message2 {
    public String title;
    public String brief;
    public String imageUrl;
    public String uri;

    public StoreMessage(MemberInfo member, String content) {
        if (member != null) this.receiver = member.uuid;
        this.scheme = 2;
        this.content = content;
        try {
            JSONObject card = new JSONObject(content);
            title = card.optString("Title", null);
            brief = card.optString("Brief", null);
            imageUrl = card.optString("Photo", null);
            uri = card.optString("URI", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
