/*
 * Drives the credit limit RPC service against limit 200 using JSON request strings. Each test
 * checks a call's success flag and the stored use, pre-use and available amounts. Most tests run
 * audit first, because occupying an unaudited limit throws. Amount checks reload the limit, so
 * they see what the service saved. Calls within a test build on one another, so each expected
 * amount depends on every earlier call.
 */
package kd.tmc.creditm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.CreditmTestBase;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitRpcServiceImpl;

public class CreditServiceRpcTest extends CreditmTestBase {

    /**
     * JUnit creates a new test instance for each method, so every test gets its own service
     * object.
     */
    private final CreditLimitRpcServiceImpl rpc = new CreditLimitRpcServiceImpl();

    /**
     * Submit must run before audit, and both must succeed on limit 200.
     */
    private static void audit() {
        assertTrue(op("submit", "cfm_creditlimit", 200).isSuccess());
        assertTrue(op("audit", "cfm_creditlimit", 200).isSuccess());
    }

    /**
     * Builds a use request for a loan bill in org 2 against CL-001. The more text is pasted before
     * the closing brace, so it must be empty or begin with a comma.
     */
    private static String use(long pkId, int amt, String more) {
        return "{\"pkId\":" + pkId + ",\"entityName\":\"cfm_loanbill\",\"orgId\":2,\"bizAmt\":" + amt
                + ",\"creditLimitNo\":\"CL-001\"" + more + "}";
    }

    /**
     * Follows the same rule for more as use. The id and returnBillId pair names one return, so the
     * same pair can cancel it later.
     */
    private static String ret(long id, long returnBillId, String more) {
        return "{\"id\":" + id + ",\"returnBillId\":" + returnBillId + ",\"entityName\":\"cfm_repay\"" + more + "}";
    }

    /**
     * Check calls report business failures here as false, while occupation calls throw instead.
     */
    private static boolean ok(String answer) {
        return (Boolean) SerializationUtils.fromJsonString(answer, Map.class).get("success");
    }

    /**
     * The service returns the amount as a string, which is parsed into a BigDecimal.
     */
    private BigDecimal ava(long orgId, long typeId) {
        return new BigDecimal(rpc.getCreditLimitAvaAmt("{\"creditLimitNo\":\"CL-001\",\"orgId\":" + orgId
                + ",\"creditTypeId\":" + typeId + "}"));
    }

    /**
     * compareTo ignores scale, so 5000 matches a stored 5000.00.
     */
    private static void assertAmt(int useAmt, int preAmt, int avaAmt) {
        DynamicObject limit = load("cfm_creditlimit", 200);
        assertEquals(0, limit.getBigDecimal("useamt").compareTo(BigDecimal.valueOf(useAmt)));
        assertEquals(0, limit.getBigDecimal("preuseamt").compareTo(BigDecimal.valueOf(preAmt)));
        assertEquals(0, limit.getBigDecimal("avaramt").compareTo(BigDecimal.valueOf(avaAmt)));
    }

