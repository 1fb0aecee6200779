/*
 * Static checks used when validating credit limits. setMultEntryVal copies multi-select base data
 * from one entry row to another. checkOrgType tests whether each org/type pair of a combination
 * row is covered by the limit's org and type entries. checkExistOrgAndType tests whether a merged
 * limit keeps every org and type of its source limits. isExistBillCredituse tests whether a
 * business bill or entry has a credit-use record. The check methods return names or a message
 * joined with "、", empty when nothing is missing, so a caller can decide on an error by testing
 * for emptiness.
 */
package kd.tmc.creditm.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度业务方法
 */
public class CreditlimitHelper {

    /**
     * 将来源分录的多选基础资料复制到目标分录
     */
    public static void setMultEntryVal(DynamicObject src, DynamicObject dest, String multProp) {
        // Clearing first makes the destination an exact copy rather than an append.
        DynamicObjectCollection destColl = dest.getDynamicObjectCollection(multProp);
        destColl.clear();
        // Each source row adds one new row pointing at the same base data object, so a source with
        // 3 selections gives exactly 3 destination rows.
        for (DynamicObject srcRow : src.getDynamicObjectCollection(multProp)) {
            destColl.addNew().set("fbasedataid", srcRow.getDynamicObject("fbasedataid"));
        }
    }

    /**
     * 校验授信组合的组织及类别是否在授信组织、授信类别分录中存在
     *
     * @return 不存在的“组织/类别”，以“、”连接
     */
    public static String checkOrgType(Set<String> orgTypeIds, Set<Long> collOrgIds, Set<Long> collTypeIds,
                                      DynamicObject multRow, String orgShareType) {
        // 向下共享时下级组织也可用
        Set<Long> allOrgIds = CreditLimitHelper.getAllOrgIds(collOrgIds,
                OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType));
        List<String> names = new ArrayList<>();
        // Every org in m_org is crossed with every type in m_credittype, so 2 orgs and 3 types
        // give 6 pairs and up to 6 reported names.
        for (DynamicObject orgRow : multRow.getDynamicObjectCollection("m_org")) {
            DynamicObject org = orgRow.getDynamicObject("fbasedataid");
            for (DynamicObject typeRow : multRow.getDynamicObjectCollection("m_credittype")) {
                DynamicObject type = typeRow.getDynamicObject("fbasedataid");
                // The key "orgId_typeId", e.g. "101_7", goes into the caller's set for every pair,
                // whether or not the pair passes the check below.
                orgTypeIds.add(org.getLong("id") + "_" + type.getLong("id"));
                // A pair passes only when its org is among allOrgIds and its type is among
                // collTypeIds; failing either one reports it.
                if (!allOrgIds.contains(org.getLong("id")) || !collTypeIds.contains(type.getLong("id"))) {
                    names.add(org.getString("name") + "/" + type.getString("name"));
                }
            }
        }
        // No failing pairs, or an empty m_org or m_credittype, gives an empty string.
        return String.join("、", names);
    }

    /**
     * 校验合并额度是否包含来源额度的全部授信组织及授信类别
     */
    public static String checkExistOrgAndType(DynamicObject mergedLimit, Set<Long> srcLimitIds) {
        // Only the org and type entry fields are loaded, which is all that getLackNames reads from
        // the source limits.
        DynamicObject[] srcLimits = BusinessDataServiceHelper.load("cfm_creditlimit", "entry_org.o_org,entry_type.t_credittype",
                new QFilter[]{new QFilter("id", "in", srcLimitIds)});
        StringBuilder msg = new StringBuilder();
        // The org message comes before the type message, and both are appended when both are
        // lacking.
        String orgNames = getLackNames(mergedLimit, srcLimits, "entry_org", "o_org");
        if (EmptyUtil.isNoEmpty(orgNames)) {
            msg.append(String.format(ResManager.loadKDString("合并后的授信额度缺少来源额度的授信组织：%s。",
                    "CreditlimitHelper_0", "tmc-creditm-business", new Object[0]), orgNames));
        }
        String typeNames = getLackNames(mergedLimit, srcLimits, "entry_type", "t_credittype");
        if (EmptyUtil.isNoEmpty(typeNames)) {
            msg.append(String.format(ResManager.loadKDString("合并后的授信额度缺少来源额度的授信类别：%s。",
                    "CreditlimitHelper_1", "tmc-creditm-business", new Object[0]), typeNames));
        }
        return msg.toString();
    }

    /**
     * Collects the names of base data selected in the given entry of any source limit whose id is
     * not selected in the same entry of the merged limit.
     */
    private static String getLackNames(DynamicObject mergedLimit, DynamicObject[] srcLimits, String entry, String multProp) {
        Set<Long> ids = CreditLimitHelper.getMultiPropIds(mergedLimit.getDynamicObjectCollection(entry), multProp);
        // LinkedHashSet keeps a name once even when several sources or rows select it, in the
        // order first seen.
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject srcLimit : srcLimits) {
            for (DynamicObject row : srcLimit.getDynamicObjectCollection(entry)) {
                for (DynamicObject selected : row.getDynamicObjectCollection(multProp)) {
                    DynamicObject base = selected.getDynamicObject("fbasedataid");
                    // A selection row whose base data is null is skipped rather than reported.
                    if (base != null && !ids.contains(base.getLong("id"))) {
                        names.add(base.getString("name"));
                    }
                }
            }
        }
        return String.join("、", names);
    }

    /**
     * 业务单据（分录）在该额度下是否存在指定状态的占用记录；分录id等于单据id时也匹配无分录的记录
     */
    public static boolean isExistBillCredituse(long limitId, long billId, long entryId, String billStatus) {
        // The query is narrowed to this limit, this source bill and this status; entry matching is
        // done in memory below.
        QFilter filter = new QFilter("creditlimit", "=", limitId).and("sourcebillid", "=", billId)
                .and("billstatus", "=", billStatus);
        // A record matches when its source entry id equals entryId. When entryId equals billId, a
        // record with an empty sourceentryid also matches. anyMatch stops at the first hit and is
        // false when the query returns no rows.
        return QueryServiceHelper.query("creditm_credituse", "sourceentryid", new QFilter[]{filter}).stream()
                .map(o -> o.getLong("sourceentryid"))
                .anyMatch(id -> id == entryId || (entryId == billId && EmptyUtil.isEmpty(id)));
    }
}
