// Stand-in for the treasury framework (kd.tmc.fbp): bill statuses.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAudit(String value) {
        return AUDIT.value.equals(value);
    }
}
