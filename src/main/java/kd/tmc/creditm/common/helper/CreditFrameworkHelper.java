/*
 * Writes one allocation back to a credit framework. The amount is subtracted from the header's
 * unallocated amount and from each row that matches the org, the type or both, and the framework
 * is then saved. A negative amount adds it back.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信框架额度帮助类
 */
public class CreditFrameworkHelper {

    /**
     * 回写授信框架：从表头及匹配的组织、类型、组织+类型分录的待分配额度中扣减金额，并保存框架
     * @param frameId 授信框架id
     * @param orgId 组织id
     * @param creditTypeId 授信类别id
     * @param amount 扣减金额（负数为退回）
     */
    public static void creditWriteBackFrame(long frameId, long orgId, long creditTypeId, BigDecimal amount) {
        DynamicObject frame = BusinessDataServiceHelper.loadSingle(frameId, "creditm_limit_framework");
        // A framework that cannot be loaded makes the call do nothing and save nothing.
        if (EmptyUtil.isEmpty(frame)) {
            return;
        }
        // There is no lower bound, so the unallocated amount can go below zero.
        frame.set("notallocationamt", frame.getBigDecimal("notallocationamt").subtract(amount));
        for (DynamicObject row : frame.getDynamicObjectCollection("entry_org")) {
            // Several org rows can contain the org and each one is reduced: writing back 100 with
            // the org in two rows lowers both rows by 100.
            if (CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("o_org")).contains(orgId)) {
                row.set("o_notallocationamt", row.getBigDecimal("o_notallocationamt").subtract(amount));
            }
        }
        for (DynamicObject row : frame.getDynamicObjectCollection("entry_type")) {
            if (CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("t_credittype")).contains(creditTypeId)) {
                row.set("t_notallocationamt", row.getBigDecimal("t_notallocationamt").subtract(amount));
            }
        }
        for (DynamicObject row : frame.getDynamicObjectCollection("entry_mult")) {
            if (CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_org")).contains(orgId)
                    && CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_credittype")).contains(creditTypeId)) {
                row.set("m_notallocationamt", row.getBigDecimal("m_notallocationamt").subtract(amount));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{frame});
    }
}
