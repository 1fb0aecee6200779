/*
 * Recomputes the used, pre-occupied and available amounts of a credit limit from its usage
 * records. updateAmount loads the creditm_credituse rows that point at the limit once, then reuses
 * that list for the header and for every org, type and combination entry row. For each row it
 * filters the list through sum and totals the result with CreditLimitHelper.sumUseAmt. The method
 * only sets fields on the passed object and does not save it.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度金额计算
 */
public class CreditLimitBusinessHelper {

    /**
     * 按额度占用记录重新计算表头及组织、类别、组合分录的已用、预占、可用额度
     */
    public static void updateAmount(DynamicObject limit) {
        long limitId = limit.getLong("id");
        // An empty id skips the query. All sums then come out as zero, and each available amount
        // equals its total, plus the single amount on org and type rows.
        List<DynamicObject> uses = EmptyUtil.isEmpty(limitId) ? Collections.emptyList()
                : Arrays.asList(BusinessDataServiceHelper.load("creditm_credituse",
                "org,credittype,amount,billstatus,entry_return.returnamt",
                new QFilter[]{new QFilter("creditlimit", "=", limitId)}));
        // Under downward sharing, org and combination rows also match usage booked on any
        // descendant organization.
        boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(limit.getString("orgsharetype"));
        // 表头
        Pair<BigDecimal, BigDecimal> amt = CreditLimitHelper.sumUseAmt(uses);
        limit.set("useamt", amt.getLeft());
        limit.set("preuseamt", amt.getRight());
        // Available = total - used - pre-occupied. For example, a total of 5000 with 800 used and
        // 300 pre-occupied leaves 3900.
        limit.set("avaramt", limit.getBigDecimal("totalamt").subtract(amt.getLeft()).subtract(amt.getRight()));
        // 授信组织
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_org")) {
            Set<Long> orgIds = CreditLimitHelper.getAllOrgIds(row.getDynamicObjectCollection("o_org"), isDownShare);
            amt = sum(uses, o -> orgIds.contains(o.getLong("org")));
            row.set("o_useamt", amt.getLeft());
            row.set("o_preamt", amt.getRight());
            // Org rows add the single-transaction amount to their total before deducting, unlike
            // the header and combination rows.
            row.set("o_avaramt", row.getBigDecimal("o_totalamt").add(row.getBigDecimal("o_singleamt"))
                    .subtract(amt.getLeft()).subtract(amt.getRight()));
        }
        // 授信类别
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_type")) {
            Set<Long> typeIds = CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("t_credittype"));
            amt = sum(uses, o -> typeIds.contains(o.getLong("credittype")));
            row.set("t_useamt", amt.getLeft());
            row.set("t_preamt", amt.getRight());
            row.set("t_avaramt", row.getBigDecimal("t_totalamt").add(row.getBigDecimal("t_singleamt"))
                    .subtract(amt.getLeft()).subtract(amt.getRight()));
        }
        // 授信组合
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_mult")) {
            Set<Long> orgIds = CreditLimitHelper.getAllOrgIds(row.getDynamicObjectCollection("m_org"), isDownShare);
            Set<Long> typeIds = CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_credittype"));
            // A combination row counts a record only when both its org and its type fall in the
            // row's sets.
            amt = sum(uses, o -> orgIds.contains(o.getLong("org")) && typeIds.contains(o.getLong("credittype")));
            row.set("m_useamt", amt.getLeft());
            row.set("m_preamt", amt.getRight());
            row.set("m_avaramt", row.getBigDecimal("m_totalamt").subtract(amt.getLeft()).subtract(amt.getRight()));
        }
    }

    /**
     * Filters the preloaded usage list in memory, so each entry row costs no extra query.
     */
    private static Pair<BigDecimal, BigDecimal> sum(List<DynamicObject> uses, Predicate<DynamicObject> match) {
        return CreditLimitHelper.sumUseAmt(uses.stream().filter(match).collect(Collectors.toList()));
    }
}
