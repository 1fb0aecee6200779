/*
 * Checks whether a credit limit's total amount fits within what its credit framework has left to
 * allocate. It checks three places: the framework header, the framework org row holding the
 * limit's org, and the type row holding the limit's credit type. Each failing check adds one
 * localized message. The caller gets an empty list when everything fits or when either object is
 * missing.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信框架额度校验帮助类
 */
public class CreditmValidateFrameHelper {

    private static final String PROJECT = "tmc-creditm-common";

    /**
     * 校验授信额度的总额度是否超出授信框架表头、所属组织分录、所属类型分录的待分配额度
     * @param limit 授信额度
     * @param framework 授信框架
     * @return 每项不足一条提示，均足够时为空
     */
    public static List<String> checkLimitFrame(DynamicObject limit, DynamicObject framework) {
        List<String> msgs = new ArrayList<>();
        // A missing limit or framework yields no messages rather than an error.
        if (EmptyUtil.isAnyoneEmpty(limit, framework)) {
            return msgs;
        }
        BigDecimal amt = limit.getBigDecimal("totalamt");
        BigDecimal frameAmt = framework.getBigDecimal("notallocationamt");
        // An equal amount passes. Only a total strictly above the remaining amount fails, for
        // example 5000 against 4999.
        if (frameAmt.compareTo(amt) < 0) {
            msgs.add(String.format(ResManager.loadKDString("授信额度%1$s超出授信框架待分配额度%2$s。",
                    "CreditmValidateFrameHelper_0", PROJECT), amt, frameAmt));
        }
        DynamicObject row = findRow(framework, "entry_org", "o_org", limit.getLong("org"));
        // When no framework row lists the org, the org check is skipped.
        if (row != null && row.getBigDecimal("o_notallocationamt").compareTo(amt) < 0) {
            msgs.add(String.format(ResManager.loadKDString("授信额度%1$s超出授信框架组织[%2$s]的待分配额度%3$s。",
                    "CreditmValidateFrameHelper_1", PROJECT), amt, name(limit, "org"), row.getBigDecimal("o_notallocationamt")));
        }
        row = findRow(framework, "entry_type", "t_credittype", limit.getLong("credittype"));
        if (row != null && row.getBigDecimal("t_notallocationamt").compareTo(amt) < 0) {
            msgs.add(String.format(ResManager.loadKDString("授信额度%1$s超出授信框架授信类别[%2$s]的待分配额度%3$s。",
                    "CreditmValidateFrameHelper_2", PROJECT), amt, name(limit, "credittype"),
                    row.getBigDecimal("t_notallocationamt")));
        }
        return msgs;
    }

    /**
     * 查找多选字段包含指定id的第一行分录
     */
    private static DynamicObject findRow(DynamicObject framework, String entry, String field, long id) {
        for (DynamicObject row : framework.getDynamicObjectCollection(entry)) {
            // If several rows list the same id, the first one is returned.
            if (CreditLimitHelper.getCollIds(row.getDynamicObjectCollection(field)).contains(id)) {
                return row;
            }
        }
        return null;
    }

    private static String name(DynamicObject limit, String field) {
        DynamicObject obj = limit.getDynamicObject(field);
        // Returns an empty name when the field is unset, so the message still formats.
        return obj == null ? "" : obj.getString("name");
    }
}
