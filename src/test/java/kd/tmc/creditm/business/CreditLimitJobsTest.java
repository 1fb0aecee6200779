/*
 * Integration tests for credit-limit operations, run against the in-memory store seeded with the
 * example data and centered on limit 200. Helpers build base-data references, fill multi-select
 * fields and entry rows, and insert usage records. Each test edits and saves the limit, runs an
 * operation such as submit or credituseamtupdate, then reloads the limit and compares amounts. The
 * expected numbers follow sumUseAmt: "C" records count as used less their returns, "A" records as
 * pre-occupied, and records of other limits are ignored.
 */
package kd.tmc.creditm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.tmc.creditm.CreditmTestBase;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class CreditLimitJobsTest extends CreditmTestBase {

    private static final String L = "cfm_creditlimit";
    private static final DynamicObject ORG1 = ref(1, "集团总部");
    private static final DynamicObject ORG2 = ref(2, "华东子公司");
    private static final DynamicObject T11 = ref(11, "流动资金贷款");

    private static DynamicObject ref(long id, String name) {
        // A bare reference carrying only id and name. The name shows up in validation messages.
        DynamicObject ref = new DynamicObject("ref");
        ref.set("id", id);
        ref.set("name", name);
        return ref;
    }

    private static void sel(DynamicObject obj, String prop, DynamicObject... refs) {
        DynamicObjectCollection coll = obj.getDynamicObjectCollection(prop);
        // Clears the collection first, so calling sel replaces a selection instead of adding to
        // it.
        coll.clear();
        for (DynamicObject ref : refs) {
            coll.addNew().set("fbasedataid", ref);
        }
    }

    /**
     * kv alternates field name and value. A DynamicObject value becomes a one-item multi-select,
     * an Integer becomes a BigDecimal, and anything else is set as it is.
     */
    private static DynamicObject row(DynamicObject obj, String entry, Object... kv) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof DynamicObject) {
                sel(row, (String) kv[i], (DynamicObject) kv[i + 1]);
            } else {
                // For example, "pid", 201L is stored as a Long, while "o_singleamt", 1500 is
                // stored as BigDecimal 1500.
                row.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
            }
        }
        return row;
    }

    private static void use(long limitId, long orgId, long typeId, int amount, String status, int returned) {
        DynamicObject use = new DynamicObject("creditm_credituse");
        use.set("creditlimit", ref(limitId, null));
        use.set("org", ref(orgId, null));
        use.set("credittype", ref(typeId, null));
        use.set("amount", new BigDecimal(amount));
        use.set("billstatus", status);
        // A return row is added only when returned > 0. For example, a "C" record of 1000 with 200
        // returned counts as 800 used.
        if (returned > 0) {
            row(use, "entry_return", "returnamt", returned);
        }
        save(use);
    }

    private static void eq(int expected, DynamicObject obj, String prop) {
        // compareTo ignores scale, so 800 equals 800.00.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(prop)), prop + "=" + obj.getBigDecimal(prop));
    }

    private static DynamicObject first(DynamicObject obj, String entry) {
        return obj.getDynamicObjectCollection(entry).get(0);
    }

    private static String errors(OperationResult result) {
        // Asserts that nothing succeeded before joining the messages.
        assertTrue(result.getSuccessPkIds().isEmpty());
        return String.join("|", result.getErrorMessages());
    }

    private static long copy(String number, DynamicObject src, String type) {
        // Clones limit 200 under a new number. src makes the clone a merge of src that closes its
        // sources. type switches the first org row to org 1 and the first type row to type 12.
        DynamicObject limit = TmcDataServiceHelper.clone(load(L, 200));
        limit.set("number", number);
        if (src != null) {
            limit.set("ismergenew", true);
            limit.set("ismergesrcclose", true);
            sel(limit, "sourcebillids", src);
        }
        if (type != null) {
            sel(first(limit, "entry_org"), "o_org", ORG1);
            sel(first(limit, "entry_type"), "t_credittype", ref(12, type));
        }
        save(limit);
        return limit.getLong("id");
    }

    /** 提交：按占用记录重算表头及分录额度（向下共享），名称取编号，控制策略，担保标志，编辑界面提交时替换担保关系 */
    @Test
    void submitRecomputesAmountsAndGuaranteeLinks() {
        DynamicObject limit = load(L, 200);
        limit.set("orgsharetype", "downshare");
        sel(first(limit, "entry_org"), "o_org", ORG1);
        row(limit, "entry_org", "pid", 201L, "o_org", ORG2, "o_singleamt", 1500);
        row(limit, "entry_mult", "m_org", ORG2, "m_credittype", T11, "m_totalamt", 2000);
        save(limit);
        // For limit 200: 1000 less the 200 returned gives 800 used, and 300 is pre-occupied. The
        // 700 on limit 999 is ignored.
        use(200, 2, 11, 1000, "C", 200);
        use(200, 2, 11, 300, "A", 0);
        use(999, 2, 11, 700, "C", 0);
        assertEquals(1, op("submit", L, 200).getSuccessPkIds().size());
        limit = load(L, 200);
        eq(800, limit, "useamt");
        eq(300, limit, "preuseamt");
        // 3900 = header total - 800 - 300.
        eq(3900, limit, "avaramt");
        DynamicObjectCollection orgs = limit.getDynamicObjectCollection("entry_org");
        eq(800, orgs.get(0), "o_useamt");
        eq(3900, orgs.get(0), "o_avaramt");
        // The added org-2 row has only a single amount of 1500, so 1500 - 800 - 300 = 400.
        eq(400, orgs.get(1), "o_avaramt");
        eq(3900, first(limit, "entry_type"), "t_avaramt");
        eq(300, first(limit, "entry_mult"), "m_preamt");
        // For the org 2 / type 11 combination: 2000 - 800 - 300 = 900.
        eq(900, first(limit, "entry_mult"), "m_avaramt");
        assertEquals("CL-001", limit.getString("name"));
        assertEquals("5", limit.getString("ctrlstrategy"));
        assertEquals("B", limit.getString("billstatus"));
        assertTrue(limit.getBoolean("issurety"));
        // A plain submit does not touch guarantee links. Submits from the edit form replace them,
        // so two such submits still leave one link.
        assertTrue(DataStore.all("creditm_guaranteeuse").isEmpty());
        op("submit", L, 200, "op_from_edit_form=true");
        op("submit", L, 200, "op_from_edit_form=true");
        assertEquals(1, DataStore.all("creditm_guaranteeuse").size());
        DynamicObject link = DataStore.all("creditm_guaranteeuse").get(0);
        assertEquals(200, link.getLong("creditlimit"));
        assertEquals(700, link.getLong("gcontract"));
        eq(1000, link, "amount");
    }

    /** 提交校验：表头日期、组织及类别的父子行规则、重复组织、组合超额及组合不存在，单据不提交 */
    @Test
    void submitValidatorRules() {
        DynamicObject limit = load(L, 200);
        limit.set("enddate", "2025-01-01");
        DynamicObject root = first(limit, "entry_org");
        root.set("o_totalamt", new BigDecimal(6000));
        root.set("o_singleamt", BigDecimal.TEN);
        // The child org row breaks several parent rules at once. The next row repeats org 2, which
        // triggers the duplicate-org message.
        row(limit, "entry_org", "pid", 201L, "o_org", ORG2, "o_singleamt", 7000, "o_totalamt", 1);
        row(limit, "entry_org", "pid", 201L, "o_org", ORG2);
        row(limit, "entry_type", "pid", 202L, "t_credittype", T11, "t_singleamt", 5001);
        row(limit, "entry_mult", "m_org", ORG1, "m_credittype", T11, "m_totalamt", 6000);
        row(limit, "entry_mult", "m_org", ORG2);
        save(limit);
        String errs = errors(op("submit", L, 200));
        for (String msg : new String[]{"授信到期日须大于授信开始日期", "第1行总额度超过", "第1行父节点单笔",
                "第2行单笔最高授信额度不能高于父级组织单笔最高授信额度6000", "第2行总授信额度应该为空", "第3行，华东子公司，不能跟",
                "第2行授信类别单笔额度不能高于父上级组织单笔最高授信额度5000", "第1行，授信组合的总额度不能超过",
                "第1行授信组合“集团总部/流动资金贷款”不存在", "授信组合的授信类型不能为空"}) {
            assertTrue(errs.contains(msg), msg + " in " + errs);
        }
        // A failed validation leaves the bill status unchanged.
        assertEquals("A", load(L, 200).getString("billstatus"));
    }

    /** 合并额度提交：关闭来源额度并按全部来源的占用更新类别额度（同批无来源的合并额度不影响）；来源已被合并、缺少来源组织及类别时拒绝 */
    @Test
    void mergedLimitSubmit() {
        use(200, 2, 11, 1000, "C", 0);
        long src2 = copy("CL-S2", null, null);
        use(src2, 2, 11, 700, "C", 0);
        use(src2, 2, 11, 300, "A", 0);
        // A merge limit without sources goes into the same batch to show that it does not disturb
        // the other merge.
        long noSource = copy("CL-M0", null, null);
        DynamicObject limit = load(L, noSource);
        limit.set("ismergenew", true);
        save(limit);
        long merged = copy("CL-M1", ref(200, null), null);
        limit = load(L, merged);
        // Replaces the single source set by copy with both 200 and src2.
        sel(limit, "sourcebillids", ref(200, null), ref(src2, null));
        save(limit);
        OperationResult result = TmcOperateServiceHelper.execOperate("submit", L, new Object[]{noSource, merged}, OperateOption.create());
        assertEquals(2, result.getSuccessPkIds().size());
        assertTrue(load(L, 200).getBoolean("isclosed"));
        DynamicObject type = first(load(L, merged), "entry_type");
        // 1000 used from limit 200 plus 700 from src2 gives 1700. The 300 from src2 is
        // pre-occupied, and 5000 - 1700 - 300 = 3000.
        eq(1700, type, "t_useamt");
        eq(300, type, "t_preamt");
        eq(3000, type, "t_avaramt");
        // A second merge naming limit 200 is refused.
        assertTrue(errors(op("submit", L, copy("CL-M2", ref(200, null), null))).contains("已被其他合并授信额度引用"));
        long src = copy("CL-S", null, "票据贴现");
        // The source's org and type are missing from the merge's rows, so both are reported.
        String errs = errors(op("submit", L, copy("CL-M3", ref(src, null), null)));
        assertTrue(errs.contains("授信组织：集团总部") && errs.contains("授信类别：票据贴现"), errs);
    }

    /** 变更中额度更新已用额度：类别按占用记录重算、父级汇总子级、其后的根行照常重算、组合按下级组织汇总；超过单项及分配额度时报错且不保存 */
    @Test
    void changingLimitUseAmtUpdate() {
        DynamicObject limit = load(L, 200);
        limit.set("ischanging", true);
        limit.set("orgsharetype", "downshare");
        row(limit, "entry_type", "id", 203L, "t_credittype", ref(12, "票据"), "t_totalamt", 1000);
        row(limit, "entry_type", "id", 204L, "pid", 203L, "t_credittype", ref(13, "保函"), "t_singleamt", 600);
        row(limit, "entry_type", "id", 205L, "pid", 203L, "t_credittype", ref(14, "信用证"), "t_singleamt", 600);
        row(limit, "entry_type", "id", 206L, "t_credittype", ref(15, "保理"), "t_totalamt", 2000);
        row(limit, "entry_mult", "m_org", ORG1, "m_credittype", T11, "m_totalamt", 2000);
        save(limit);
        use(200, 2, 11, 1000, "C", 200);
        use(200, 2, 11, 300, "A", 0);
        use(200, 3, 11, 100, "A", 0);
        use(200, 2, 13, 400, "C", 0);
        use(200, 2, 13, 100, "A", 0);
        use(200, 2, 14, 300, "C", 0);
        use(200, 2, 15, 300, "C", 0);
        assertEquals(1, op("credituseamtupdate", L, 200).getSuccessPkIds().size());
        limit = load(L, 200);
        DynamicObjectCollection types = limit.getDynamicObjectCollection("entry_type");
        // Rows in order: type 11 (800 used after the return, 300+100 pre-occupied, 5000 - 1200),
        // then parent 203, which sums children 13 and 14 (400+300 used, 100 pre, 1000 - 800). Next
        // come child 13 (600 - 500) and child 14 (600 - 300), then root 15 after them (2000 -
        // 300).
        int[][] expected = {{800, 400, 3800}, {700, 100, 200}, {400, 100, 100}, {300, 0, 300}, {300, 0, 1700}};
        for (int i = 0; i < expected.length; i++) {
            eq(expected[i][0], types.get(i), "t_useamt");
            eq(expected[i][1], types.get(i), "t_preamt");
            eq(expected[i][2], types.get(i), "t_avaramt");
        }
        eq(800, first(limit, "entry_mult"), "m_useamt");
        // 900 = 2000 - 800 - 300, so the 100 pre-occupied on org 3 is not counted under org 1.
        eq(900, first(limit, "entry_mult"), "m_avaramt");
        use(200, 2, 14, 300, "C", 0);
        // A second 300 on type 14 raises the parent's total to 400 + 600 used plus 100 pre = 1100,
        // above its 1000.
        assertTrue(errors(op("credituseamtupdate", L, 200)).contains("“1100.00”，大于分配额度值“1000.00”"));
        use(200, 2, 11, 100, "C", 0);
        use(200, 2, 13, 200, "C", 0);
        // Type 13 now has 600 used plus 100 pre = 700, above its 600 single limit.
        assertTrue(errors(op("credituseamtupdate", L, 200)).contains("“700.00”，大于单项限额“600.00”"));
        // The failed update is not saved, so the earlier 800 remains.
        eq(800, first(load(L, 200), "entry_type"), "t_useamt");
        use(200, 2, 11, 4000, "C", 0);
        // Type 11: 800 + 100 + 4000 = 4900 used plus 400 pre = 5300.
        assertTrue(errors(op("credituseamtupdate", L, 200)).contains("授信类别“流动资金贷款”下“已用额度+预占额度”的计算值“5300.00”"));
    }

    /** 变更单：在途变更单查询、历史快照、变更表头及分录并回写框架差额、保存后更新已用额度 */
    @Test
    void applyChangeToLimit() {
        DynamicObject apply = new DynamicObject("creditm_apply");
        apply.set("billno", "AP-1");
        apply.set("billstatus", "B");
        apply.set("creditlimit", ref(200, null));
        apply.set("totalamt", new BigDecimal(6000));
        apply.set("credittype", T11);
        row(apply, "entry_org", "id", 201L, "o_org", ORG2, "o_totalamt", 6000);
        row(apply, "entry_type", "id", 202L, "t_credittype", T11, "t_totalamt", 6000);
        row(apply, "entry_mult", "m_org", ORG2, "m_credittype", T11, "m_totalamt", 3000);
        save(apply);
        DynamicObject audited = new DynamicObject("creditm_apply");
        audited.set("billstatus", "C");
        audited.set("creditlimit", ref(200, null));
        save(audited);
        // The in-progress apply for limit 200 is found, and the audited one is skipped. Excluding
        // AP-1's own id leaves none.
        assertEquals("AP-1", CreditlimitApplyHelper.getCreditLimitApplyBill(200, 0).getString("billno"));
        assertNull(CreditlimitApplyHelper.getCreditLimitApplyBill(200, apply.getLong("id")));

        DynamicObject limit = load(L, 200);
        limit.set("ischanging", true);
        sel(limit, "sourcebillids", ref(999, null));
        CreditlimitApplyHelper.saveHistoryVersion(apply, limit);
        DynamicObject history = DataStore.all("tmc_billchangehistory").get(0);
        assertEquals(apply.getLong("id"), history.getLong("srcbillid"));
        assertEquals(200, history.getLong("billid"));
        // The history snapshot drops sourcebillids, while the live limit keeps its one source.
        assertTrue(history.getDynamicObject("bill").getDynamicObjectCollection("sourcebillids").isEmpty());
        assertEquals(1, limit.getDynamicObjectCollection("sourcebillids").size());

        use(200, 2, 11, 500, "C", 0);
        CreditlimitApplyHelper.creditmApplyChange(apply, limit, "change");
        eq(-1000, load("creditm_limit_framework", 100), "notallocationamt");
        // updateLimits saves and recomputes. The type row gives 6000 - 500 = 5500, and the
        // combination, now on org 2, gives 3000 - 500 = 2500.
        CreditlimitApplyHelper.updateLimits(Collections.singletonList(limit));
        limit = load(L, 200);
        eq(6000, limit, "totalamt");
        eq(6000, first(limit, "entry_org"), "o_avaramt");
        eq(500, first(limit, "entry_type"), "t_useamt");
        eq(5500, first(limit, "entry_type"), "t_avaramt");
        assertEquals(ORG2.getLong("id"), first(first(limit, "entry_mult"), "m_org").getLong("fbasedataid"));
        eq(2500, first(limit, "entry_mult"), "m_avaramt");
    }
}
