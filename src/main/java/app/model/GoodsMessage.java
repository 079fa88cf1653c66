package app.model;

import org.json.JSONObject;

/**
 * A goods card message (scheme 1). Its content is the card as JSON: the store card's Title, Brief,
 * Photo, URI, plus Price.
 */
public class GoodsMessage extends StoreMessage {
    public Double price;

    public GoodsMessage(MemberInfo member, String content) {
        super(member, content, 1);
    }

    @Override
    protected void read(JSONObject card) {
        super.read(card);
        price = card.optDouble("Price", 0);
    }
}
