/*
 * The checkout cycle of a plan or template, as stored in its "method" or "checkouttype" field.
 */
package kd.fi.fcc.common.enums;

public enum CheckoutCycleEnum {
    MONTH_END("1"),
    DAY_END("2");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
