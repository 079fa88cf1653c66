/*
 * Wraps a Gson JsonReader around a server reply, parses the whole top-level object inside the
 * constructor, then closes the stream. readBody routes Code, SyncToken and plain scalars into
 * fields and the data map. It hands Data, MultiStatus and other object values to overridable hooks
 * that subclasses replace to build typed results, and those hooks share the photo, review and
 * int-list readers. A static table turns the numeric result code into an alert string resource.
 */
package app.parser;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lorrinor.R;

import app.car.Review;
import app.net.ImageAttachment;
import app.util.Helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ServerResponse extends JsonReader {
  public static final HashMap<Integer, Integer> messageCodes;
  // Server result codes mapped to alert message strings
  static {
    messageCodes = new HashMap<>();
    // The calls nest, so the innermost runs first and each return value becomes the third argument
    // of the call around it. The outermost result is the key for
    // alert_file_not_exist_please_check.
    messageCodes.put(Helpers.putIntegerEntry(R.string.alert_purchase_failed, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_not_enough_level, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_server_space_not_enough, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_car_outnumber, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_plate_exist, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_email_not_exist, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_email_already_exist, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_certificate_fail, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_over_upload_limit, messageCodes,
      Helpers.putIntegerEntry(R.string.alert_server_upload_failed, messageCodes,
        Helpers.putIntegerEntry(R.string.alert_server_access_error, messageCodes, 1, 2),
      3), 40), 41), 42), 43), 44), 50), 51), 100), 500), R.string.alert_file_not_exist_please_check);
  }
  /**
   * Holds top-level scalar values by key name, filled by readValue. Its initializer runs before
   * the constructor body, so it exists when readBody runs.
   */
  public final HashMap data = new HashMap();
  public int code;
  public String syncToken;

  public final boolean hasMore() {
    // More counts only when it arrives as a boolean, so a missing, null or non-boolean value gives
    // false.
    Object o = data.get("More");
    return o instanceof Boolean && ((Boolean) o).booleanValue();
  }

  public final int getCode() { return code; }

  public final int getMessageResId() {
    Integer i = messageCodes.get(code);
    // Codes absent from the table fall back to the generic server-access alert.
    return i == null ? R.string.alert_server_access_error : i;
  }

  public final String getSyncToken() { return syncToken; }

  public final ArrayList readIntList() throws IOException {
    ArrayList<Integer> list = new ArrayList<>();
    beginArray();
    while (hasNext()) list.add(nextInt());
    endArray();
    return list;
  }

  public final ImageAttachment readPhoto() throws IOException {
    ImageAttachment fa = new ImageAttachment();
    beginObject();
    while (hasNext()) {
      String name = nextName();
      if (peek() == JsonToken.NULL) {
        nextNull();
      } else if ("UUID".equals(name)) {
        fa.fileName = nextString();
      } else if ("EndPoint".equals(name)) {
        fa.directory = nextString();
      } else if ("Size".equals(name)) {
        fa.height = nextInt();
      } else if ("MimeType".equals(name)) {
        fa.mimeType = nextString();
      } else skipValue();
    } endObject();
    return fa;
  }

  public final Review readReview() throws IOException {
    Review review = new Review();
    beginObject();
    while (hasNext()) {
      String name = nextName();
      if (peek() == JsonToken.NULL) {
        nextNull();
      } else if ("UUID".equals(name)) {
        review.uuid = nextString();
      } else if ("Rid".equals(name)) {
        review.rid = nextLong();
      } else if ("Rating".equals(name)) {
        review.rating = nextInt();
      } else if ("Comment".equals(name)) {
        review.comment = nextString();
      } else if ("Time".equals(name)) {
        review.time = nextString();
      } else if ("Avatar".equals(name)) {
        review.avatar = nextString();
      } else if ("Nickname".equals(name)) {
        review.nickname = nextString();
      } else if ("Experience".equals(name)) {
        review.experience = nextInt();
      } else if ("Reputation".equals(name)) {
        review.reputation = nextInt();
      } else if ("Reply".equals(name)) {
        review.reply = nextString();
      } else if ("ReplyTime".equals(name)) {
        review.replyTime = nextString();
      } else skipValue();
    } endObject();
    return review;
  }

  /**
   * Each hook must consume exactly one value, so the defaults skip it to keep the reader
   * positioned on the next key.
   */
  public void readData() throws IOException { skipValue(); }

  public void readItems() throws IOException { skipValue(); }

  public void readObjectField(String name) throws IOException { skipValue(); }

  public void readValue(String name) throws IOException {
    switch (peek()) {
      case STRING:
        data.put(name, nextString());
        break;
      case BOOLEAN:
        data.put(name, nextBoolean());
        break;
      case NUMBER:
        // All numbers are stored as Double, so an integer 5 reads back from data as 5.0.
        data.put(name, nextDouble());
        break;
      default:
        skipValue();
    }
  }

  public void readBody() throws IOException {
    beginObject();
    while (hasNext()) {
      String name = nextName();
      if ("Code".equals(name)) {
        code = nextInt();
      } else if ("Status".equals(name)) {
        nextString();
      } else if ("Data".equals(name)) {
        readData();
      } else if ("MultiStatus".equals(name)) {
        readItems();
      } else switch (peek()) {
        case BEGIN_OBJECT:
          readObjectField(name);
          break;
        case BEGIN_ARRAY:
          skipValue();
          break;
        default:
          if ("SyncToken".equals(name)) {
            syncToken = nextString();
          } else readValue(name);
      }
    } endObject();
  }

  /**
   * Parsing runs in this constructor before subclass field initializers. Subclass fields that
   * readBody fills must therefore carry no initializer, or they would be reset after parsing.
   */
  public ServerResponse(InputStream is) throws IOException {
    super(new BufferedReader(new InputStreamReader(is, "UTF-8")));
    // Once constructed, the reader is closed and the results live only in the fields.
    readBody(); close();
  }

  public ServerResponse(StringReader sr) throws IOException {
    super(sr);
    readBody(); close();
  }
}
