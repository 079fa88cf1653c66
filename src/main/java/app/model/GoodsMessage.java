package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A goods card message (scheme 1). Its content is the card as JSON: Title, Brief, Photo, URI,
 * Price.
 */
public class GoodsMessage extends Message2 {
    public String title;
    public String brief;
    public String imageUrl;
    public String uri;
    public Double price;

    public GoodsMessage(MemberInfo member, String content) {
        if (member != null) this.receiver = member.uuid;
        this.scheme = 1;
        this.content = content;
        try {
            JSONObject card = new JSONObject(content);
            title = card.optString("Title", null);
            brief = card.optString("Brief", null);
            imageUrl = card.optString("Photo", null);
            uri = card.optString("URI", null);
            price = card.optDouble("Price", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
