package kd.tmc.creditm.common.enums;

/**
 * 授信申请类型
 */
public enum CreditmApplyTypeEnum {

    /** 变更 */
    CHANGE("change", "变更");

    private final String value;
    private final String name;

    CreditmApplyTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** 是否变更申请 */
    public static boolean isChange(String value) {
        return CHANGE.value.equals(value);
    }
}
