/*
 * Stand-in of the host platform: deletes the rows of an entity that meet the filters.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entityName, filters);
        Store.rows(entityName).removeAll(found);
        return found.size();
    }
}
