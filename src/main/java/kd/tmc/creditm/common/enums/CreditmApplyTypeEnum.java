/*
 * Credit application types with a single change constant; isChange compares a stored value with it
 * and returns false for null.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信申请类型
 */
public enum CreditmApplyTypeEnum {

    /** 变更 */
    CHANGE("change");

    private final String value;

    CreditmApplyTypeEnum(String value) {
        this.value = value;
    }

    /** 是否变更申请 */
    public static boolean isChange(String value) {
        return CHANGE.value.equals(value);
    }
}