    /** 额度占用全流程：可用额度、校验、按分录预占、确认、删除，更新（无占用时占用）、取消 */
    @Test
    void occupationLifeCycle() {
        audit();
        assertEquals(0, ava(2, 11).compareTo(new BigDecimal(5000)));
        // At creditRatio 50, 8000 of business needs only 4000 of limit, which fits in 5000.
        // Without a ratio, 6000 needs the full 6000 and fails.
        assertTrue(ok(rpc.checkCreditLimitAmt(use(1, 8000, ",\"creditTypeId\":11,\"creditRatio\":50"))));
        assertFalse(ok(rpc.checkCreditLimitAmt(use(1, 6000, ",\"creditTypeId\":11"))));

        String pre = ",\"creditTypeId\":11,\"preOccupy\":true,\"sourceBillEntryId\":";
        // Pre-occupation books per source entry. Entries 11 and 12 add 1000 and 500 to preuseamt,
        // leaving 5000 − 1500 = 3500 available.
        assertTrue(ok(rpc.autoUseCreditLimit(use(1, 1000, pre + "11"))));
        assertTrue(ok(rpc.autoUseCreditLimit(use(1, 500, pre + "12"))));
        assertAmt(0, 1500, 3500);
        // Confirming entry 11 moves its 1000 from pre-use to use, so the available amount does not
        // change.
        assertTrue(ok(rpc.confirmCreditLimit("{\"id\":1,\"billEntryId\":11}")));
        assertAmt(1000, 500, 3500);
        // Deleting entry 12 frees only its 500; entry 11's confirmed use stays.
        assertTrue(ok(rpc.deleteCreditLimitUse("{\"pkId\":1,\"sourceBillEntryId\":12}")));
        assertAmt(1000, 0, 4000);

        // Bill 2 holds nothing yet, so update occupies: 1500 × 0.33333333 gives 500 of limit, and
        // use becomes 1000 + 500.
        assertTrue(ok(rpc.updateCreditLimitUse(use(2, 1500, ",\"creditTypeId\":11,\"creditRatio\":33.333333"))));
        assertAmt(1500, 0, 3500);
        // The second update replaces bill 2's 500 with the full 4000, which exhausts the 5000.
        assertTrue(ok(rpc.updateCreditLimitUse(use(2, 4000, ",\"creditTypeId\":11"))));
        assertAmt(5000, 0, 0);
        assertEquals(0, ava(2, 11).signum());
        // Cancel is keyed by id rather than pkId and removes all of bill 2's use.
        assertTrue(ok(rpc.cancelCreditLimit("{\"id\":2}")));
        assertAmt(1000, 0, 4000);
        // Without sourceBillEntryId, delete frees everything bill 1 holds.
        assertTrue(ok(rpc.deleteCreditLimitUse("{\"pkId\":1}")));
        assertAmt(0, 0, 5000);
    }

    /** 可用额度取表头与匹配分录（向下共享含下级组织）的最小值 */
    @Test
    void availableTakesLeastOfMatchingRows() {
        // The result is the least of the header and every row matching the org and type. Downshare
        // lets a row for org 1 also cover org 2. Type 11 gets min(5000, 4000, 3000) = 3000; type
        // 12 skips the type row and gets 4000.
        DynamicObject limit = load("cfm_creditlimit", 200);
        limit.set("orgsharetype", "downshare");
        DynamicObject orgRow = limit.getDynamicObjectCollection("entry_org").get(0);
        orgRow.getDynamicObjectCollection("o_org").get(0).set("fbasedataid", load("bos_org", 1));
        orgRow.set("o_totalamt", 4000);
        limit.getDynamicObjectCollection("entry_type").get(0).set("t_totalamt", 3000);
        save(limit);
        audit();
        assertEquals(0, ava(2, 11).compareTo(new BigDecimal(3000)));
        assertEquals(0, ava(2, 12).compareTo(new BigDecimal(4000)));
    }

    /** 下级授信类别的占用汇总到上级类别，下级类别的可用额度受上级类别控制 */
    @Test
    void parentTypeRowBoundsChildren() {
        // Row id 203 is set so the child rows can reference it through pid. The parent caps the
        // total at 3000, while each child caps a single use at 2000.
        DynamicObject limit = load("cfm_creditlimit", 200);
        typeRow(limit, 0, 12, "t_totalamt", 3000).set("id", 203L);
        typeRow(limit, 203, 13, "t_singleamt", 2000);
        typeRow(limit, 203, 14, "t_singleamt", 2000);
        save(limit);
        audit();
        // The 2000 used on child type 13 rolls up into the parent, the second type row, leaving it
        // 3000 − 2000 = 1000.
        assertTrue(ok(rpc.autoUseCreditLimit(use(1, 2000, ",\"creditTypeId\":13"))));
        DynamicObject parent = load("cfm_creditlimit", 200).getDynamicObjectCollection("entry_type").get(1);
        assertEquals(0, parent.getBigDecimal("t_useamt").compareTo(new BigDecimal(2000)));
        assertEquals(0, parent.getBigDecimal("t_avaramt").compareTo(new BigDecimal(1000)));
        // Type 14 has no use of its own but is bounded by the parent's 1000, so a 2000 use throws
        // instead of returning a failure.
        assertEquals(0, ava(2, 14).compareTo(new BigDecimal(1000)));
        KDBizException e = assertThrows(KDBizException.class,
                () -> rpc.autoUseCreditLimit(use(2, 2000, ",\"creditTypeId\":14")));
        assertTrue(e.getMessage().contains("可用额度不足"));
    }

