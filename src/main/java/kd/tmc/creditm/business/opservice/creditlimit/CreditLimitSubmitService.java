/*
 * Submit operation for credit limits. For each limit it forces the control strategy and creating
 * org, recomputes amounts and copies the number into the name. It also completes merged-limit
 * submission, records guarantee links when submitted from the edit form, and derives the surety
 * flag. Afterwards, limits created by merging are passed in one call to the credituseamtupdate
 * operation. getSelector lists the fields these steps read and write so they are loaded.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.helper.CreditLimitBusinessHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度提交操作服务
 */
public class CreditLimitSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Every field read or set in process, and the entry amount fields, must be listed here to
        // be loaded for the operation.
        List<String> selector = super.getSelector();
        selector.add("totalamt");
        selector.add("preuseamt");
        selector.add("entry_org");
        selector.add("o_avaramt");
        selector.add("o_totalamt");
        selector.add("o_singleamt");
        selector.add("o_preamt");
        selector.add("o_useamt");
        selector.add("entry_type");
        selector.add("t_avaramt");
        selector.add("t_totalamt");
        selector.add("t_singleamt");
        selector.add("t_useamt");
        selector.add("t_preamt");
        selector.add("entry_mult");
        selector.add("m_avaramt");
        selector.add("m_totalamt");
        selector.add("m_useamt");
        selector.add("m_preamt");
        selector.add("name");
        selector.add("ismergenew");
        selector.add("entry_surety");
        selector.add("issurety");
        selector.add("ctrlstrategy");
        selector.add("createorg");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // Every submitted limit gets strategy "5" whatever it held before, and createorg is
            // overwritten with org.
            dataEntity.set("ctrlstrategy", "5");
            dataEntity.set("createorg", dataEntity.getDynamicObject("org"));
            // 重新计算额度
            CreditLimitBusinessHelper.updateAmount(dataEntity);
            // After submit, name always mirrors number.
            dataEntity.set("name", dataEntity.get("number"));
            //当单据由合并单过来的
            boolean isMergeNew = dataEntity.getBoolean("ismergenew");
            if (isMergeNew) {
                CreditLimitHelper.mergedCreditSubmit(dataEntity);
            }
            boolean fromEdit = this.getOperationVariable().containsKey("op_from_edit_form");
            // saveGuaranteeUse receives the whole batch, not just the current limit, and is called
            // once for each limit in it.
            if (fromEdit) {
                //保存保证额度上下游关系
                CreditLimitHelper.saveGuaranteeUse(dataEntities);
            }
            // issurety is recomputed on every submit, so any earlier value is replaced.
            setIsSurety(dataEntity);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // 合并新建的额度更新已用额度
        Long[] mergeLimitIds = Arrays.stream(dataEntities)
                .filter(o -> o.getBoolean("ismergenew"))
                .map(o -> o.getLong("id")).toArray(Long[]::new);
        // Only limits flagged ismergenew are refreshed, all in a single operation call; when there
        // are none, nothing runs.
        if (EmptyUtil.isNoEmpty(mergeLimitIds)) {
            TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit",
                    mergeLimitIds, OperateOption.create());
        }
    }

    private static void setIsSurety(DynamicObject dataEntity) {
        // True when entry_surety has any row, false when it is empty.
        if (EmptyUtil.isNoEmpty(dataEntity.getDynamicObjectCollection("entry_surety"))) {
            dataEntity.set("issurety", true);
        } else {
            dataEntity.set("issurety", false);
        }
    }
}
