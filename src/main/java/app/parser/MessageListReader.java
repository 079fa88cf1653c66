/*
 * Reads a response whose item section is a JSON array of chat message objects, building one
 * ChatMessage per object and appending it to messages in array order. Keys are matched by exact,
 * case-sensitive name against the fields the reader knows, and every other key is skipped, so
 * extra server fields do not break parsing.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.model.ChatMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class MessageListReader extends ServerResponse
{
    public ArrayList<ChatMessage> messages;

    public MessageListReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readItems()
        throws IOException
    {
        // A fresh list is made on each call, so earlier results are dropped rather than merged.
        messages = new ArrayList<ChatMessage>();
        // 解析服务端响应的JSON对象
        beginArray();
        while(hasNext())
        {
            ChatMessage msg = new ChatMessage();
            beginObject();
            while (hasNext()) 
            {
                String name = nextName();
                // A JSON null is consumed without assigning, leaving the field at whatever
                // ChatMessage starts with; the typed reads below are only reached for non-null
                // values.
                if (peek() == JsonToken.NULL) {
                    nextNull();
                    continue;
                }
                if ("Id".equals(name)) {
                    msg.id = nextLong();
                    continue;
                }
                if ("Sender".equals(name)) {
                    msg.sender = nextString();
                    continue;
                }
                if ("Receiver".equals(name)) {
                    msg.receiver = nextString();
                    continue;
                }
                if ("Type".equals(name)) {
                    msg.type = nextInt();
                    continue;
                }
                if ("Scheme".equals(name)) {
                    msg.scheme = nextInt();
                    continue;
                }
                if ("Content".equals(name)) {
                    msg.content = nextString();
                    continue;
                }
                if ("Etag".equals(name)) {
                    msg.etag = nextString();
                    continue;
                }
                if ("ReadCount".equals(name)) {
                    msg.readCount = nextInt();
                    continue;
                }
                if ("Time".equals(name)) {
                    msg.time = nextString();
                    continue;
                }
                // Unknown keys must still have their value consumed, otherwise the next nextName
                // call would land on a value instead of a name.
                skipValue();
            }
            endObject();
            messages.add(msg);
        }
        endArray();
    }
}
