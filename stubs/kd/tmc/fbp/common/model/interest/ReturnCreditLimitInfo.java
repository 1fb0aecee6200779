// Stand-in for the treasury framework (kd.tmc.fbp): return made against an occupation.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class ReturnCreditLimitInfo {
    private Long id;
    private String entityName;
    private BigDecimal returnAmt;
    private Long returnBillId;
    private Date returnTime;
    private boolean last;
    private String preEntityName;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public BigDecimal getReturnAmt() { return returnAmt; }
    public void setReturnAmt(BigDecimal returnAmt) { this.returnAmt = returnAmt; }
    public Long getReturnBillId() { return returnBillId; }
    public void setReturnBillId(Long returnBillId) { this.returnBillId = returnBillId; }
    public Date getReturnTime() { return returnTime; }
    public void setReturnTime(Date returnTime) { this.returnTime = returnTime; }
    public boolean isLast() { return last; }
    public void setLast(boolean last) { this.last = last; }
    public void setPreEntityName(String preEntityName) { this.preEntityName = preEntityName; }
}
