package kd.tmc.creditm.common.enums;

/**
 * 授信额度性质
 */
public enum CreditPropEnum {

    /** 固定额度 */
    FIX("fix", "固定额度"),
    /** 循环额度 */
    CIRCLE("circle", "循环额度");

    private final String value;
    private final String name;

    CreditPropEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** 是否循环额度 */
    public static boolean isCircle(String value) {
        return CIRCLE.value.equals(value);
    }
}
