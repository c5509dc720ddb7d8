/*
 * Stand-in of the host platform: the resource manager. With no language packs here, a text is
 * returned as written, formatted with its arguments when any are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
