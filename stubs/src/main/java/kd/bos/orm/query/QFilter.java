/*
 * Stand-in of the host platform: a query condition, matched here against the rows of the in-memory
 * store. and()/or() append a condition or a nested filter, which counts as one group in
 * parentheses; AND binds tighter than OR. A path into an entry ("taskentry.taskstatus") matches when
 * any entry row matches, and a field holding an object is compared by the object's id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String operator;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String operator, Object value) {
        return and(new QFilter(property, operator, value));
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String operator, Object value) {
        return or(new QFilter(property, operator, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the row meets every filter of the array. */
    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row));
    }

    public boolean matches(DynamicObject row) {
        boolean any = false;
        boolean group = matchesOwn(row);
        for (Object[] link : nested) {
            QFilter filter = (QFilter) link[1];
            if ("or".equals(link[0])) {
                any = any || group;
                group = filter.matches(row);
            } else {
                group = group && filter.matches(row);
            }
        }
        return any || group;
    }

    private boolean matchesOwn(DynamicObject row) {
        for (Object fieldValue : values(row, property.split("\\."), 0)) {
            if (test(fieldValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object fieldValue) {
        switch (operator) {
            case "=":
                return same(fieldValue, value);
            case "!=":
            case "<>":
                return !same(fieldValue, value);
            case "in":
                return candidates().stream().anyMatch(v -> same(fieldValue, v));
            case "not in":
                return candidates().stream().noneMatch(v -> same(fieldValue, v));
            // Any operator other than =, !=, <>, in, not in, <, <=, > and >= falls through to here
            // and throws IllegalArgumentException, or simply fails the row when either value is
            // null. So "like", "is null" and "is not null" never work in this stub, unlike the
            // platform's QFilter, which accepts them.
            default:
                if (fieldValue == null || value == null) {
                    return false;
                }
                int order = compare(fieldValue, value);
                switch (operator) {
                    case "<": return order < 0;
                    case "<=": return order <= 0;
                    case ">": return order > 0;
                    case ">=": return order >= 0;
                    default: throw new IllegalArgumentException("operator " + operator);
                }
        }
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** The values a path reaches, fanning out over entry rows. */
    private static List<Object> values(Object current, String[] parts, int index) {
        if (index == parts.length) {
            Object plain = current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
            return Collections.singletonList(plain);
        }
        List<Object> found = new ArrayList<>();
        if (current instanceof DynamicObject) {
            found.addAll(values(((DynamicObject) current).get(parts[index]), parts, index + 1));
        } else if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                found.addAll(values(row, parts, index));
            }
        } else if (current == null && index > 0) {
            found.add(null);
        }
        return found;
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
