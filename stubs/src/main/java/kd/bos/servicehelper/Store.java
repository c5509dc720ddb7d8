/*
 * Stand-in of the host platform: the in-memory store behind the ORM service helpers, entity name
 * -> rows. Rows go in and come out as copies, as they would through a database.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class Store {
    private static Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private static long lastId = 1_000_000_000L;

    public static Map<String, List<DynamicObject>> tables() {
        return tables;
    }

    public static List<DynamicObject> rows(String entityName) {
        return tables.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    /** The stored rows that meet the filters, themselves (not copies). */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return rows(entityName).stream().filter(row -> QFilter.matchAll(filters, row)).collect(Collectors.toList());
    }

    public static long nextId() {
        return ++lastId;
    }

    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((name, rows) -> copy.put(name, rows.stream().map(DynamicObject::copy).collect(Collectors.toList())));
        return copy;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
    }
}
