/*
 * Validates credit-use bills on save, walking the batch in order. Two lists are kept across the
 * loop: businessCodes, holding the codes of lock bills already seen, and bindIds, holding the
 * bindids of "other" lock bills. Each bill is therefore compared with earlier ones in the same
 * batch. The per-bill order is: duplicate business code within the batch for "other" bills, stored
 * code uniqueness for "other" lock bills, then start date after expiry. Each of these ends the
 * bill's checks with continue. Next, checkLockValidate runs for lock bills, and release bills are
 * checked for unaudited releases under the same rootid.
 */
package kd.tmc.creditm.business.validate.usecredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.helper.UseCreditLimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 信用额度使用单保存参数校验
 */
public class UseCreditSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // 校验器需要查出来的字段
        List<String> sel = super.getSelector();
        sel.add("businesscode");
        sel.add("changetype");
        sel.add("uniquecode");
        sel.add("startdate");
        sel.add("expiredate");
        sel.add("releaseamount");
        sel.add("amountreleased");
        sel.add("businessamount");
        sel.add("creditamount");
        sel.add("bindid");
        sel.add("registrant");
        sel.add("rootid");
        sel.add("bizbilltype");
        sel.add("contractno");
        sel.add("billno");
        sel.add("bizentryid");
        return sel;
    }


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        //业务申请编码
        List<String> businessCodes = new ArrayList<>();
        // Holds bindids as strings. It is filled only by checkLockValidate, and only for "other"
        // lock bills.
        List<String> bindIds = new ArrayList<>();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            //业务申请编码
            String businessCode = dataEntity.getString("businesscode");
            String changeType = dataEntity.getString("changetype");
            String bizType = dataEntity.getString("bizbilltype");
            // businessCodes holds the code of every earlier lock bill, whatever its type, and this
            // check does not require the current bill to be a lock. Example: two "other" lock
            // bills with code C. The first passes and records C, and the second fails here and
            // skips its remaining checks.
            if ("other".equals(bizType) && businessCodes.contains(businessCode)) {
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_0.loadKDString(businessCode));
                continue;
            }

            //其他单据-占用类业务申请编码唯一
            if (EmptyUtil.isNoEmpty(businessCode) && UseCreditChangeTypeEnum.isLock(changeType)) {
                // The code is recorded before the stored-uniqueness check, so it stays in the list
                // even when that check fails.
                businessCodes.add(dataEntity.getString("businesscode"));
                if ("other".equals(dataEntity.getString("bizbilltype"))
                        && UseCreditHelper.checkCodeExist(businessCode, dataEntity.getString("uniquecode"))) {
                    // 占用类业务申请编码唯一
                    addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_1.loadKDString(businessCode));
                    continue;
                }
            }

            /*开始日期不能晚于到期日*/
            //开始日期
            Date startDate = dataEntity.getDate("startdate");
            //到期日
            Date expireDate = dataEntity.getDate("expiredate");
            // Skipped when either date is null. Equal start and expiry dates pass.
            if (startDate != null && expireDate != null && startDate.compareTo(expireDate) > 0) {
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_2.loadKDString());
                continue;
            }

            // 占用类单据校验
            checkLockValidate(extendedDataEntity, bindIds);

            if (UseCreditChangeTypeEnum.isRelease(changeType)) {
                // 释放类单据：校验同一占用单下是否存在未审核的释放单
               String useCreditBillNos = UseCreditLimitHelper.getNotAuditRelease(dataEntity.getString("rootid"), dataEntity.getLong("id"));
               // A non-empty result from getNotAuditRelease is put into the message as it stands.
               if (EmptyUtil.isNoEmpty(useCreditBillNos)) {
                   addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_10.loadKDString(useCreditBillNos));
               }
            }
        }
    }

    /**
     * 占用类单据校验：
     * 1、绑定id与分录id是否已被其他单据使用
     * 2、其他单据：同一批次中绑定id重复、同一绑定id下已存在其他使用单
     * 3、其他单据且关联合同编号时，业务占用金额、使用额度必填
     */
    private void checkLockValidate(ExtendedDataEntity extendedDataEntity, List<String> bindIds) {
        // None of these checks returns after adding an error, so one bill can collect several
        // messages. checkBindAndEntryID runs for every lock bill, "other" or not.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String changeType = dataEntity.getString("changetype");
        String businessCode = dataEntity.getString("businesscode");

        // 仅校验占用类单据
        if (!UseCreditChangeTypeEnum.isLock(changeType)) return;

        // 校验同一绑定id不能重复使用
        String checkBillno = UseCreditLimitHelper.checkBindAndEntryID(dataEntity);
        if (EmptyUtil.isNoEmpty(checkBillno)) {
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_7.loadKDString(businessCode, checkBillno));
        }

        String bizType = dataEntity.getString("bizbilltype");
        // Every check below applies only to bills of type "other".
        if (!"other".equals(bizType)) return;

        // 同一批次中绑定id重复
        if (bindIds.contains(dataEntity.getString("bindid"))) {
            // Matches only bindids recorded by earlier bills in this batch, because the current
            // bindid is added further down.
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_8.loadKDString());
        }
        // 同一绑定id下不能存在其他使用单
        boolean isBind = QueryServiceHelper.exists("cfm_use_credit"
                , new QFilter[]{new QFilter("bindid", "=", dataEntity.getString("bindid")).and("id", "!=", dataEntity.getLong("id"))});
        // The query excludes this bill's own id, so resaving an existing bill does not clash with
        // itself.
        if (isBind) {
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_9.loadKDString(dataEntity.getString("bindid")));
        }
        // The bindid is recorded even when the checks above failed, so later bills in the batch
        // are compared against it.
        bindIds.add(dataEntity.getString("bindid"));

        // 未关联合同编号时不校验金额
        if(EmptyUtil.isEmpty(dataEntity.getDynamicObject("contractno"))) return;

        // Both amounts are checked separately, so a bill that lacks both gets two messages.
        BigDecimal bizAmt = dataEntity.getBigDecimal("businessamount");
        if (EmptyUtil.isEmpty(bizAmt)) {
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_6.loadKDString());
        }
        BigDecimal bizUseAmt = dataEntity.getBigDecimal("creditamount");
        if (EmptyUtil.isEmpty(bizUseAmt)) {
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_7.loadKDString());
        }
    }
}
