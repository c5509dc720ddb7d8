/*
 * Stand-in of the host platform: a new transaction on the in-memory store. markRollback makes
 * close() put the store back as it was when the transaction began.
 */
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> before = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(before);
        }
    }
}
