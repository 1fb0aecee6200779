// Stand-in for the treasury framework (kd.tmc.fbp): request to occupy a credit limit.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean {
    private Long pkId;
    private String entityName;
    private Long sourceBillEntryId;
    private Long orgId;
    private Long finOrgId;
    private Long currencyId;
    private Long creditTypeId;
    private String creditVariety;
    private String creditFinType;
    private BigDecimal bizAmt;
    private BigDecimal creditRatio;
    private BigDecimal maxAmt;
    private Date startDate;
    private Date endDate;
    private String creditLimitNo;
    private boolean preOccupy;

    public Long getPkId() { return pkId; }
    public void setPkId(Long pkId) { this.pkId = pkId; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public Long getSourceBillEntryId() { return sourceBillEntryId; }
    public void setSourceBillEntryId(Long sourceBillEntryId) { this.sourceBillEntryId = sourceBillEntryId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getFinOrgId() { return finOrgId; }
    public void setFinOrgId(Long finOrgId) { this.finOrgId = finOrgId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public Long getCreditTypeId() { return creditTypeId; }
    public void setCreditTypeId(Long creditTypeId) { this.creditTypeId = creditTypeId; }
    public String getCreditVariety() { return creditVariety; }
    public void setCreditVariety(String creditVariety) { this.creditVariety = creditVariety; }
    public void setCreditFinType(String creditFinType) { this.creditFinType = creditFinType; }
    public BigDecimal getBizAmt() { return bizAmt; }
    public void setBizAmt(BigDecimal bizAmt) { this.bizAmt = bizAmt; }
    public BigDecimal getCreditRatio() { return creditRatio; }
    public void setCreditRatio(BigDecimal creditRatio) { this.creditRatio = creditRatio; }
    public void setMaxAmt(BigDecimal maxAmt) { this.maxAmt = maxAmt; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getCreditLimitNo() { return creditLimitNo; }
    public void setCreditLimitNo(String creditLimitNo) { this.creditLimitNo = creditLimitNo; }
    public boolean isPreOccupy() { return preOccupy; }
    public void setPreOccupy(boolean preOccupy) { this.preOccupy = preOccupy; }
}
