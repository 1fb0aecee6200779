// Stand-in for the treasury framework (kd.tmc.fbp): occupation of a business bill (confirm / cancel).
package kd.tmc.fbp.common.model;

import java.util.Date;

public class CreditLimitInfo {
    private Long id;
    private Long billEntryId;
    private String billno;
    private Date createtime;
    private boolean preOccupy;
    private String entityName;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getBillEntryId() { return billEntryId; }
    public void setBillEntryId(Long billEntryId) { this.billEntryId = billEntryId; }
    public String getBillno() { return billno; }
    public void setBillno(String billno) { this.billno = billno; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public boolean isPreOccupy() { return preOccupy; }
    public void setPreOccupy(boolean preOccupy) { this.preOccupy = preOccupy; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
