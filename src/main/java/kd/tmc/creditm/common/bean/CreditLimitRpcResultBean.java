/*
 * Result of the credit-limit service calls: a success flag and a localized message, set only in
 * the constructor and read through the getters.
 */
package kd.tmc.creditm.common.bean;

/**
 * 授信额度RPC调用结果
 */
public class CreditLimitRpcResultBean {

    /** 是否成功 */
    private Boolean success;
    /** 提示信息 */
    private String message;

    public CreditLimitRpcResultBean(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
