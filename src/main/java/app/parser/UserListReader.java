/*
 * Reads users from a response in either of two shapes: readData handles a data section holding a
 * single user object, and readItems handles an item section holding an array of them. Both build a
 * new users list and delegate each object to readUser, which maps known keys to MemberInfo fields
 * and skips the rest.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.model.MemberInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class UserListReader extends ServerResponse
{
    public ArrayList<MemberInfo> users;

    public UserListReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readData()
        throws IOException
    {
        // A single user still ends up as a one-element list, in the same field that readItems
        // fills.
        users = new ArrayList<MemberInfo>();
        users.add(readUser());
    }

    @Override
    public final void readItems()
        throws IOException
    {
        users = new ArrayList<MemberInfo>();
        // 解析服务端响应的JSON对象
        beginArray();
        while(hasNext()) 
            users.add(readUser());
        endArray();
    }

    public final MemberInfo readUser()
        throws IOException
    {
        MemberInfo u = new MemberInfo();
        beginObject();
        while (hasNext())
        {
            String name = nextName();
            // A null value is consumed and the field keeps its MemberInfo default instead of
            // reaching a typed read.
            if (peek() == JsonToken.NULL) {
                nextNull();
                continue;
            }
            if ("UUID".equals(name)) {
                u.uuid = nextString();
                continue;
            }
            if ("Avatar".equals(name)) {
                u.avatar = nextString();
                continue;
            }
            if ("Nickname".equals(name)) {
                u.nickname = nextString();
                continue;
            }
            if ("Type".equals(name)) {
                u.type = nextInt();
                continue;
            }
            if ("UpdateTime".equals(name)) {
                u.updateTime = nextString();
                continue;
            }
            if ("CreateTime".equals(name)) {
                u.createTime = nextString();
                continue;
            }
            if ("Status".equals(name)) {
                u.status = nextInt();
                continue;
            }
            if ("UnreadCount".equals(name)) {
                u.unreadCount = nextInt();
                continue;
            }
            // Skipping unknown values keeps the reader positioned on the next name, so extra
            // server fields are tolerated.
            skipValue();
        }
        endObject();
        return u;
    }
}
