/*
 * Exercises save, submit, audit and autorelease on the use-credit bill, mostly by copying bills
 * 500 and 510 and changing just enough fields for one rule to fire. The copy, set and put helpers
 * save directly without running validators, so invalid bills can be prepared. op and ops run the
 * real operation, and errs checks its messages. Auditing a lock occupies limit 200 and writes back
 * to the business bill and the framework. Release bills name their parent through rootid and hand
 * amounts back.
 */
package kd.tmc.creditm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.tmc.creditm.CreditmTestBase;
import kd.tmc.creditm.business.service.usecredit.BaseUseCreditService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

class UseCreditJobsTest extends CreditmTestBase {

    private static final String UC = "cfm_use_credit";

    /** 保存校验：编码唯一、日期先后、绑定单据占用、绑定id、金额必填、未审核释放单 */
    @Test
    void saveRules() {
        assertTrue(op("save", UC, 500).isSuccess());
        errs(op("save", UC, copy(510, "uniquecode", "u-1", "bindid", "9101")), "已存在");
        // Each copy here gets its own businesscode, uniquecode and bindid, so only the targeted
        // rule fires.
        errs(op("save", UC, copy(510, "businesscode", "OT-2", "uniquecode", "u-2", "bindid", "9102",
                "startdate", "2026-07-01")), "开始日期不能晚于到期日");
        // Keeping 500's bind id means that business bill is already held by bill 500.
        errs(op("save", UC, copy(500, "uniquecode", "u-3")), "已被额度使用单");
        // One save reports several errors together: a credit limit used as contract, a zero
        // business amount and a zero use amount.
        errs(op("save", UC, copy(510, "businesscode", "OT-4", "uniquecode", "u-4", "contractno", load("cfm_creditlimit", 200),
                "businessamount", 0, "creditamount", 0)), "绑定id“9001”", "业务占用金额不能为空", "使用额度不能为空");
        // This release is stored without validation and stays unaudited, which is why the next
        // release of root 510 is refused.
        copy(510, "changetype", "release", "rootid", "510", "uniquecode", "u-5");
        errs(op("save", UC, copy(510, "changetype", "release", "rootid", "510", "uniquecode", "u-6")), "未审核的释放单");
    }

    /** 提交校验：业务单据合法性与金额、批内重复绑定、释放金额及累计余额、到期日 */
    @Test
    void submitRules() {
        assertTrue(op("submit", UC, 500).isSuccess());
        set("cfm_loanbill", 400, "amount", 900);
        // After the loan bill drops to 900, bill 500 asks for more than that bill can occupy.
        errs(op("submit", UC, 500), "可占用金额900.00");
        set(UC, 500, "org", load("bos_org", 1));
        errs(op("submit", UC, 500), "不符合额度使用配置");
        errs(op("submit", UC, release(0, "9201")), "释放额度必须大于0");
        // ops submits both releases in one batch, and the remainder is checked cumulatively: after
        // the first 200, only 100 of 510's remainder is left.
        errs(ops("submit", release(200, "9203"), release(200, "9204")), "可释放金额100");
        // Both copies bind 9205, and the duplicate is only seen when they are submitted in one
        // batch.
        errs(ops("submit", copy(510, "businesscode", "OT-7", "uniquecode", "u-7", "bindid", "9205"),
                copy(510, "businesscode", "OT-8", "uniquecode", "u-8", "bindid", "9205")), "绑定单据及分录重复");
        errs(op("submit", UC, copy(510, "businesscode", "OT-9", "uniquecode", "u-9", "bindid", "9206",
                "expiredate", null)), "到期日不能为空");
    }

