/*
 * Parses an array of comment objects into the public comments list, one Comment each. Plain keys
 * set id, date, content and approved. Author and Favor are nested objects, read into a
 * UserVehicleInfo and a ReviewCounts that are then attached to the comment. Nulls are consumed and
 * left at their defaults, and unknown keys are skipped at every level.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.car.ReviewCounts;
import app.car.UserVehicleInfo;
import model.Comment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class CommentListReader extends ServerResponse{
    public ArrayList<Comment> comments;

    public CommentListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        comments = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            Comment c = new Comment();
            beginObject();
            while (hasNext()) {
                String n = nextName();
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("Id".equals(n))
                    c.id = nextLong();
                else if ("CreateTime".equals(n)) {
                    // CreateTime is consumed and dropped; the date field is filled from UpdateTime
                    // instead.
                    nextString();
                }else if ("UpdateTime".equals(n)) {
                    c.date = nextString();
                }
                else if ("Content".equals(n))
                    c.content = nextString();
                else if ("Approved".equals(n))
                    c.approved = nextBoolean();
                else if ("Author".equals(n)) {
                    // Author's fields go into the UserVehicleInfo fields named in each branch, and
                    // keys not listed are skipped.
                    UserVehicleInfo info = new UserVehicleInfo();
                    beginObject();
                    while (hasNext()) {
                        n = nextName();
                        if (peek() == JsonToken.NULL) { nextNull(); continue; }
                        if ("UUID".equals(n))
                            info.make = nextString();
                        else if ("Nickname".equals(n))
                            info.model = nextString();
                        else if ("Experience".equals(n))
                            info.startYear = nextInt();
                        else if ("Reputation".equals(n))
                            info.endYear = nextInt();
                        else if ("Avatar".equals(n))
                            info.trim = nextString();
                        else skipValue();
                    }
                    endObject();
                    // The author is attached only after endObject, so a comment with no Author
                    // keeps its default author.
                    c.author = info;
                }else if("Favor".equals(n)){
                    // Dislikes, Likes and Status go into the ReviewCounts fields shown, and a
                    // missing key leaves its count at the default.
                    ReviewCounts counts = new ReviewCounts();
                    beginObject();
                    while(hasNext()){
                        n = nextName();
                        if (peek() == JsonToken.NULL) { nextNull(); continue; }
                        if ("Dislikes".equals(n))
                            counts.fuelCount = nextInt();
                        else if ("Likes".equals(n))
                            counts.total = nextInt();
                        else if ("Status".equals(n))
                            counts.energyCount = nextInt();
                        else skipValue();
                    }
                    endObject();
                    c.counts = counts;
                }
                else skipValue();
            }
            endObject();
            // Each comment is added once its object closes, which keeps array order.
            comments.add(c);
        }
        endArray();
    }
}
