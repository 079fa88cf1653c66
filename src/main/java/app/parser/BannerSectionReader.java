/*
 * Parses a server reply whose MultiStatus array holds banner objects into a list of Banner values.
 * After the base parse, it copies the top-level SectionTitle string out of the shared data map.
 * All parsing runs inside the constructor.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class BannerSectionReader extends ServerResponse {

  public static final class Banner {
    public String url, cover, title, description;
    public int type;
  }

  public String sectionTitle;
  public ArrayList<Banner> banners;

  /**
   * Invoked by the base readBody for MultiStatus, so if that key is missing, banners stays null. A
   * null value is consumed and leaves that Banner field at its default, and unknown keys are
   * skipped.
   */
  @Override public final void readItems() throws IOException {
    banners = new ArrayList<>();
    beginArray();
    while (hasNext()) {
      Banner rb = new Banner();
      beginObject();
      while (hasNext()) {
        String name = nextName();
        if (peek() == JsonToken.NULL) {
          nextNull();
        } else if ("URL".equals(name)) {
          rb.url = nextString();
        } else if ("Covery".equals(name)) {
          rb.cover = nextString();
        } else if ("Title".equals(name)) {
          rb.title = nextString();
        } else if ("Description".equals(name)) {
          rb.description = nextString();
        } else if ("Type".equals(name)) {
          rb.type = nextInt();
        } else skipValue();
      } endObject();
      banners.add(rb);
    }
    endArray();
  }

  @Override public final void readBody() throws IOException {
    super.readBody();
    sectionTitle = (String) data.get("SectionTitle");
  }

  public BannerSectionReader(java.io.InputStream is) throws IOException {
    super(is);
  }
}
