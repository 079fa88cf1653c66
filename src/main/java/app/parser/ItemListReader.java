/*
 * Reads a response whose item section is a JSON array, parsing each element with the inherited
 * readReview and collecting the results in the items list in array order.
 */
package app.parser;

import app.car.Review;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ItemListReader extends ServerResponse
{
    public ArrayList<Review> items;

    public ItemListReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readItems()
        throws IOException
    {
        items = new ArrayList<Review>();
        beginArray();
        while (hasNext())
            items.add(readReview());
        endArray();
    }
}
