/*
 * Guards the manual release of credit-use bills by running each bill through independent checks.
 * Every failing check adds its own message and none stops the later ones, so one bill can collect
 * several errors. The checks cover the amount still to release, lock change type, a linked
 * contract whose creditprop is not fixed, bizbilltype "other", audited status, creditamount not
 * below amountreleased, and a reached expiry date where one is set. A last check rejects the bill if unaudited
 * bills exist under it as root. That check runs one cfm_use_credit query per bill, so the cost
 * grows with the batch size.
 */
package kd.tmc.creditm.business.validate.usecredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 手动释放操作校验器，信用额度使用单-操作校验（手动释放）
 */
public class UseCreditAutoReleaseValidator extends AbstractTmcBizOppValidator {

    /**
     * 操作需要查询的信息
     */
    @Override
    public List<String> getSelector() {
        // Starts from an empty list instead of the parent selector, unlike the audit and save
        // validators. The dotted entry asks for the enddate field of the referenced contractno.
        List<String> selector = new ArrayList<>();
        selector.add("changetype");
        selector.add("bizbilltype");
        selector.add("businesscode");
        selector.add("creditamount");
        selector.add("amountreleased");
        selector.add("contractno");
        selector.add("expiredate");
        selector.add("rootid");
        selector.add(String.join(".", "contractno", "enddate"));
        selector.add(String.join(".", "contractno", "creditprop"));
        selector.add("businessamount");
        selector.add("billstatus");
        return selector;
    }

    /**
     * 操作校验
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity exDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = exDataEntity.getDataEntity();

            String changeType = dataEntity.getString("changetype");
            String businessCode = dataEntity.getString("businesscode");

            // 业务占用金额 - 已释放占用金额 <= 0 时，不能操作释放
            if (dataEntity.getBigDecimal("businessamount").subtract(dataEntity.getBigDecimal("amountreleased")).compareTo(BigDecimal.ZERO) <= 0 ) {
                // Reached when nothing is left to release. Example: businessamount 100 with
                // amountreleased 100 gives 0 and is rejected, while 99.5 released leaves 0.5 and
                // passes.
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditAutoReleaseValidator_6.loadKDString(businessCode));
            }

            // 仅占用变更类型为占用的单据能操作释放
            if (!EmptyUtil.equals(changeType, UseCreditChangeTypeEnum.LOCK.getValue())) {
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditAutoReleaseValidator_0.loadKDString(businessCode));
            }

            // 占用额度类型为固定比例的单据不能触发手动释放
            DynamicObject contractNo = dataEntity.getDynamicObject("contractno");
            // contractno may be empty. The fixed-proportion check only applies when a contract is
            // linked, so bills without one skip it.
            if (EmptyUtil.isNoEmpty(contractNo) && EmptyUtil.equals(contractNo.getString("creditprop"), CreditPropEnum.FIX.getValue())) {
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditAutoReleaseValidator_1.loadKDString(businessCode));
            }

            // 除其他单据的单据不允许使用手动释放
            if (!EmptyUtil.equals(dataEntity.getString("bizbilltype"), "other")) {
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditAutoReleaseValidator_2.loadKDString(businessCode));
            }

            // 仅已审核的数据能触发手动释放操作
            if (!EmptyUtil.equals(dataEntity.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditAutoReleaseValidator_3.loadKDString(businessCode));
            }

            // 需使用额度 < 已释放额度时，不允许进行释放
            if (dataEntity.getBigDecimal("creditamount").compareTo(dataEntity.getBigDecimal("amountreleased")) < 0) {
                // Example: creditamount 80 with amountreleased 90 is rejected. Equal values pass.
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditAutoReleaseValidator_4.loadKDString(businessCode));
            }

            // 到期日须达到当前日期,才能操作释放；没有到期日的单据不做此项校验
            if(dataEntity.getDate("expiredate") != null && dataEntity.getDate("expiredate").compareTo(DateUtils.getCurrentDate()) > 0) {
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditAutoReleaseValidator_7.loadKDString(businessCode));
            }

            // 同一占用单下存在未审核的释放单时，不能操作释放
            DynamicObjectCollection useCredits = QueryServiceHelper.query("cfm_use_credit", "billno"
                    , new QFilter[]{new QFilter("rootid", "=", dataEntity.getString("id")).and("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
            // The query finds cfm_use_credit bills whose rootid equals this bill's id and whose
            // status is anything but audited.
            if (EmptyUtil.isNoEmpty(useCredits)) {
                // All matching bill numbers are joined with "、" into one message, for example
                // "A、B".
                String billNos = useCredits.stream().map(o -> o.getString("billno")).collect(Collectors.joining("、"));
                addErrorMessage(exDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_10.loadKDString(billNos));

            }

        }
    }
}
