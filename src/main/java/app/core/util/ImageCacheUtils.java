package app.core.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which images are already cached: Fresco's disk cache, plus an index of the local files whose
 * thumbnails were shown, keyed by a safe form of their link.
 */
public class ImageCacheUtils {

    public static final Map<String, String> entries = new ConcurrentHashMap<>();

    public static boolean isInDiskCache(Uri uri) {
        return entries.containsKey(getCacheKey(uri.toString())) || Fresco.getImagePipeline().isInDiskCacheSync(uri);
    }

    /** The link's MD5 as 32 hex digits, safe as a file name or key. */
    public static String getCacheKey(String link) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(link.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void addCacheEntry(String key, String value) {
        entries.put(key, value);
    }
}
