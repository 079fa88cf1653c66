/*
 * Reads a response whose item section is a JSON array of notice objects, turning each into an
 * AddressInfo appended to the untyped notices list. Each notice key is written into an AddressInfo
 * field of a different name, for example Etag into province, Title into street and Content into
 * postalCode, so code reading notices must use that mapping. readValue also handles the top-level
 * SyncToken entry.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.address.AddressInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class NoticeListReader extends ServerResponse
{
    public ArrayList notices;

    public NoticeListReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readItems()
        throws IOException
    {
        notices = new ArrayList();

        beginArray();
        while (hasNext()) 
        {
            AddressInfo notice = new AddressInfo();
            beginObject();
            while (hasNext()) 
            {
                String name = nextName();
                // Null values are consumed and skipped, so the matching field keeps its initial
                // value.
                if (peek() == JsonToken.NULL) {
                    nextNull();
                    continue;
                }
                if ("Id".equals(name)) {
                    notice.id = nextLong();
                    continue;
                }
                if ("Etag".equals(name)) {
                    notice.province = nextString();
                    continue;
                }
                // The Delete flag is read only to advance past it; its value is not stored.
                if ("Delete".equals(name)) {
                    nextBoolean();
                    continue;
                }
                if ("Lang".equals(name)) {
                    notice.city = nextString();
                    continue;
                }
                if ("Read".equals(name)) {
                    notice.isDefault = nextBoolean();
                    continue;
                }
                if ("Time".equals(name)) {
                    notice.district = nextString();
                    continue;
                }
                if ("Public".equals(name)) {
                    notice.isSelected = nextBoolean();
                    continue;
                }
                if ("Title".equals(name)) {
                    notice.street = nextString();
                    continue;
                }
                if ("Content".equals(name)) {
                    notice.postalCode = nextString();
                    continue;
                }
                skipValue();
            }
            endObject();
            notices.add(notice);
        }
        endArray();
    }

    @Override
    public final void readValue(String name)
        throws IOException
    {
        // SyncToken is read as a string and discarded; any other top-level name passed here has
        // its value skipped so the stream stays aligned.
        if ("SyncToken".equals(name))
        {
            nextString();
            return;
        }
        skipValue();
    }
}
