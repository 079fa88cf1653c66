/*
 * Builds the public categories list from an array of category objects, each with a Label and an
 * optional SubClass array of labelled subcategories. Ids at both levels are read and dropped, so
 * only the labels and the nesting are kept.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.car.ModelName;
import model.ForumClass;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class CategoryListReader extends ServerResponse{
    public ArrayList<ForumClass> categories;

    public CategoryListReader(java.io.InputStream in) throws IOException {
        super(in);
    }

    @Override
    public final void readItems() throws IOException {
        categories = new ArrayList<>();
        beginArray();
        while (hasNext()) {
            ForumClass c = new ForumClass();
            beginObject();
            while (hasNext()) {
                String n = nextName();
                // A null value, such as a null SubClass, is consumed here, leaving that category's
                // subClasses as the new ForumClass holds it.
                if (peek() == JsonToken.NULL) { nextNull(); continue; }
                if ("Id".equals(n))
                    nextInt();
                else if ("Label".equals(n))
                    c.name = nextString();
                else if ("SubClass".equals(n)) {
                    beginArray();
                    while (hasNext()) {
                        // Subcategories are appended to the category's own list in array order,
                        // each as a ModelName with only its Label set.
                        ArrayList<ModelName> subList = c.subClasses;
                        ModelName m = new ModelName();
                        beginObject();
                        while(hasNext()){
                            n = nextName();
                            if (peek() == JsonToken.NULL) { nextNull(); continue; }
                            if ("Id".equals(n))
                                nextInt();
                            else if ("Label".equals(n))
                                m.name = nextString();
                            else skipValue();
                        }
                        endObject();
                        subList.add(m);
                    }
                    endArray();
                } else skipValue();
            }
            // Closing the object before adding it keeps one ForumClass per array element, even for
            // an object with no keys.
            endObject();
            categories.add(c);
        }
        endArray();
    }
}
