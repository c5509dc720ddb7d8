/*
 * The type of a checkout task, as stored in its "tasktype" field.
 */
package kd.fi.fcc.common.enums;

public enum TaskTypeEnum {
    TASK_SET("1"),
    PROGRAM_TASK("2");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
