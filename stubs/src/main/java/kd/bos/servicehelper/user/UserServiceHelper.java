/*
 * Stand-in of the host platform: the signed-in user, a setting the host gives.
 */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    private static long currentUserId;

    public static long getCurrentUserId() {
        return currentUserId;
    }

    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }
}
