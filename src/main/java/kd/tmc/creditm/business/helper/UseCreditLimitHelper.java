/*
 * Validation helpers for use-credit bills (cfm_use_credit). One finds another unaudited bill bound
 * to the same business bill or entry, and one lists unaudited bills that share a root id. The
 * third compares the bill's business amount with the amount the configured business bill allows.
 * Each returns an empty string when there is nothing to report, so callers test for emptiness.
 */
package kd.tmc.creditm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UseCreditLimitHelper {

    /**
     * 校验同一业务单据（及分录）下是否存在其他未审核的使用授信单据
     *
     * @return 存在则返回单据编号
     */
    public static String checkBindAndEntryID(DynamicObject dataEntity) {
        // Bills whose business type is "other" are never checked and always get an empty string.
        if ("other".equals(dataEntity.getString("bizbilltype"))) {
            return "";
        }
        String bindId = dataEntity.getString("bindid");
        long bizEntryId = dataEntity.getLong("bizentryid");
        // Any other bill with the same bindid that is not audited matches. The entry condition is
        // added only for a non-empty bizentryid; without it, bills on any entry of the business
        // bill count.
        QFilter filter = new QFilter("id", "!=", dataEntity.getLong("id"))
                .and("bindid", "=", bindId)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        if (EmptyUtil.isNoEmpty(bizEntryId)) {
            filter.and("bizentryid", "=", bizEntryId);
        }
        DynamicObject useCreditBill = QueryServiceHelper.queryOne("cfm_use_credit", "billno",
                new QFilter[]{filter});
        // Only one match is fetched, so with several conflicts just one number is reported.
        return useCreditBill != null ? useCreditBill.getString("billno") : "";
    }

    /**
     * 获取同一个额度占用单下未审核通过的使用授信单据
     *
     * @return 占用单据编号
     */
    public static String getNotAuditRelease(String rootId, long id) {
        // The bill is excluded by its own id, so it never reports itself.
        DynamicObjectCollection useCredits = QueryServiceHelper.query("cfm_use_credit", "billno",
                new QFilter[]{ new QFilter("rootid", "=" , rootId)
                        .and("id", "!=", id)
                        .and("billstatus" , "!=" , BillStatusEnum.AUDIT.getValue())});
        // Numbers are joined with "、", giving e.g. "A、B"; with no matches the result is an empty
        // string.
        return useCredits.stream().map(o -> o.getString("billno")).collect(Collectors.joining("、"));
    }


    /**
     * 校验占用金额与业务单据的可占用金额是否一致
     *
     * @return 不一致时返回提示信息
     */
    public static String checkCreditAmount(DynamicObject dataEntity, DynamicObject config) {
        String billType = dataEntity.getString("bizbilltype");
        if ("other".equals(billType)) {
            return "";
        }
        // Without a config the business bill cannot be looked up, so the check passes.
        if (EmptyUtil.isEmpty(config)) {
            return "";
        }
        // bindid must hold a numeric id; Long.parseLong throws on anything else.
        Long bizId = Long.parseLong(dataEntity.getString("bindid"));
        DynamicObject bizBill = UseCreditHelper.getBizBill(config, bizId);
        // 授信机构
        DynamicObject finorg = dataEntity.getDynamicObject("finorginfo");
        // 占用合同
        DynamicObject newContractNo = dataEntity.getDynamicObject("contractno");
        // 获取是否循环类型
        boolean isCircle = EmptyUtil.isEmpty(newContractNo) || CreditPropEnum.isCircle(newContractNo.getString("creditprop"));
        // 是否配置了授信分录
        String creditEntry = config.getString("creditentry");
        // A bill without a contract counts as revolving, and the negated flag is what
        // getBillCreditAmount receives.
        Long finorgId = null == finorg ? null : finorg.getLong("id");
        // When the config names a credit entry, the financing org id is used as the entry key
        // instead of bizentryid; a missing finorginfo then passes null.
        Long entryId = EmptyUtil.isNoEmpty(creditEntry) ? finorgId : dataEntity.getLong("bizentryid");
        BigDecimal bizBillAmount = UseCreditHelper.getBillCreditAmount(config, bizBill, entryId, !isCircle);
        BigDecimal businessAmount = dataEntity.getBigDecimal("businessamount");
        // compareTo ignores scale, so 100 and 100.00 match; any other difference produces the
        // message.
        if (businessAmount.compareTo(bizBillAmount) != 0) {
            // The amount shown is rounded half-up to the contract currency's precision, or to 6
            // places without a contract, e.g. 12.3456789 becomes 12.345679.
            int amtPrecision = EmptyUtil.isEmpty(newContractNo) ? 6 :
                    CreditLimitHelper.getAmtPrecision(newContractNo.getDynamicObject("currency"));
            return CreditmBusResourceEnum.UseCreditSubmitValidator_11.loadKDString(dataEntity.getString("businesscode"),
                    EmptyUtil.isNoEmpty(finorg) ? finorg.getString("name") : "", bizBillAmount.setScale(amtPrecision, RoundingMode.HALF_UP));
        }
        return "";
    }

}