    /** 提交校验：分录配置按分录行校验合法性与可占用金额 */
    @Test
    void submitEntryConfig() {
        set("creditm_useconfig", 300, "creditentry", "loanentry", "amountprop", "loanentry.amount", "finorgprop", "e_bank");
        // The configuration now takes the amount and financial org from loanentry rows. The new
        // row therefore carries 1000 and bill 500's own financial org.
        DynamicObject bill = load("cfm_loanbill", 400);
        DynamicObject row = bill.getDynamicObjectCollection("loanentry").addNew();
        row.set("amount", new BigDecimal("1000"));
        row.set("e_bank", load("cfm_use_credit", 500).getDynamicObject("finorginfo"));
        save(bill);
        set(UC, 500, "bizentryid", 99999L);
        // An entry id that matches no row is rejected. Pointing bizentryid at the real row then
        // clears every error.
        errs(op("submit", UC, 500), "业务单据分录不存在");
        set(UC, 500, "bizentryid", bill.getDynamicObjectCollection("loanentry").get(0).getLong("id"));
        assertEquals(Collections.emptyList(), op("submit", UC, 500).getErrorMessages());
    }

    /** 提交校验：额度单占用框架时校验框架待分配额度 */
    @Test
    void submitChecksFramework() {
        // Saving the framework first fills its not-allocated amounts, which the submit check
        // compares against.
        op("save", "creditm_limit_framework", 100);
        set("cfm_creditlimit", 200, "totalamt", 9000);
        // A 9000 lock exceeds the not-allocated amounts of the framework's org and type rows.
        // Exactly those two errors are reported.
        OperationResult res = op("submit", UC, limitLock(9000));
        errs(res, "授信框架组织", "授信框架授信类别");
        assertEquals(2, res.getErrorMessages().size());
    }

    /** 审核：按授信比例占用并确认额度、回写业务单；释放回写父单已释放并按授信比例归还额度；超出剩余释放报错；无使用配置时不回写业务单 */
    @Test
    void auditLockAndRelease() {
        assertTrue(op("submit", "cfm_creditlimit", 200, "op_from_edit_form=true").isSuccess());
        assertTrue(op("audit", "cfm_creditlimit", 200).isSuccess());
        set("creditm_useconfig", 300, "ispre", true);
        set(UC, 500, "creditamount", 800);
        // With ispre on and 800 to use, audit creates one credit use that is already confirmed
        // (status C), leaving 5000 − 800 = 4200.
        assertTrue(op("submit", UC, 500).isSuccess());
        assertTrue(op("audit", UC, 500).isSuccess());
        List<DynamicObject> uses = DataStore.all("creditm_credituse");
        assertEquals(1, uses.size());
        assertEquals("C", uses.get(0).getString("billstatus"));
        amt(800, uses.get(0), "amount");
        amt(4200, load("cfm_creditlimit", 200), "avaramt");
        assertEquals(200L, load("cfm_loanbill", 400).getLong("creditlimit"));
        // A release gives credit back at the bill's ratio: 400 × 800 / 1000 = 320, so 4200 + 320 =
        // 4520.
        long rel = copy(500, "changetype", "release", "rootid", "500", "releaseamount", 400, "uniquecode", "u-r");
        assertTrue(op("submit", UC, rel).isSuccess());
        assertTrue(op("audit", UC, rel).isSuccess());
        amt(400, load(UC, 500), "amountreleased");
        amt(4520, load("cfm_creditlimit", 200), "avaramt");
        // 1000 − 400 leaves 600 that can be released, so 700 fails at audit.
        errs(op("audit", UC, copy(500, "changetype", "release", "rootid", "500", "releaseamount", 700,
                "uniquecode", "u-s")), "可释放金额600");
        set("creditm_useconfig", 300, "enable", "0");
        // With the configuration disabled, the release still audits without errors and the
        // parent's released amount rises to 500.
        assertEquals(Collections.emptyList(), op("audit", UC, copy(500, "changetype", "release", "rootid", "500",
                "releaseamount", 100, "uniquecode", "u-t")).getErrorMessages());
        amt(500, load(UC, 500), "amountreleased");
    }

