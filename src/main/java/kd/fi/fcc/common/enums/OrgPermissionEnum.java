/*
 * The permission items asked of the permission service for an org.
 */
package kd.fi.fcc.common.enums;

public enum OrgPermissionEnum {
    VIEW("1");

    private final String value;

    OrgPermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
