/*
 * Reads a response whose item section is a JSON array of forum topic objects, building a
 * ForumTopic per element and appending it to topics after the element is fully read. Topic keys
 * are dispatched by exact name to typed reads, with null values and unknown keys consumed without
 * storing. An Author value is itself an object, parsed in an inner loop into a UserVehicleInfo
 * that is attached to the topic.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.car.UserVehicleInfo;
import model.ForumTopic;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class TopicListReader extends ServerResponse
{
    public ArrayList<ForumTopic> topics;

    public TopicListReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readItems()
        throws IOException
    {
        // Each call starts a new list, discarding topics read by an earlier call.
        topics = new ArrayList<ForumTopic>();
        beginArray();

        String name;
        ForumTopic topic;

        // The for loop's update clause adds the topic only after its closing brace is consumed, so
        // every array element produces one entry, even an empty object.
        for (; hasNext(); topics.add(topic))
        {
            topic = new ForumTopic();
            beginObject();
            while (hasNext()) 
            {
                name = nextName();
                if (peek() == JsonToken.NULL) {
                    nextNull();
                    continue;
                }
                if ("Id".equals(name)) {
                    topic.id = nextLong();
                    continue;
                }
                // CreateTime and Views are read only to advance the stream; the topic keeps
                // UpdateTime but not these.
                if ("CreateTime".equals(name)) {
                    nextString();
                    continue;
                }
                if ("UpdateTime".equals(name)) {
                    topic.updateTime = nextString();
                    continue;
                }
                if ("Subject".equals(name)) {
                    topic.subject = nextString();
                    continue;
                }
                if ("Views".equals(name)) {
                    nextInt();
                    continue;
                }
                if ("Type".equals(name)) {
                    topic.type = nextInt();
                    continue;
                }
                if ("ClassId".equals(name)) {
                    topic.classId = nextInt();
                    continue;
                }                if ("SubClassId".equals(name)) {
                    topic.subClassId = nextInt();
                    continue;
                }
                if ("ClassPath".equals(name)) {
                    topic.classPath = nextString();
                    continue;
                }
                if ("Cover".equals(name)) {
                    topic.cover = nextString();
                    continue;
                }
                if ("Brief".equals(name)) {
                    topic.brief = nextString();
                    continue;
                }
                if ("Replies".equals(name)) {
                    topic.replies = nextInt();
                    continue;
                }
                if ("Draft".equals(name)) {
                    topic.draft = nextBoolean();
                    continue;
                }
                if ("Bookmark".equals(name)) {
                    topic.bookmark = nextBoolean();
                    continue;
                }
                // The author's keys are stored in UserVehicleInfo fields of other names: UUID into
                // make, Nickname into model, Experience into startYear, Reputation into endYear
                // and Avatar into trim; code reading topic.author has to follow this mapping.
                if ("Author".equals(name)) {
                    UserVehicleInfo author = new UserVehicleInfo();
                    beginObject();
                    // name is reused for the author's keys; the outer loop reads a fresh name on
                    // its next pass, so nothing is lost.
                    while (hasNext()) {
                        name = nextName();
                        if (peek() == JsonToken.NULL) {
                            nextNull();
                            continue;
                        }
                        if ("UUID".equals(name)) {
                            author.make = nextString();
                            continue;
                        }
                        if ("Nickname".equals(name)) {
                            author.model = nextString();
                            continue;
                        }
                        if ("Experience".equals(name)) {
                            author.startYear = nextInt();
                            continue;
                        }
                        if ("Reputation".equals(name)) {
                            author.endYear = nextInt();
                            continue;
                        }
                        if ("Avatar".equals(name)) {
                            author.trim = nextString();
                            continue;
                        }
                        skipValue();
                    }
                    endObject();
                    // The author is assigned only when an Author object is present and not null,
                    // so otherwise topic.author keeps its initial value.
                    topic.author = author;
                    continue;
                }
                skipValue();
            }

            endObject();
        }
        endArray();
    }
}
