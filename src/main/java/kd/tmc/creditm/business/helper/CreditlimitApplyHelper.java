/*
 * Applies an approved change request to a credit limit and supports the steps around it. It finds
 * another change request on the same limit that is still in process, and it snapshots the limit
 * into change history. It copies header fields and rebuilds the org, credit type and
 * multi-dimension entries from the request. It also saves limits before re-running their
 * used-amount update. creditmApplyChange calls entryOrgChange and entryMultChange, then passes the
 * total-amount difference to the linked credit framework; every method works on the DynamicObject
 * instances passed in.
 */
package kd.tmc.creditm.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.BillStatusHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditlimitApplyHelper {
    /**
     * 获取这张额度处于处理中的变更单（排除指定的变更单）
     */
    public static DynamicObject getCreditLimitApplyBill(long limitId, long applyId) {
        // Statuses listed under the "notInProcess" scene of creditm_apply are excluded, so every
        // other status counts as still being processed.
        List<String> notInProcessStatus = BillStatusHelper.getCustomSceneStatusList("notInProcess", "creditm_apply");
        QFilter filter = new QFilter("creditlimit", "=", limitId).and("billstatus", "not in", notInProcessStatus);
        // The id exclusion is added only when applyId is not empty; otherwise any in-process
        // request on the limit can match.
        if (EmptyUtil.isNoEmpty(applyId)) {
            filter.and("id", "!=", applyId);
        }
        // Only billno is selected, and at most one request is returned, so callers can use the
        // result as an existence check and for its number.
        return QueryServiceHelper.queryOne("creditm_apply", "billno", new QFilter[]{filter});
    }

    public static void saveHistoryVersion(DynamicObject applyBill, DynamicObject limit) {
        // 暂存来源单据
        DynamicObjectCollection srcBills = limit.getDynamicObjectCollection("sourcebillids");
        // 记录变更历史时清空来源单据
        limit.set("sourcebillids", null);
        // The change is recorded under the request's id, bill number and comment with the type
        // code "SX", taking limit as the snapshot.
        BillChangeHistoryHelper.addChangeHistory((Long) applyBill.getPkValue(), "creditm_apply",
                applyBill.getString("billno"), applyBill.getString("comment"),
                "SX", limit);
        // 恢复来源单据
        limit.set("sourcebillids", srcBills);
    }

    /**
     * 变更授信额度单中的字段
     */
    public static void creditmApplyChange(DynamicObject applyBill, DynamicObject limit, String applyType) {
        // Only change-type requests alter the limit; any other apply type leaves it untouched.
        if (!CreditmApplyTypeEnum.isChange(applyType)) {
            return;
        }
        // The old total is read before the request's total overwrites it, because the framework
        // write-back needs the difference.
        BigDecimal totalAmt = limit.getBigDecimal("totalamt");
        limit.set("contractno", applyBill.getString("contractno"));//变更合同号
        limit.set("totalamt",applyBill.getString("totalamt"));//变更总额度
        limit.set("credittype", applyBill.getDynamicObject("credittype"));//变更授信类别
        limit.set("startdate", applyBill.getDate("startdate"));//变更合同生效日期
        limit.set("enddate", applyBill.getDate("enddate"));//变更合同失效日期
        limit.set("guartype", applyBill.getString("guartype"));//变更合同担保方式
        limit.set("isgrouplimit", applyBill.getBoolean("isgrouplimit"));//变更是否集团授信
        limit.set("orgsharetype", applyBill.getString("orgsharetype"));//变更主体共享方式
        // Both calls clear and rebuild the entry, so rows missing from the request disappear from
        // the limit.
        entryOrgChange(applyBill, limit , true);//变更适用主体分录
        entryOrgChange(applyBill, limit , false);//变更授信类别分录
        //变更多维度信息
        entryMultChange(applyBill, limit);
        //回写授信框架的额度差额
        DynamicObject frameWork = limit.getDynamicObject("framework");
        // Without a linked framework the header and entries are still changed; only the write-back
        // is skipped.
        if (EmptyUtil.isEmpty(frameWork)){
            return;
        }
        // The framework receives the new total minus the old one: raising 1000 to 1500 passes 500,
        // and cutting it to 800 passes -200. The org comes from the limit, and the credit type is
        // the one just copied from the request.
        CreditFrameworkHelper.creditWriteBackFrame(frameWork.getLong("id"),limit.getDynamicObject("org").getLong("id"),
                limit.getDynamicObject("credittype").getLong("id"),applyBill.getBigDecimal("totalamt").subtract(totalAmt));
    }

    /**
     * Rebuilds entry_mult from the request, copying the org and credit type selections and
     * m_totalamt only. Unlike entryOrgChange it keeps no entry id or pid, and used, preoccupied
     * and available amounts are not carried over.
     */
    private static void entryMultChange(DynamicObject applyBill, DynamicObject limit) {
        DynamicObjectCollection limitEntrys = limit.getDynamicObjectCollection("entry_mult");
        DynamicObjectCollection applyEntrys = applyBill.getDynamicObjectCollection("entry_mult");
        limitEntrys.clear();
        for (DynamicObject applyEntry : applyEntrys) {
            DynamicObject entry = limitEntrys.addNew();
            CreditlimitHelper.setMultEntryVal(applyEntry,entry,"m_org");
            CreditlimitHelper.setMultEntryVal(applyEntry,entry,"m_credittype");

            entry.set("m_totalamt",applyEntry.getBigDecimal("m_totalamt"));
        }
    }

    /**
     * 变更适用主体分录或授信类别分录
     * @param applyBill 变更单
     * @param limit 授信额度
     * @param isOrg true为适用主体分录，false为授信类别分录
     */
    public static void entryOrgChange(DynamicObject applyBill, DynamicObject limit, boolean isOrg) {
        DynamicObjectCollection limitEntrys = limit.getDynamicObjectCollection(isOrg ? "entry_org" : "entry_type");
        DynamicObjectCollection applyEntrys = applyBill.getDynamicObjectCollection(isOrg ? "entry_org" : "entry_type");
        // Existing rows are cleared and replaced one for one from the request, in the request's
        // order.
        limitEntrys.clear();
        for (DynamicObject applyEntry : applyEntrys) {
            DynamicObject entry = limitEntrys.addNew();
            CreditlimitHelper.setMultEntryVal(applyEntry, entry, isOrg ? "o_org" : "t_credittype");
            // 保留分录id及上级pid
            entry.set("id", applyEntry.getLong("id"));
            // Keeping id and pid unchanged lets pid links between credit type rows still match row
            // ids, which the parent totalling in CreditLimitTypeAmtService relies on.
            entry.set("pid", applyEntry.getLong("pid"));
            String field = isOrg ? "o_totalamt" : "t_totalamt";
            entry.set(field, applyEntry.getBigDecimal(field));
            // The available amount is total plus single amount, so a row with total 100 and single
            // 20 gets 120.
            BigDecimal amount = applyEntry.getBigDecimal(field);
            field = isOrg ? "o_singleamt" :"t_singleamt";
            entry.set(field,applyEntry.getBigDecimal(field));
            amount = amount.add(applyEntry.getBigDecimal(field));
            field = isOrg ? "o_avaramt" : "t_avaramt";
            entry.set(field,amount);
        }
    }

    /**
     * 保存额度后更新额度的已占、预占额度
     * @param limits 额度单
     */
    public static void updateLimits(List<DynamicObject> limits){
        // A null or empty list returns before any save or operation.
        if(EmptyUtil.isEmpty(limits)){
            return;
        }
        // Saving comes first because the operation is handed only the ids, not these objects.
        SaveServiceHelper.save(limits.toArray(new DynamicObject[0]));
        Object[] limitIds = limits.stream().map(o -> o.getLong("id")).toArray();
        TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit",
                limitIds, OperateOption.create());
    }
}
