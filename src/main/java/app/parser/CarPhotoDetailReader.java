/*
 * Reads a server response whose data section holds a photo, storing what the inherited readPhoto
 * returns in the public photo field when readData is called.
 */
package app.parser;

import app.net.ImageAttachment;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class CarPhotoDetailReader extends SaleCarDetailReader
{
    public ImageAttachment photo;

    public CarPhotoDetailReader(java.io.InputStream in)
        throws IOException
    {
        super(in);
    }

    @Override
    public final void readData()
        throws IOException
    {
        photo = readPhoto();   
    }
}
