package printer.sdk.util;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Splits text at every occurrence of separator, taken literally.
     */
    public static String[] split(String text, String separator) {
        // Quoted, so "." or "|" split literally; String.split drops trailing empty strings.
        return text.split(Pattern.quote(separator));
    }
}
