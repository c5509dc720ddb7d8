/*
 * Stand-in of the host platform: one validation message about one data entity.
 */
package kd.bos.entity.validate;

/**
 * Of the constructor's arguments, billNo, rowIndex and title are not kept, and no getter returns
 * them.
 */
public class ValidationErrorInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String errorCode;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
