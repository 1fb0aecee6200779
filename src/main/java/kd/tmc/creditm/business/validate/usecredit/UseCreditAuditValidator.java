/*
 * Checks credit-use bills when they are audited. It rejects lock bills whose business bill fails
 * the enabled use configuration or the amount check, and release bills that release more than is
 * left. validate first collects every bill's rootid and fetches one amount per root through
 * UseCreditHelper.getCreditAmtMap. It then walks the bills in array order, running
 * checkLockBizBill first and then the release check against that shared map. Each accepted release
 * reduces the map, so release bills under the same root in one batch are checked against a running
 * remainder, and array order decides which of them fails.
 */
package kd.tmc.creditm.business.validate.usecredit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.business.helper.UseCreditLimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 信用额度使用单审核校验器
 */
public class UseCreditAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Builds on the parent selector: bindid, bizentryid and org feed the legality check, while
        // rootid and releaseamount feed the release check.
        List<String> selector = super.getSelector();
        selector.add("bindid");
        selector.add("rootid");
        selector.add("org");
        selector.add("changetype");
        selector.add("bizbilltype");
        selector.add("businesscode");
        selector.add("uniquecode");
        selector.add("releaseamount");
        selector.add("bizentryid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Distinct rootids from the whole batch are collected so the available amounts come from a
        // single call rather than one call per bill.
        Set<Long> rootIds = Arrays.stream(extendedDataEntities).map(o -> o.getDataEntity().getLong("rootid")).collect(Collectors.toSet());
        Map<Long, BigDecimal> creditAmtMap = UseCreditHelper.getCreditAmtMap(rootIds);
        for (ExtendedDataEntity exDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = exDataEntity.getDataEntity();

            String changeType = dataEntity.getString("changetype");

            // 校验占用类单据是否合法
            checkLockBizBill(exDataEntity);

            // 校验释放单是否合法（校验要释放的金额是否大于可释放的金额）
            if (UseCreditChangeTypeEnum.RELEASE.getValue().equals(changeType)) {
                // 释放单对应的占用单
                long rootId = dataEntity.getLong("rootid");
                // Example: 100 remains under a root, and a first release of 60 passes and leaves
                // 40. A second release of 50 under the same root then fails because 40 < 50. A
                // failed release leaves the map unchanged.
                if (creditAmtMap.get(rootId).compareTo(dataEntity.getBigDecimal("releaseamount")) < 0) {
                    addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_6.loadKDString(dataEntity.getString("businesscode"),creditAmtMap.get(rootId),dataEntity.getBigDecimal("releaseamount")));
                } else {
                    // 扣减已校验的释放金额并更新map，用于同一占用单下多张释放单的累计校验
                   creditAmtMap.put(rootId, creditAmtMap.get(rootId).subtract(dataEntity.getBigDecimal("releaseamount")));
                }
            }
        }
    }

    /**
     * 审核校验：校验占用类单据是否合法
     *
     * @param exDataEntity
     */
    private void checkLockBizBill(ExtendedDataEntity exDataEntity) {
        DynamicObject dataEntity = exDataEntity.getDataEntity();
        // Only lock bills with a business code and a bizbilltype other than "other" go on. The
        // enabled config is loaded from cache by bizbilltype and shared by both the legality and
        // amount checks.
        String changeType = dataEntity.getString("changetype");
        String businessCode = dataEntity.getString("businesscode");

        // 以下校验仅适用于非其他单据的占用数据
        if (!UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType) || EmptyUtil.isEmpty(businessCode) || "other".equals(dataEntity.getString("bizbilltype"))) return;

        // 查询已启用的使用配置
        DynamicObject config = TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig",new QFilter[]{new QFilter("biztypenum", "=", dataEntity.getString("bizbilltype"))
                ,new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});

        // 根据配置项校验业务单是否合法
        boolean isLegal = UseCreditHelper.checkBillIsLegal(dataEntity.getDynamicObject("org"), config,
                dataEntity.getLong("bindid"), dataEntity.getLong("bizentryid"));

        if (!isLegal) {
            DynamicObject finOrg = dataEntity.getDynamicObject("finorginfo");
            // Without a bizentryid the message is bill-level and names only the business code.
            // With an entry id it also names the finorginfo name, using an empty string when that
            // reference is null.
            addErrorMessage(exDataEntity, EmptyUtil.isEmpty(dataEntity.getLong("bizentryid")) ?
                    CreditmBusResourceEnum.UseCreditSaveValidator_4.loadKDString(businessCode) : CreditmBusResourceEnum.UseCreditSaveValidator_11.loadKDString(businessCode, finOrg == null ? "" : finOrg.getString("name")));
            // Returning here means the amount check only runs on bills that passed the legality
            // check, so an illegal bill gets one message, not two.
            return;
        }

        // 校验单据金额
        String checkMsg = UseCreditLimitHelper.checkCreditAmount(dataEntity, config);

        // A non-empty message from checkCreditAmount is added to the bill's errors exactly as
        // returned.
        if (EmptyUtil.isNoEmpty(checkMsg)) {
            addErrorMessage(exDataEntity, checkMsg);
        }
    }
}
