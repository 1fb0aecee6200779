/*
 * Credit limit properties, fixed or revolving, each stored as a lowercase string; isCircle returns
 * false for null or any other value.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信额度性质
 */
public enum CreditPropEnum {

    /** 固定额度 */
    FIX("fix"),
    /** 循环额度 */
    CIRCLE("circle");

    private final String value;

    CreditPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 是否循环额度 */
    public static boolean isCircle(String value) {
        return CIRCLE.value.equals(value);
    }
}
