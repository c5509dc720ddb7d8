/*
 * The status of a task row of a checkout flow, as stored in its "taskstatus" field.
 */
package kd.fi.fcc.common.enums;

public enum TaskStatusEnum {
    NOT_START("0");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
