/*
 * Recomputes a framework's unallocated amounts from scratch. Every credit limit whose framework is
 * this one, or for a merged framework one of its source frameworks, has its total subtracted from
 * the header total and from each matching row in the three entries. rerunEntry reads the same
 * field names in each entry through the o_, t_ and m_ prefixes.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信框架待分配额度重算帮助类
 */
public class CreditFrameworkRerunHelper {

    /**
     * Resource project used to look up every message in this class.
     */
    private static final String PROJECT = "tmc-creditm-common";

    /**
     * 重新计算授信框架的待分配额度（表头及组织、类型、组织+类型分录）：总额度减去关联授信额度（合并框架含原框架）的总额度，
     * 只设置到传入对象上，由调用方保存
     * @param framework 授信框架
     * @return 待分配额度小于0时的提示信息，否则为空字符串
     */
    public static String rerunNotallocationAmount(DynamicObject framework) {
        Set<Long> frameIds = new HashSet<>();
        frameIds.add(framework.getLong("id"));
        if (framework.getBoolean("ismergenew")) {
            frameIds.addAll(CreditLimitHelper.getCollIds(framework.getDynamicObjectCollection("sourcebillids")));
        }
        // Id 0 is removed from the set before it is used in the query filter.
        frameIds.remove(0L);
        List<DynamicObject> limits = new ArrayList<>();
        // With no ids left, limits stays empty and every unallocated amount equals its own total.
        if (EmptyUtil.isNoEmpty(frameIds)) {
            limits = QueryServiceHelper.query("cfm_creditlimit", "id,org,credittype,totalamt",
                    new QFilter[]{new QFilter("framework", "in", frameIds)});
        }
        List<String> errs = new ArrayList<>();
        // The header subtracts every limit found, whatever its org or type.
        BigDecimal amt = framework.getBigDecimal("totalamt");
        for (DynamicObject limit : limits) {
            amt = amt.subtract(limit.getBigDecimal("totalamt"));
        }
        framework.set("notallocationamt", amt);
        // A negative header puts the header label first in the list of failures.
        if (amt.signum() < 0) {
            errs.add(ResManager.loadKDString("表头", "CreditFrameworkRerunHelper_1", PROJECT));
        }
        rerunEntry(framework, "entry_org", "o_", limits, errs,
                ResManager.loadKDString("按组织分录第%s行", "CreditFrameworkRerunHelper_2", PROJECT));
        rerunEntry(framework, "entry_type", "t_", limits, errs,
                ResManager.loadKDString("按额度类型分录第%s行", "CreditFrameworkRerunHelper_3", PROJECT));
        rerunEntry(framework, "entry_mult", "m_", limits, errs,
                ResManager.loadKDString("按组织和额度类型分录第%s行", "CreditFrameworkRerunHelper_4", PROJECT));
        if (errs.isEmpty()) {
            return "";
        }
        // The labels are joined with "、" in order: the header first, then the org, type and
        // combination rows.
        return String.format(ResManager.loadKDString("重新计算后待分配额度小于0：%s。", "CreditFrameworkRerunHelper_0",
                PROJECT), String.join("、", errs));
    }

    /**
     * 重算一个分录的待分配额度：组织、类型分录总额度为空时取单次额度，组织+类型分录取总额度
     */
    private static void rerunEntry(DynamicObject framework, String entry, String p, List<DynamicObject> limits,
            List<String> errs, String rowText) {
        int seq = 0;
        for (DynamicObject row : framework.getDynamicObjectCollection(entry)) {
            // seq is the 1-based row number shown in the message.
            seq++;
            BigDecimal amt = row.getBigDecimal(p + "totalamt");
            if (!"m_".equals(p) && EmptyUtil.isEmpty(amt)) {
                amt = row.getBigDecimal(p + "singleamt");
            }
            for (DynamicObject limit : limits) {
                // Org rows skip the type test and type rows skip the org test, while combination
                // rows need both. A limit with org 1, type 2 and total 500 reduces an org row with
                // org 1, a type row with type 2, and a combination row only when it has both.
                boolean orgMatch = "t_".equals(p) || CreditLimitHelper.getCollIds(
                        row.getDynamicObjectCollection(p + "org")).contains(limit.getLong("org"));
                boolean typeMatch = "o_".equals(p) || CreditLimitHelper.getCollIds(
                        row.getDynamicObjectCollection(p + "credittype")).contains(limit.getLong("credittype"));
                if (orgMatch && typeMatch) {
                    amt = amt.subtract(limit.getBigDecimal("totalamt"));
                }
            }
            // The value is set even when negative, and the row is then added to the failures.
            row.set(p + "notallocationamt", amt);
            if (amt.signum() < 0) {
                errs.add(String.format(rowText, seq));
            }
        }
    }
}
