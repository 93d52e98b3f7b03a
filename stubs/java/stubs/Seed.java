package stubs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Seeds rows into the platform stand-in's in-memory tables, as the host's screens would.
 */
public class Seed {

    private Seed() {
    }

    /**
     * Saves a new row of the entity with the given field name and value pairs and returns it
     * with its id.
     */
    public static DynamicObject row(String entityName, Object... namesAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[]{row})[0];
    }
}