    /**
     * Appends a type row under the row whose id is pid. The credit type object carries only its
     * id, which is what requests match against creditTypeId.
     */
    private static DynamicObject typeRow(DynamicObject limit, long pid, long typeId, String amtField, int amt) {
        DynamicObject row = limit.getDynamicObjectCollection("entry_type").addNew();
        row.set("pid", pid);
        DynamicObject type = new DynamicObject("creditm_credittype");
        type.set("id", typeId);
        row.getDynamicObjectCollection("t_credittype").addNew().set("fbasedataid", type);
        row.set(amtField, new BigDecimal(amt));
        return row;
    }

    /** 归还、最后一次归还、取消归还、批量归还与批量取消归还 */
    @Test
    void returns() {
        audit();
        rpc.autoUseCreditLimit(use(1, 1000, ",\"creditTypeId\":11"));
        rpc.autoUseCreditLimit(use(2, 500, ",\"creditTypeId\":11"));
        assertAmt(1500, 0, 3500);
        // A return of 300 reduces use 1 from 1000 to 700, so total use goes from 1500 to 1200.
        assertTrue(ok(rpc.returnCreditLimit(ret(1, 91, ",\"returnAmt\":300,\"returnTime\":\"2026-05-01\""))));
        assertAmt(1200, 0, 3800);
        // The last flag frees everything use 1 still holds (700), leaving only use 2's 500.
        assertTrue(ok(rpc.returnCreditLimit(ret(1, 92, ",\"last\":true"))));
        assertAmt(500, 0, 4500);
        // Cancelling return 92 restores its 700, and the batch cancel of 91 then restores the
        // other 300.
        assertTrue(ok(rpc.cancelReturnCreditLimit(ret(1, 92, ""))));
        assertAmt(1200, 0, 3800);
        assertTrue(ok(rpc.batchCancelReturnCreditLimit("[" + ret(1, 91, "") + "]")));
        assertAmt(1500, 0, 3500);
        // Batch calls take a JSON array. Returning 1000 from use 1 and 200 from use 2 leaves 1500
        // − 1200 = 300.
        assertTrue(ok(rpc.batchReturnCreditLimit("[" + ret(1, 93, ",\"returnAmt\":1000") + ","
                + ret(2, 94, ",\"returnAmt\":200") + "]")));
        assertAmt(300, 0, 4700);
    }

    /** 增加额度品种后按品种占用（不传授信类别），删除品种 */
    @Test
    void variety() {
        audit();
        assertTrue(ok(rpc.addCreditVariety("{\"creditTypeId\":11,\"bizBaseId\":902,\"formId\":\"cfm_other\"}")));
        assertEquals(2, load("creditm_credittype", 11).getDynamicObjectCollection("entry_variety").size());
        // No creditTypeId is given, so variety 902 resolves the use to type 11's row.
        assertTrue(ok(rpc.autoUseCreditLimit(use(3, 600, ",\"creditVariety\":\"902\""))));
        DynamicObject typeRow = load("cfm_creditlimit", 200).getDynamicObjectCollection("entry_type").get(0);
        assertEquals(0, typeRow.getBigDecimal("t_useamt").compareTo(new BigDecimal(600)));
        assertTrue(ok(rpc.deleteCreditVariety("{\"creditTypeId\":11,\"bizBaseId\":902,\"formId\":\"cfm_other\"}")));
        DynamicObjectCollection rows = load("creditm_credittype", 11).getDynamicObjectCollection("entry_variety");
        assertEquals(1, rows.size());
        assertEquals(901L, rows.get(0).getLong("v_bizbaseid"));
    }

    /** 错误路径：JSON 无法解析、额度未审核、可用额度不足 */
    @Test
    void failures() {
        // Unparsable JSON, and a batch call given an object instead of an array, both return
        // success false instead of throwing.
        assertFalse(ok(rpc.autoUseCreditLimit("{pkId:")));
        assertFalse(ok(rpc.batchReturnCreditLimit("{\"id\":1}")));
        // Business errors throw: first because the limit is unaudited, then, after audit, because
        // 5001 exceeds the 5000 available.
        KDBizException e = assertThrows(KDBizException.class,
                () -> rpc.autoUseCreditLimit(use(1, 100, ",\"creditTypeId\":11")));
        assertTrue(e.getMessage().contains("未审核"));
        audit();
        e = assertThrows(KDBizException.class, () -> rpc.autoUseCreditLimit(use(1, 5001, ",\"creditTypeId\":11")));
        assertTrue(e.getMessage().contains("不足"));
        // The failed use leaves the limit's amounts untouched.
        assertAmt(0, 0, 5000);
    }
}
