/*
 * Checks the not-allocated amounts that the framework's save, submit and rerun operations compute
 * on the header, org, type and combination rows. The save helper stores data directly; op runs the
 * named operation, and the results are reloaded afterwards. Submit of a merged framework and rerun
 * both subtract the linked credit limits. Either one stops without saving when a result falls
 * below zero.
 */
package kd.tmc.creditm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.creditm.CreditmTestBase;

class FrameworkJobsTest extends CreditmTestBase {

    private static final String FW = "creditm_limit_framework";

    /** 框架保存：默认待分配额度（组织、类型行总额为空取单次额度，组合行取总额），非框架不处理 */
    @Test
    void saveSetsDefaults() {
        // An org row with no total falls back to its single amount of 500, and the new combination
        // row takes its own total of 300.
        DynamicObject fw = load(FW, 100);
        DynamicObject org = fw.getDynamicObjectCollection("entry_org").get(0);
        org.set("o_totalamt", null);
        org.set("o_singleamt", new BigDecimal("500"));
        DynamicObject mult = fw.getDynamicObjectCollection("entry_mult").addNew();
        mult.set("m_totalamt", new BigDecimal("300"));
        save(fw);
        assertTrue(op("save", FW, 100).isSuccess());
        fw = load(FW, 100);
        amt(10000, fw, "notallocationamt");
        amt(500, fw.getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt");
        amt(8000, fw.getDynamicObjectCollection("entry_type").get(0), "t_notallocationamt");
        amt(300, fw.getDynamicObjectCollection("entry_mult").get(0), "m_notallocationamt");
        // With isframework turned off, submit leaves the figure at 10000 even though totalamt is
        // now 1.
        fw.set("isframework", false);
        fw.set("totalamt", new BigDecimal("1"));
        save(fw);
        assertTrue(op("submit", FW, 100).isSuccess());
        amt(10000, load(FW, 100), "notallocationamt");
    }

    /** 合并框架提交：按原框架关联的授信额度重算，小于0时中止操作 */
    @Test
    void mergedSubmitReruns() {
        // A merged framework subtracts the limits linked to source framework 100. This gives 6000
        // − 5000 = 1000 on the header and 5500 − 5000 = 500 on the org 2 row.
        DynamicObject merged = new DynamicObject(FW);
        merged.set("billstatus", "A");
        merged.set("isframework", true);
        merged.set("ismergenew", true);
        merged.set("totalamt", new BigDecimal("6000"));
        merged.getDynamicObjectCollection("sourcebillids").addNew().set("fbasedataid", load(FW, 100));
        DynamicObject row = merged.getDynamicObjectCollection("entry_org").addNew();
        row.getDynamicObjectCollection("o_org").addNew().set("fbasedataid", load("bos_org", 2));
        row.set("o_totalamt", new BigDecimal("5500"));
        save(merged);
        long id = merged.getLong("id");
        assertTrue(op("submit", FW, id).isSuccess());
        amt(1000, load(FW, id), "notallocationamt");
        amt(500, load(FW, id).getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt");
        // At 7000 the header becomes 6000 − 7000, which is below zero. Submit fails and keeps
        // status B and the 1000 from the first submit.
        setLimitTotal(7000);
        OperationResult res = op("submit", FW, id);
        assertFalse(res.isSuccess());
        assertTrue(res.getErrorMessages().get(0).contains("小于0"));
        assertEquals("B", load(FW, id).getString("billstatus"));
        amt(1000, load(FW, id), "notallocationamt");
    }

    /** 重新计算：总额减去关联授信额度（组织、类型行按匹配扣减），小于0时不保存 */
    @Test
    void rerun() {
        // Clearing id before saving stores a second limit, CL-002 for 1000 in org 1, which rerun
        // also subtracts.
        DynamicObject other = load("cfm_creditlimit", 200);
        other.set("id", null);
        other.set("number", "CL-002");
        other.set("org", load("bos_org", 1));
        other.set("totalamt", new BigDecimal("1000"));
        save(other);
        assertTrue(op("rerun", FW, 100).isSuccess());
        DynamicObject fw = load(FW, 100);
        amt(4000, fw, "notallocationamt");
        amt(3000, fw.getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt");
        amt(2000, fw.getDynamicObjectCollection("entry_type").get(0), "t_notallocationamt");
        // At 12000 the header result goes below zero, so rerun fails and the stored 4000 stays.
        setLimitTotal(12000);
        OperationResult res = op("rerun", FW, 100);
        assertFalse(res.isSuccess());
        assertTrue(res.getErrorMessages().get(0).contains("小于0"));
        amt(4000, load(FW, 100), "notallocationamt");
    }

    private static void setLimitTotal(long total) {
        DynamicObject limit = load("cfm_creditlimit", 200);
        limit.set("totalamt", new BigDecimal(total));
        save(limit);
    }

    /**
     * The comparison ignores scale and reports the field name on failure.
     */
    private static void amt(long expected, DynamicObject obj, String field) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(obj.getBigDecimal(field)), field);
    }
}
