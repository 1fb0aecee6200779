/*
 * Reads usage configurations and credit-occupation bills. A configuration is looked up by business
 * type. It names the business bill's entity, amount field, org field and an optional credit entry,
 * and getBizBill, getBillCreditAmount and checkBillIsLegal all read a bill through it. The other
 * methods query occupation bills by id, unique code, bill number or group, check business-code
 * reuse, and compute how much of each bill can still be released.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 额度占用单（cfm_use_credit）及额度使用配置（creditm_useconfig）帮助类
 */
public class UseCreditHelper {

    private static final String USE_CREDIT = "cfm_use_credit";

    /**
     * 按业务单据类型获取已启用的额度使用配置
     *
     * @return 配置，不存在时返回null
     */
    public static DynamicObject getUseConfig(String bizType) {
        // Both filters must hold, so a matching configuration that is not enabled gives null.
        return TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig", new QFilter[]{
                new QFilter("biztypenum", "=", bizType),
                new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
    }

    /**
     * 按配置的业务单据类型加载业务单据
     *
     * @return 业务单据，不存在时返回null
     */
    public static DynamicObject getBizBill(DynamicObject config, Long bizId) {
        // The entity name is the number of the configured business type. A configuration without
        // biztype fails here with a null dereference.
        String entity = config.getDynamicObject("biztype").getString("number");
        return BusinessDataServiceHelper.loadSingle(bizId, entity);
    }

    /**
     * 获取业务单据可占用的额度：取配置的金额字段，配置了授信分录时取该资金组织（配置的 finorgprop 字段）的分录行的金额字段
     *
     * @param finOrgId 配置了授信分录时为资金组织id
     * @param isFix 是否固定额度（不影响取数字段）
     * @return 业务单据或分录行不存在时返回0
     */
    public static BigDecimal getBillCreditAmount(DynamicObject config, DynamicObject bizBill, Long finOrgId, boolean isFix) {
        if (EmptyUtil.isEmpty(bizBill)) {
            return BigDecimal.ZERO;
        }
        String amountProp = config.getString("amountprop");
        String creditEntry = config.getString("creditentry");
        if (EmptyUtil.isEmpty(creditEntry)) {
            // Without a credit entry, the amount is read from the bill header using the full
            // configured field name.
            return bizBill.getBigDecimal(amountProp);
        }
        // The row is found by matching the configured finorgprop field against finOrgId. A null
        // finOrgId finds no row, so the result is zero.
        DynamicObject row = getEntryRow(creditEntry, bizBill, config.getString("finorgprop"), finOrgId);
        // 分录行上的字段去掉分录前缀，如 entry.amount -> amount
        return row == null ? BigDecimal.ZERO : row.getBigDecimal(amountProp.substring(amountProp.lastIndexOf('.') + 1));
    }

    /**
     * 校验业务单据是否合法：单据存在、组织一致，指定分录时分录行存在
     */
    public static boolean checkBillIsLegal(DynamicObject org, DynamicObject config, long bindId, long bizEntryId) {
        if (EmptyUtil.isEmpty(config)) {
            return false;
        }
        DynamicObject bizBill = getBizBill(config, bindId);
        if (EmptyUtil.isEmpty(bizBill)) {
            return false;
        }
        String orgProp = config.getString("orgprop");
        if (EmptyUtil.isEmpty(orgProp)) {
            // The org field defaults to org when the configuration leaves it unset.
            orgProp = "org";
        }
        // The check compares ids, so a missing org and a different org are both rejected.
        if (org == null || bizBill.getLong(orgProp) != org.getLong("id")) {
            return false;
        }
        String creditEntry = config.getString("creditentry");
        // The entry check runs only when both an entry id and a credit entry are given. Otherwise
        // a matching header org is enough.
        if (EmptyUtil.isNoEmpty(bizEntryId) && EmptyUtil.isNoEmpty(creditEntry)) {
            return getEntryRow(creditEntry, bizBill, "id", bizEntryId) != null;
        }
        return true;
    }

    /**
     * 校验业务申请编码是否已被其他占用单使用
     */
    public static boolean checkCodeExist(String businessCode, String uniqueCode) {
        // Returns true when another LOCK-type bill uses the same business code. The bill holding
        // the given unique code is excluded, so resubmitting that bill does not clash with itself.
        return QueryServiceHelper.exists(USE_CREDIT, new QFilter[]{
                new QFilter("businesscode", "=", businessCode)
                        .and("changetype", "=", UseCreditChangeTypeEnum.LOCK.getValue())
                        .and("uniquecode", "!=", uniqueCode)});
    }

    /**
     * 获取占用单剩余可释放额度：业务额度 - 已释放额度
     *
     * @return 占用单id -> 剩余额度
     */
    public static Map<Long, BigDecimal> getCreditAmtMap(Set<Long> rootIds) {
        Map<Long, BigDecimal> amtMap = new HashMap<>(rootIds.size());
        for (DynamicObject root : QueryServiceHelper.query(USE_CREDIT, "id,businessamount,amountreleased",
                new QFilter[]{new QFilter("id", "in", rootIds)})) {
            // For example, a business amount of 1000 with 300 released gives 700. Ids not found
            // are absent from the map.
            amtMap.put(root.getLong("id"), root.getBigDecimal("businessamount").subtract(root.getBigDecimal("amountreleased")));
        }
        return amtMap;
    }

    /**
     * 返回额度占用单查询字段
     */
    public static String getSelectProperties() {
        // The partial loads below share this field list. Fields outside it are not loaded on those
        // objects.
        return "id,billno,billstatus,changetype,bizbilltype,bindid,bizentryid,rootid,groupid,businesscode,"
                + "uniquecode,businessamount,creditamount,creditrate,releaseamount,amountreleased,"
                + "curcyamountreleased,contractno,org,finorginfo,currency,credittype,creditproduct,banktype,"
                + "startdate,expiredate,bizdate";
    }

    /**
     * 按id加载额度占用单（完整对象，可修改保存）
     */
    public static DynamicObject loadSingleUseCreditById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, USE_CREDIT);
    }

    /**
     * 通过标识码加载唯一的额度占用单
     */
    public static DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
        return TmcDataServiceHelper.loadSingle(USE_CREDIT, getSelectProperties(),
                new QFilter[]{new QFilter("uniquecode", "=", uniqueCode)});
    }

    /**
     * 通过编号加载额度占用单
     */
    public static DynamicObject loadUseCreditByUniqueCode(String code) {
        // Matches on billno, not uniquecode.
        return TmcDataServiceHelper.loadSingle(USE_CREDIT, getSelectProperties(),
                new QFilter[]{new QFilter("billno", "=", code)});
    }

    /**
     * 通过groupId加载额度占用单
     */
    public static DynamicObject[] loadUseCreditsByGroupId(String groupId) {
        return BusinessDataServiceHelper.load(USE_CREDIT, getSelectProperties(),
                new QFilter[]{new QFilter("groupid", "=", groupId)});
    }

    /**
     * 取授信分录中字段 keyProp 等于 key 的行，无此行时返回null
     */
    private static DynamicObject getEntryRow(String creditEntry, DynamicObject bizBill, String keyProp, Long key) {
        // A null key returns null before the entry is read.
        if (key == null) {
            return null;
        }
        return bizBill.getDynamicObjectCollection(creditEntry).stream()
                .filter(o -> o.getLong(keyProp) == key).findFirst().orElse(null);
    }
}
