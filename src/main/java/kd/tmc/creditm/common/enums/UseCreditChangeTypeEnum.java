/*
 * Credit-use change types, lock and release, each with a string value. isLock and isRelease
 * compare a stored value with one constant each, so both return false for null or any other value.
 */
package kd.tmc.creditm.common.enums;

/**
 * 额度使用变更类型
 */
public enum UseCreditChangeTypeEnum {

    /** 占用 */
    LOCK("lock"),
    /** 释放 */
    RELEASE("release");

    private final String value;

    UseCreditChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 是否占用 */
    public static boolean isLock(String value) {
        return LOCK.value.equals(value);
    }

    /** 是否释放 */
    public static boolean isRelease(String value) {
        return RELEASE.value.equals(value);
    }
}
