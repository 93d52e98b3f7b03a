package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service: flat rows keyed by the selected names, a reference
 * selected alone given as its id, sorted by "field [asc|desc]".
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = BusinessDataServiceHelper.select(entityName, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            DynamicObject flat = new DynamicObject(entityName);
            for (String field : selectFields.split(",")) {
                Object value = row.get(field.trim());
                flat.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            result.add(flat);
        }
        return result;
    }
}
