package kd.tmc.creditm.common.enums;

/**
 * 授信组织共享方式
 */
public enum OrgShareTypeEnum {

    /** 不共享 */
    NOSHARE("noshare", "不共享"),
    /** 共享 */
    SHARE("share", "共享"),
    /** 向下级共享 */
    DOWNSHARE("downshare", "向下级共享");

    private final String value;
    private final String name;

    OrgShareTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
