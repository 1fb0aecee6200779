/*
 * Shared helpers for credit limits. They turn multi-select base-data collections into id sets or
 * joined strings, expand organizations down the parent tree, and total usage records into used and
 * pre-occupied amounts. They also load or save related records: usage queries, merged limits,
 * closing of source limits and guarantee links. sumUseAmt is where a usage record's status decides
 * whether its amount counts as used or pre-occupied. getCreditTypeAmt and getMultAmt query records
 * and pass them to it.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度公共方法
 */
public class CreditLimitHelper {

    private static final String CREDITUSE = "creditm_credituse";
    /**
     * sumUseAmt reads amount, billstatus and entry_return.returnamt, so any load whose result goes
     * to it needs at least these fields.
     */
    private static final String USE_FIELDS = "creditlimit,org,credittype,amount,billstatus,entry_return.returnamt";

    /**
     * 获取授信组织（向下共享时包含所有下级组织）
     */
    public static Set<Long> getAllOrgIds(DynamicObjectCollection orgColl, boolean isDownShare) {
        return getAllOrgIds(getCollIds(orgColl), isDownShare);
    }

    /**
     * 获取组织及向下共享时的所有下级组织
     */
    public static Set<Long> getAllOrgIds(Set<Long> orgIds, boolean isDownShare) {
        // Walks the tree breadth-first. Each loop queries the children of the previous level.
        // add() returns false for ids already collected, so those ids are dropped from the next
        // level, and a cycle in the parent data cannot loop forever. Without down-sharing, a copy
        // of the input ids is returned.
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        Set<Long> parentIds = orgIds;
        // For example, starting from {1}, the first query yields 1's children, the next yields
        // their children, and the loop stops when a level adds no new id.
        while (isDownShare && EmptyUtil.isNoEmpty(parentIds)) {
            parentIds = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "in", parentIds)})
                    .stream().map(o -> o.getLong("id")).filter(allOrgIds::add).collect(Collectors.toSet());
        }
        return allOrgIds;
    }

    /**
     * 币别金额精度，无币别时为2
     */
    public static int getAmtPrecision(DynamicObject currency) {
        // A null currency falls back to two decimal places.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * 多选基础资料的id集合
     */
    public static Set<Long> getCollIds(DynamicObjectCollection coll) {
        // Rows whose fbasedataid is null are skipped. LinkedHashSet keeps the selection order and
        // drops duplicates.
        return coll.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 多选基础资料的id或名称，以“,”连接
     */
    public static String getMultCollectIdOrName(DynamicObjectCollection coll, boolean isId) {
        // isId chooses between id and name. Ids come out in string form, and an empty collection
        // gives an empty string.
        return coll.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                .map(o -> o.getDynamicObject("fbasedataid").getString(isId ? "id" : "name"))
                .collect(Collectors.joining(","));
    }

    /**
     * 多选基础资料的名称，以“,”连接
     */
    public static String getMultCollectName(DynamicObjectCollection coll) {
        return getMultCollectIdOrName(coll, false);
    }

    /**
     * 分录中多选基础资料字段选中的所有id
     */
    public static Set<Long> getMultiPropIds(DynamicObjectCollection entries, String multiProp) {
        Set<Long> ids = new HashSet<>();
        // Takes the union over all rows, so an id chosen on several rows appears once. Order is
        // not kept.
        entries.forEach(o -> ids.addAll(getCollIds(o.getDynamicObjectCollection(multiProp))));
        return ids;
    }

    /**
     * 多选基础资料的第一个选中值
     */
    public static DynamicObject getDynFormMultiple(DynamicObject row, String multiProp) {
        DynamicObjectCollection coll = row.getDynamicObjectCollection(multiProp);
        // Returns null for an empty collection. Otherwise it returns the first row's value, which
        // may itself be null.
        return EmptyUtil.isEmpty(coll) ? null : coll.get(0).getDynamicObject("fbasedataid");
    }

    /**
     * 根节点分录id - 金额
     */
    public static Map<Long, BigDecimal> getParentAmtMap(DynamicObjectCollection entries, String amtField) {
        Map<Long, BigDecimal> amtMap = new HashMap<>();
        // Root rows are those with an empty pid. Child rows are left out, and the map is keyed by
        // row id.
        entries.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("pid")))
                .forEach(o -> amtMap.put(o.getLong("id"), o.getBigDecimal(amtField)));
        return amtMap;
    }

    /**
     * 按授信类别汇总额度（多个额度合计）的已用、预占额度
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getCreditTypeAmt(Set<Long> limitIds, Set<Long> typeIds, String typeField) {
        // typeField is appended to the loaded fields so the grouping below can read it. Types with
        // no records are absent from the map rather than mapped to zero.
        DynamicObject[] uses = BusinessDataServiceHelper.load(CREDITUSE, USE_FIELDS + "," + typeField,
                new QFilter[]{new QFilter("creditlimit", "in", limitIds).and(typeField, "in", typeIds)});
        Map<Long, Pair<BigDecimal, BigDecimal>> typeAmtMap = new HashMap<>();
        Arrays.stream(uses).collect(Collectors.groupingBy(o -> o.getLong(typeField)))
                .forEach((typeId, typeUses) -> typeAmtMap.put(typeId, sumUseAmt(typeUses)));
        return typeAmtMap;
    }

    /**
     * 按组织及授信类别汇总额度的已用、预占额度
     */
    public static Pair<BigDecimal, BigDecimal> getMultAmt(long limitId, Set<Long> orgIds, Set<Long> typeIds) {
        // A single query filters by limit, org and type together. The records are then totalled
        // the same way as in updateAmount.
        DynamicObject[] uses = BusinessDataServiceHelper.load(CREDITUSE, USE_FIELDS, new QFilter[]{
                new QFilter("creditlimit", "=", limitId).and("org", "in", orgIds).and("credittype", "in", typeIds)});
        return sumUseAmt(Arrays.asList(uses));
    }

    /**
     * 汇总占用记录：左为已用额度（已确认金额减归还），右为预占额度
     */
    public static Pair<BigDecimal, BigDecimal> sumUseAmt(Collection<DynamicObject> uses) {
        // Used = audited amounts minus every returned amount on them. Pre-occupied = saved
        // amounts, with no return deduction. Other statuses count toward neither. For example, an
        // audited 1000 with a 200 return plus a saved 300 gives (800, 300).
        BigDecimal useAmt = BigDecimal.ZERO;
        BigDecimal preAmt = BigDecimal.ZERO;
        for (DynamicObject use : uses) {
            String billStatus = use.getString("billstatus");
            if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                useAmt = useAmt.add(use.getBigDecimal("amount"));
                for (DynamicObject ret : use.getDynamicObjectCollection("entry_return")) {
                    useAmt = useAmt.subtract(ret.getBigDecimal("returnamt"));
                }
            } else if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                preAmt = preAmt.add(use.getBigDecimal("amount"));
            }
        }
        return Pair.of(useAmt, preAmt);
    }

    /**
     * 查询来源单据的额度占用记录
     */
    public static DynamicObjectCollection queryCreditUses(Long sourceBillId, String entityName, Long sourceEntryId, String selectFields) {
        QFilter filter = new QFilter("sourcebillid", "=", sourceBillId).and("sourceentity", "=", entityName);
        // The entry filter is added only when an entry id is given. Without it, the query covers
        // the whole source bill.
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            filter.and("sourceentryid", "=", sourceEntryId);
        }
        return QueryServiceHelper.query(CREDITUSE, selectFields, new QFilter[]{filter});
    }

    /**
     * 获取实际的授信额度：已被合并时取审核的合并新额度，否则取额度本身
     */
    public static DynamicObject getRealCreditLimit(DynamicObject limit) {
        if (limit == null) {
            return null;
        }
        // Looks for an audited merge limit whose source list contains this limit's id.
        DynamicObject mergedLimit = TmcDataServiceHelper.loadSingle("cfm_creditlimit", "id", new QFilter[]{
                new QFilter("ismergenew", "=", true).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("sourcebillids.fbasedataid", "=", limit.getLong("id"))});
        // If no such merge limit exists, the limit itself is reloaded by id, so callers get a
        // freshly loaded object in both cases.
        return mergedLimit != null ? mergedLimit : BusinessDataServiceHelper.loadSingle(limit.getLong("id"), "cfm_creditlimit");
    }

    /**
     * 合并新额度提交：需关闭来源额度时关闭来源额度
     */
    public static void mergedCreditSubmit(DynamicObject mergedLimit) {
        Set<Long> srcIds = getCollIds(mergedLimit.getDynamicObjectCollection("sourcebillids"));
        // Does nothing unless the merge limit is flagged to close its sources and has at least one
        // source.
        if (!mergedLimit.getBoolean("ismergesrcclose") || EmptyUtil.isEmpty(srcIds)) {
            return;
        }
        DynamicObject[] srcLimits = BusinessDataServiceHelper.load("cfm_creditlimit", "isclosed",
                new QFilter[]{new QFilter("id", "in", srcIds)});
        for (DynamicObject srcLimit : srcLimits) {
            srcLimit.set("isclosed", true);
        }
        // Only isclosed is loaded, so each source is saved with isclosed set to true.
        SaveServiceHelper.save(srcLimits);
    }

    /**
     * 保存额度与担保合同的上下游关系（替换原有关系）
     */
    public static void saveGuaranteeUse(DynamicObject[] limits) {
        List<DynamicObject> guaranteeUses = new ArrayList<>();
        for (DynamicObject limit : limits) {
            // Deletes the limit's existing links before building new ones, so a repeated call
            // replaces the links instead of duplicating them. A limit with no surety rows ends
            // with no links.
            DeleteServiceHelper.delete("creditm_guaranteeuse", new QFilter[]{new QFilter("creditlimit", "=", limit.getLong("id"))});
            // 引用额度只保留id及编号
            DynamicObject limitRef = new DynamicObject("cfm_creditlimit");
            limitRef.set("id", limit.getLong("id"));
            limitRef.set("number", limit.getString("number"));
            for (DynamicObject surety : limit.getDynamicObjectCollection("entry_surety")) {
                DynamicObject guaranteeUse = BusinessDataServiceHelper.newDynamicObject("creditm_guaranteeuse");
                // All links of one limit share the same reference object.
                guaranteeUse.set("creditlimit", limitRef);
                guaranteeUse.set("gcontract", surety.getDynamicObject("s_gcontract"));
                guaranteeUse.set("amount", surety.getBigDecimal("s_amount"));
                guaranteeUses.add(guaranteeUse);
            }
        }
        // A single save covers the links of all limits. The per-limit deletes have already run by
        // this point.
        SaveServiceHelper.save(guaranteeUses.toArray(new DynamicObject[0]));
    }
}
