/*
 * Stand-in of the host platform: the finance extension's string helpers, handed to commons-lang3.
 */
package kd.bos.ext.fi.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }
}
