package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

/**
 * Stand-in for the platform's row serializer: each row becomes a map of its field values.
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    public static List<Map<String, Object>> serializeToMap(DynamicObject[] rows, EntityType entityType) {
        List<Map<String, Object>> maps = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            maps.add(new LinkedHashMap<>(row.getValues()));
        }
        return maps;
    }
}
