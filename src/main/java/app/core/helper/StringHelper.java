package app.core.helper;

import android.content.Context;
import android.text.Html;

/**
 * Titles as the toolbar shows them: entities decoded, surrounding space trimmed.
 */
public class StringHelper {

    public static String format(Context context, String text) {
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text).toString().trim();
    }
}
