/*
 * Pulls the first capture group of a regex out of text and returns an empty string when there is
 * no match.
 */
package utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * Group 1 of the first match of regex in text, or "" when nothing matches.
     */
    public static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The regex must contain at least one capturing group, or group(1) throws; if group 1 is
        // optional and did not take part in the match, the result is null, not "".
        return matcher.find() ? matcher.group(1) : "";
    }
}
