/*
 * Stand-in of the host platform: the metadata of an entity, here its name and field keys.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType {
    private final String name;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public MainEntityType(String name, Iterable<String> fieldKeys) {
        this.name = name;
        fieldKeys.forEach(key -> fields.put(key, key));
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAllFields() {
        return fields;
    }
}
