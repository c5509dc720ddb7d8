/*
 * The status of a checkout flow detail, as stored in its "flowstatus" field.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutFlowStatusEnum {
    unconfirm("A"),
    confirm("B"),
    release("C");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
