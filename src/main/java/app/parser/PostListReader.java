/*
 * Reads a response whose item section is a JSON array of forum post objects, building a
 * ForumTopicPost per element and appending it to posts in order. Each object's keys are dispatched
 * by exact name to a typed read; null values and unrecognised keys are consumed without storing
 * anything.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import model.ForumTopicPost;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class PostListReader extends ServerResponse
{
    public ArrayList<ForumTopicPost> posts;

    public PostListReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readItems()
        throws IOException
    {

        // A new list replaces any previous one each time the items are read.
        posts = new ArrayList<ForumTopicPost>();
        // 解析服务端响应的JSON对象
        beginArray();
        while (hasNext())
        {
            ForumTopicPost p = new ForumTopicPost();
            beginObject();
            while (hasNext()) 
            {
                String name = nextName();
                // Checking for null before dispatch means a null field never reaches nextLong,
                // nextInt or nextString; the post field simply keeps its default.
                if (peek() == JsonToken.NULL) {
                    nextNull();
                    continue;
                }
                if ("Id".equals(name)) {
                    p.id = nextLong();
                    continue;
                }
                // CreateTime and Views are parsed to move the reader forward but their values are
                // not kept on the post, unlike UpdateTime.
                if ("CreateTime".equals(name)) {
                    nextString();
                    continue;
                }
                if ("UpdateTime".equals(name)) {
                    p.updateTime = nextString();
                    continue;
                }
                if ("Subject".equals(name)) {
                    p.subject = nextString();
                    continue;
                }
                if ("Views".equals(name)) {
                    nextInt();
                    continue;
                }
                if ("Type".equals(name)) {
                    p.type = nextInt();
                    continue;
                }
                if ("ClassId".equals(name)) {
                    p.classId = nextInt();
                    continue;
                }
                if ("SubClassId".equals(name)) {
                    p.subClassId = nextInt();
                    continue;
                }
                // PostId is read as a long, separately from Id, and both are stored.
                if ("PostId".equals(name)) {
                    p.postId = nextLong();
                    continue;
                }
                if ("Draft".equals(name)) {
                    p.draft = nextBoolean();
                    continue;
                }
                if ("Content".equals(name)) {
                    p.content = nextString();
                    continue;
                }
                if ("ClassPath".equals(name)) {
                    p.classPath = nextString();
                    continue;
                }
                // Any other key's value, including nested objects or arrays, is skipped whole.
                skipValue();
            }
            endObject();
            posts.add(p);
        }
        endArray();
    }
}
