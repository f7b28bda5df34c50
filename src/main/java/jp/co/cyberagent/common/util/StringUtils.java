/*
 * Cuts a string longer than limit to its first limit characters and appends a suffix, so
 * omit("abcdef", 3, "...") returns "abc..."; shorter strings come back unchanged.
 */
package jp.co.cyberagent.common.util;

public final class StringUtils {

    private StringUtils(){
        
    }
    
    public static String omit(String str, int limit, String append_str) {
        if (str.length() > limit) {
            StringBuilder sb = new StringBuilder("");
            sb.append(str.substring(0, limit));
            sb.append(append_str);
            return new String(sb);
        }
        return str;
    }
}
