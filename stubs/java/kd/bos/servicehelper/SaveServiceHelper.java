package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

/**
 * Stand-in for the platform's save service: inserts or replaces rows by id in the in-memory
 * tables, giving a new id to a row without one.
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] rows) {
        synchronized (BusinessDataServiceHelper.class) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == 0L) {
                    row.set("id", ID.genLongId());
                }
                BusinessDataServiceHelper.table(row.getEntityName()).put(row.getLong("id"), new DynamicObject(row));
            }
        }
        return rows;
    }
}