    /** 审核确认时占用记录记下合同编号，借款单（sl）提交时提示已占用额度的合同 */
    @Test
    void auditKeepsContractNoForSlCheck() {
        assertTrue(op("submit", "cfm_creditlimit", 200).isSuccess());
        assertTrue(op("audit", "cfm_creditlimit", 200).isSuccess());
        // A second configuration for the loan contract bill type lets a lock bound to the contract
        // be audited directly.
        DynamicObject config = load("creditm_useconfig", 300);
        config.set("id", null);
        config.set("biztypenum", "cfm_loancontractbill");
        config.getDynamicObject("biztype").set("number", "cfm_loancontractbill");
        save(config);
        DynamicObject contract = new DynamicObject("cfm_loancontractbill");
        contract.set("org", load("bos_org", 2));
        contract.set("amount", new BigDecimal(1000));
        save(contract);
        long lock = copy(500, "bizbilltype", "cfm_loancontractbill", "bindid", contract.getString("id"),
                "businesscode", "LC-001", "uniquecode", "u-lc");
        assertEquals(Collections.emptyList(), op("audit", UC, lock).getErrorMessages());
        set("cfm_loanbill", 400, "loancontractbill", contract);
        // Once loan bill 400 references the contract, a bill of type cfm_loanbill_b_l#sl reports
        // the contract number LC-001 kept on the credit use.
        errs(op("submit", UC, copy(500, "bizbilltype", "cfm_loanbill_b_l#sl", "uniquecode", "u-sl")), "“LC-001”");
    }

