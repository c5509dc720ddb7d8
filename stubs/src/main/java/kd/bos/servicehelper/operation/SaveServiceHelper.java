/*
 * Stand-in of the host platform: saves data entities into the in-memory store. Entities and entry
 * rows without an id get a new one; a stored row with the same id is replaced.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            giveIds(dataEntity);
            List<DynamicObject> rows = Store.rows(dataEntity.getEntityName());
            rows.removeIf(row -> row.getPkValue().equals(dataEntity.getPkValue()));
            rows.add(dataEntity.copy());
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    private static void giveIds(DynamicObject dataEntity) {
        if (dataEntity.getLong("id") == 0L) {
            dataEntity.set("id", Store.nextId());
        }
        for (Object value : dataEntity.getProperties().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
