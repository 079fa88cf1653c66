package util;

import android.webkit.MimeTypeMap;

/** The file extension of an image URL, used for the names of cached image files. */
public final class FileExtensions {
    private FileExtensions() {
    }

    /** The URL's extension ("jpeg" for ".../a.jpeg?S=0"), or "" when it has none. */
    public static String getExtension(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }
}
