/*
 * Field names of the checkout entities.
 */
package kd.fi.fcc.common.constant;

public class FCCField {
    /** The name under which an entity holds the id of the object in the given field. */
    public static String id_(String field) {
        return field + "_id";
    }
}