    /** 审核：额度单占用框架时回写框架待分配额度，额度单回写框架 */
    @Test
    void auditWritesFrameworkBack() {
        // Save fills the framework's amounts. Auditing a 5000 lock then leaves 10000 − 5000 on the
        // header and 8000 − 5000 on the type row.
        op("save", "creditm_limit_framework", 100);
        long id = limitLock(5000);
        assertTrue(op("submit", UC, id).isSuccess());
        assertTrue(op("audit", UC, id).isSuccess());
        DynamicObject fw = load("creditm_limit_framework", 100);
        amt(5000, fw, "notallocationamt");
        amt(3000, fw.getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt");
        amt(3000, fw.getDynamicObjectCollection("entry_type").get(0), "t_notallocationamt");
        assertEquals(100L, load("cfm_creditlimit", 200).getLong("framework"));
    }

    /** 手动释放：按 billstatus 保存、提交、审核释放单 */
    @ParameterizedTest
    @CsvSource({"save,A,0", "submit,B,0", "audit,C,300"})
    void autoRelease(String billStatus, String status, long released) {
        // The billstatus option sets how far the generated release goes: save gives A, submit
        // gives B and audit gives C. Only the audited release adds its 300 to 510's released
        // amount.
        assertTrue(op("autorelease", UC, 510, "billstatus=" + billStatus).isSuccess());
        DynamicObject rel = DataStore.all(UC).stream().filter(o -> o.getLong("rootid") == 510).findFirst().get();
        assertEquals(status, rel.getString("billstatus"));
        assertEquals("release", rel.getString("changetype"));
        amt(300, rel, "releaseamount");
        amt(released, load(UC, 510), "amountreleased");
    }

    /** 手动释放校验：各项不允许释放的提示，没有到期日时照常提示 */
    @Test
    void autoReleaseRules() {
        // The limit is marked fix only on this loaded object, which then becomes bill 500's
        // contractno.
        DynamicObject contract = load("cfm_creditlimit", 200);
        contract.set("creditprop", "fix");
        set(UC, 500, "changetype", "release", "contractno", contract, "amountreleased", 1000, "creditamount", 900,
                "expiredate", "2099-01-01");
        // Bill 500 breaks every rule at once and gains an unaudited release, so one autorelease
        // call returns all eight messages.
        copy(510, "changetype", "release", "rootid", "500", "uniquecode", "u-1");
        errs(op("autorelease", UC, 500, "billstatus=save"), "已全部释放", "仅占用变更类型", "固定额度", "除其他单据外",
                "仅已审核", "使用额度小于已释放额度", "到期日须达到当前日期", "未审核的释放单");
        set(UC, 500, "expiredate", null);
        // Without an expiry date, the message about other bills still appears.
        errs(op("autorelease", UC, 500, "billstatus=save"), "除其他单据外");
    }

    /** BaseUseCreditService 加载方法 */
    @Test
    void loaders() {
        set(UC, 500, "groupid", "g");
        set(UC, 510, "groupid", "g");
        // Bills 500 and 510 share group g, so the group lookup returns both.
        BaseUseCreditService service = new BaseUseCreditService();
        assertEquals("UC-001", service.loadSingleUseCreditById(500L).getString("billno"));
        assertEquals("UC-001", service.loadUseCreditById(500L).getString("billno"));
        // The single lookup matches unique codes only, so bill number UC-002 finds nothing there.
        // loadUseCreditByUniqueCode, by contrast, finds 510 through UC-002.
        assertEquals(510L, service.loadSingleUseCreditByUniqueCode("u-510").getLong("id"));
        assertEquals(510L, service.loadUseCreditByUniqueCode("UC-002").getLong("id"));
        assertNull(service.loadSingleUseCreditByUniqueCode("UC-002"));
        assertEquals(2, service.loadUseCreditsByGroupId("g").length);
    }

    /**
     * Clones configuration 300 as a new one for the credit limit bill type that reads totalamt. It
     * then copies bill 500 as a lock on limit 200, with framework 100 as the contract number.
     */
    private static long limitLock(long amt) {
        DynamicObject config = load("creditm_useconfig", 300);
        config.set("id", null);
        config.set("biztypenum", "cfm_creditlimit");
        DynamicObject type = new DynamicObject("bos_entityobject");
        type.set("id", "cfm_creditlimit");
        type.set("number", "cfm_creditlimit");
        config.set("biztype", type);
        config.set("creditprop", "framework");
        config.set("amountprop", "totalamt");
        save(config);
        return copy(500, "bizbilltype", "cfm_creditlimit", "bindid", "200", "uniquecode", "u-l", "businessamount", amt,
                "creditamount", amt, "contractno", load("creditm_limit_framework", 100));
    }

    /**
     * Creates a draft release of root 510, each with its own bind id and unique code.
     */
    private static long release(long amt, String bindId) {
        return copy(510, "changetype", "release", "rootid", "510", "releaseamount", amt, "bindid", bindId,
                "uniquecode", "u-" + bindId, "billstatus", "A");
    }

    /**
     * Clearing id and billno makes save store a new bill, whose id is read back after put saves
     * it. Status is reset to A before the overrides, so an override can still change it.
     */
    private static long copy(long id, Object... nameValues) {
        DynamicObject bill = load(UC, id);
        bill.set("id", null);
        bill.set("billno", null);
        bill.set("billstatus", "A");
        put(bill, nameValues);
        return bill.getLong("id");
    }

    private static void set(String entity, long id, Object... nameValues) {
        put(load(entity, id), nameValues);
    }

    /**
     * nameValues must alternate field name and value. Integer values become BigDecimal for amount
     * fields; longs, strings and objects are set as given.
     */
    private static void put(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            Object value = nameValues[i + 1];
            obj.set((String) nameValues[i], value instanceof Integer ? new BigDecimal((Integer) value) : value);
        }
        save(obj);
    }

    /**
     * Runs one operation over several bills in a single call, which the cumulative and duplicate
     * checks rely on.
     */
    private static OperationResult ops(String opKey, Object... ids) {
        return TmcOperateServiceHelper.execOperate(opKey, UC, ids, OperateOption.create());
    }

    /**
     * Each phrase must appear in some message; any other messages are allowed.
     */
    private static void errs(OperationResult res, String... phrases) {
        for (String phrase : phrases) {
            assertTrue(res.getErrorMessages().stream().anyMatch(m -> m.contains(phrase)),
                    phrase + " not in " + res.getErrorMessages());
        }
    }

    private static void amt(long expected, DynamicObject obj, String field) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(obj.getBigDecimal(field)), field);
    }
}
