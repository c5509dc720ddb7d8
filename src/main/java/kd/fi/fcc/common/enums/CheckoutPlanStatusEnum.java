/*
 * The status of a checkout plan, as stored in its "planstatus" field (B is left for released).
 */
package kd.fi.fcc.common.enums;

public enum CheckoutPlanStatusEnum {
    UNRELEASE("A"),
    PARTRELEASE("C"),
    INVALID("D");

    private final String type;

    CheckoutPlanStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
