/*
 * Mutable holder for a credit variety's type id, business base data id and form id, with plain
 * getters and setters; every field starts as null.
 */
package kd.tmc.creditm.common.bean;

/**
 * 额度品种参数
 */
public class CreditVarietyBean {

    /** 授信类别id */
    private Long creditTypeId;
    /** 业务基础资料id */
    private Long bizBaseId;
    /** 表单标识 */
    private String formId;

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public Long getBizBaseId() {
        return bizBaseId;
    }

    public void setBizBaseId(Long bizBaseId) {
        this.bizBaseId = bizBaseId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
