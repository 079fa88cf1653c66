package app.model;

import java.io.Serializable;

/**
 * One chat message, as a row of the Message table and as the server sends it. Scheme tells the
 * content apart: 0 text, 1 goods card (GoodsMessage), 2 store card (StoreMessage).
 */
public class ChatMessage implements Serializable {
    /** Local row number (Message.No). */
    public int messageNo;
    /** Server id; 0 while the message is not yet accepted by the server. */
    public long id;
    public String sender;
    public String receiver;
    public int type;
    public int scheme;
    public String content;
    public int readCount;
    public String time;
    public String etag;
    public String syncToken;
}
