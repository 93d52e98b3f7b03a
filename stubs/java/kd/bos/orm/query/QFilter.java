package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter, tested against in-memory rows: "=", "in" and ">" on a
 * field or a dotted path; a reference is compared by its id, numbers by value, the rest as text.
 */
public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).get("id");
        }
        if (actual == null) {
            return false;
        }
        switch (compare) {
            case "=":
                return same(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                for (Object candidate : values) {
                    if (same(actual, candidate)) {
                        return true;
                    }
                }
                return false;
            case ">":
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString())) > 0;
            default:
                // Any other operator, such as "<" or "!=", throws here, while the platform's
                // QFilter accepts them.
                throw new UnsupportedOperationException(compare);
        }
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return expected != null && actual.toString().equals(expected.toString());
    }
}
