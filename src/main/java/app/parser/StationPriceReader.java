/*
 * Reads a response whose item section is a JSON array of price records, each holding a timestamp,
 * a gas and diesel price change, and an array of stations with their per-fuel prices. readItems
 * walks three nesting levels with the same pattern at each: open the object, loop over names,
 * consume nulls, dispatch known names to typed reads and skip the rest. The nested PriceRecord,
 * StationEntry and PriceChange classes are the output shape; their collection and change fields
 * are created with the object, so parsing fills them in place.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class StationPriceReader extends ServerResponse
{
    public ArrayList<PriceRecord> records;

    public StationPriceReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readItems()
        throws IOException
    {
        records = new ArrayList<PriceRecord>();
        beginArray();

        // The token, name, record and station variables are reused across all nesting levels; name
        // is overwritten by inner keys, which is fine because each outer comparison has finished
        // before the inner loop starts.
        JsonToken token;
        String name;
        PriceRecord rec;
        StationEntry station;

        // The update clause appends rec after its object has been fully read, so each array
        // element yields exactly one record even if all its keys are unknown or null.
        for(; hasNext(); records.add(rec))
        {
            rec = new PriceRecord();
            beginObject();
            while (hasNext())
            {
                name = nextName();

                token = peek();
                if (token == JsonToken.NULL)
                {
                    nextNull();
                    continue;
                }
                
                if ("Time".equals(name))
                {
                    rec.time = nextLong();
                    continue;
                }

                if ("PriceChange".equals(name))
                {
                    beginObject();
                    while (hasNext())
                    {
                        name = nextName();

                        token = peek();
                        if (token == JsonToken.NULL)
                        {
                            nextNull();
                            continue;
                        }
                        // Only Gas and Diesel are kept; a missing or null entry leaves the change
                        // at 0.
                        if ("Gas".equals(name))
                        {
                            rec.priceChange.gas = nextDouble();
                            continue;
                        }
                        if ("Diesel".equals(name))
                        {
                            rec.priceChange.diesel = nextDouble();
                            continue;
                        }

                        skipValue();
                    }
                    endObject();
                    continue;
                }

                if ("Station".equals(name))
                {
                    beginArray();
                    while(hasNext())
                    {
                        station = new StationEntry();
                        beginObject();
                        while(hasNext())
                        {
                            name = nextName();
                            token = peek();
                            if (token == JsonToken.NULL)
                            {
                                nextNull();
                                continue;
                            }
                            if ("Id".equals(name)) {
                                station.id = nextString();
                                continue;
                            }
                            if ("Name".equals(name)) {
                                station.name = nextString();
                                continue;
                            }
                            // Every key inside Price becomes a map key with its number as value,
                            // so for Price {"A":7.5,"B":null} the map ends up holding only A
                            // mapped to 7.5.
                            if ("Price".equals(name)) {
                                beginObject();
                                while (hasNext()) {
                                    name = nextName();
                                    token = peek();
                                    if (token == JsonToken.NULL) {
                                        nextNull();
                                        continue;
                                    }
                                    
                                    station.prices.put(name, nextDouble());
                                }
                                endObject();
                                continue;
                            }

                            skipValue();
                        }
                        endObject();
                        
                        rec.stations.add(station);
                    }
                    endArray();
                    continue;
                }

                skipValue();
            }
            endObject();
        }
        endArray();
    }

    /**
     * One element of the top-level array; time stays 0 when Time is absent or null.
     */
    public static final class PriceRecord
    {
        public long time;
        public final PriceChange priceChange = new PriceChange();
        public final ArrayList<StationEntry> stations = new ArrayList<StationEntry>();
    }

    public static final class StationEntry
    {
        public String id;
        public String name;
        public final HashMap prices = new HashMap();
    }

    public static final class PriceChange
    {
        public double gas = 0;
        public double diesel = 0;
    }

}
