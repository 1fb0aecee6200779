/*
 * Holds the stored value of downward org sharing, which callers compare with a limit's
 * orgsharetype.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信组织共享方式
 */
public enum OrgShareTypeEnum {

    /** 向下级共享 */
    DOWNSHARE("downshare");

    private final String value;

    OrgShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
