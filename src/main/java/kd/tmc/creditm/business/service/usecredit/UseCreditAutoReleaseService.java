/*
 * Turns each selected credit-usage record into a new release record that frees the amount it still
 * holds, then saves the releases and may push them through submit and audit. getSelector names the
 * fields that process reads or copies. process builds every release first, saves them in one batch
 * on cfm_use_credit, and passes only the successfully saved ids to each later step. The
 * "billstatus" operation variable decides how far the releases go: save only, save and submit, or
 * save, submit and audit.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 占用释放
 */
public class UseCreditAutoReleaseService extends AbstractTmcBizOppService{


    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("bindid");
        sel.add("rootid");
        sel.add("org");
        sel.add("banktype");
        sel.add("credittype");
        sel.add("changetype");
        sel.add("releaseamount");
        sel.add("creditproduct");
        sel.add("bizbilltype");
        sel.add("businesscode");
        sel.add("startdate");
        sel.add("expiredate");
        sel.add("currency");
        sel.add("businessamount");
        sel.add("remark");
        sel.add("description");
        sel.add("uniquecode");
        sel.add("contractno");
        sel.add("registrant");
        sel.add("createtime");
        sel.add("creator");
        sel.add("creditcurrency");
        sel.add("finorginfo");
        sel.add("bizdate");
        return sel;
    }

    @Override
    public void process(DynamicObject[] entities) throws KDException {
        // Only "submit" or "audit" trigger later steps; any other value, null included, leaves the
        // releases saved only.
        String billStatus = operationVariable.get("billstatus");
        List<DynamicObject> releases = new ArrayList<>(entities.length);
        for (DynamicObject useEntity : entities){
            // The clone copies the usage record, and only the fields set below differ; rootid
            // links the release back to the source's primary key.
            DynamicObject releaseEntity = TmcDataServiceHelper.clone(useEntity);
            releaseEntity.set("rootid",useEntity.getPkValue());
            releaseEntity.set("billno",null);
            releaseEntity.set("changetype", UseCreditChangeTypeEnum.RELEASE.getValue());
            // Releases what is still outstanding: a business amount of 1000 with 300 already
            // released gives 700.
            releaseEntity.set("releaseamount",useEntity.getBigDecimal("businessamount").subtract(useEntity.getBigDecimal("amountreleased")));
            releaseEntity.set("uniquecode", UUID.randomUUID().toString());
            DynamicObject creditLimit = useEntity.getDynamicObject("contractno");
            // The contract number is not copied as is but replaced by the credit limit that
            // CreditLimitHelper resolves from the source's reference.
            DynamicObject realCreditLimit = CreditLimitHelper.getRealCreditLimit(creditLimit);
            releaseEntity.set("contractno", realCreditLimit);
            // Every release starts in saved status with the current user, time and date, whatever
            // the source held.
            releaseEntity.set("billstatus", BillStatusEnum.SAVE.getValue());
            releaseEntity.set("createtime", DateUtils.getCurrentTime());
            releaseEntity.set("creator", RequestContext.get().getCurrUserId());
            releaseEntity.set("bizdate", DateUtils.getCurrentDate());
            releases.add(releaseEntity);
        }

        // Records that fail to save are absent from getSuccessPkIds and are never submitted.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "cfm_use_credit",
                releases.toArray(new DynamicObject[0]), OperateOption.create());
        if ("submit".equals(billStatus) || "audit".equals(billStatus)) {
            OperateOption operateOption = OperateOption.create();
            if ("audit".equals(billStatus)) {
                // WF is set only on the audit path, and the same option serves both the submit and
                // the audit call.
                operateOption.setVariableValue("WF", "TRUE");
            }
            OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "cfm_use_credit"
                    , operationResult.getSuccessPkIds().toArray(), operateOption);
            // Audit runs only when the whole submit result reports success, and only on the ids
            // that submitted.
            if ("audit".equals(billStatus) && submitResult.isSuccess()) {
                TmcOperateServiceHelper.execOperate("audit", "cfm_use_credit"
                        , submitResult.getSuccessPkIds().toArray(), operateOption);
            }
        }
    }
}
