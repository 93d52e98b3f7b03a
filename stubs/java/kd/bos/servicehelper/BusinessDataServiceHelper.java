package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's data service, over an in-memory table per entity. Rows are handed
 * out and stored as copies, as a database would.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private BusinessDataServiceHelper() {
    }

    static Map<Object, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    static synchronized List<DynamicObject> select(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entityName).values()) {
            boolean matches = true;
            for (QFilter filter : filters) {
                matches &= filter.test(row);
            }
            if (matches) {
                rows.add(new DynamicObject(row));
            }
        }
        return rows;
    }

    /**
     * Every field of the matching rows is loaded, whatever selectProperties names.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = table(entityName).get(pk);
        return row == null ? null : new DynamicObject(row);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
