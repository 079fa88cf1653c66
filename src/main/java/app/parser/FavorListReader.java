/*
 * Reads an array of per-post favor records into the public favors list, one PostFavor each. PostId
 * sits at the top of each object, while the likes, dislikes and status come from a nested Favor
 * object and are written into the same PostFavor.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import model.PostFavor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class FavorListReader extends ServerResponse{
    public ArrayList<PostFavor> favors;

    public FavorListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        favors = new ArrayList<>();
        beginArray();
        while(hasNext()) {
            PostFavor f = new PostFavor();
            beginObject();
            while (hasNext()) {
                String name = nextName();
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("PostId".equals(name))
                    f.postId = nextLong();
                else if ("Favor".equals(name)) {
                    // The nested object is walked to its end here so the outer loop resumes at the
                    // next key. A null Favor is consumed by the check above and leaves the counts
                    // unset.
                    beginObject();
                    while(hasNext()){
                        name = nextName();
                        if (peek() == JsonToken.NULL) { nextNull(); continue; }
                        if ("Dislikes".equals(name))
                            f.dislikes = nextInt();
                        else if ("Likes".equals(name))
                            f.likes = nextInt();
                        else if ("Status".equals(name))
                            f.status = nextInt();
                        else skipValue();
                    }
                    endObject();
                }else skipValue();
            }
            endObject();
            favors.add(f);
        }
        endArray();
    }
}
