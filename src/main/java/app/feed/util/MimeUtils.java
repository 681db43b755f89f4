package app.feed.util;

import android.webkit.MimeTypeMap;

/**
 * The MIME type of a file, from its extension.
 */
public class MimeUtils {

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path.replace(' ', '_'));
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
