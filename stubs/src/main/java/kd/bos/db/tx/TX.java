/*
 * Stand-in of the host platform: starts transactions on the in-memory store.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
