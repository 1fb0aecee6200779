/*
 * Fills in the not-yet-allocated amounts of credit framework limit documents when they are saved
 * or submitted. Only documents flagged isframework whose entity type is creditm_limit_framework
 * are handled. Merged documents are recalculated by CreditFrameworkRerunHelper, and a non-empty
 * message from it aborts the operation. All other documents get defaults copied from their totals,
 * at header level and in the org, type and org-plus-type entries. getSelector must list every
 * header and entry field that process reads or writes, or those fields are not loaded.
 */
package kd.tmc.creditm.business.opservice.framework;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信框架额度保存、提交服务端操作
 */
public class CreditLimitFrameworkSubmitService extends AbstractTmcBizOppService {
	
	@Override
	public List<String> getSelector() {
		List<String> sel = super.getSelector();
		sel.add("isframework");
		sel.add("ismergenew");
		sel.add("orgsharetype");
		sel.add("sourcebillids");
		sel.add("totalamt");
		sel.add("notallocationamt");
		// 按组织
		sel.add("entry_org");
		sel.add("o_org");
		sel.add("o_totalamt");
		sel.add("o_singleamt");
		sel.add("o_notallocationamt");
		// 按额度
		sel.add("entry_type");
		sel.add("t_credittype");
		sel.add("t_singleamt");
		sel.add("t_totalamt");
		sel.add("t_notallocationamt");
		// 按组织 ，额度类型
		sel.add("entry_mult");
		sel.add("m_org");
		sel.add("m_credittype");
		sel.add("m_totalamt");
		sel.add("m_notallocationamt");
		return sel;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject dataEntity : dataEntities) {
			boolean isFrameWork = dataEntity.getBoolean("isframework");
			// Skips non-framework documents and other entity types that share this operation,
			// leaving their amounts untouched.
			if (!isFrameWork || !"creditm_limit_framework".equals(dataEntity.getDynamicObjectType().getName())) {
				continue;
			}
			// 如果没有关联重新计算待分配额度的原单
			if (dataEntity.getBoolean("ismergenew")) {
				String res = CreditFrameworkRerunHelper.rerunNotallocationAmount(dataEntity);
				if (EmptyUtil.isNoEmpty(res)) {
					// Throwing stops the loop, so documents after this one are not processed
					// either.
					throw new KDBizException(res);
				}
			} else {
				// 未关联的单 默认待分配额度 = 总授信额度
				dataEntity.set("notallocationamt", dataEntity.getBigDecimal("totalamt"));
				// 按组织 默认待分配额度 = 预计使用额度 || 单次授信额度
				setDefaultAllocationAmt(dataEntity, "entry_org", "o_totalamt", "o_singleamt", "o_notallocationamt");
				// 按类型
				setDefaultAllocationAmt(dataEntity, "entry_type", "t_totalamt", "t_singleamt", "t_notallocationamt");
				// 按组织 ，额度类型
				setDefaultAllocationAmt(dataEntity, "entry_mult", "m_totalamt", "m_singleamt", "m_notallocationamt");
			}
		}
	}
	
	/**
	 * Copies each entry row's total into its not-allocated field. For org and type rows an empty
	 * total falls back to the single amount: total empty and single 500 gives 500. Rows of
	 * entry_mult always take the total, even when it is empty, so singleField is not read for
	 * them.
	 */
	private void setDefaultAllocationAmt(DynamicObject dataEntity, String entry, String totalField, String singleField,
			String allocationField) {
		DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
		for (DynamicObject row : rows) {
			BigDecimal totalAmt = row.getBigDecimal(totalField);
			if ("entry_mult".equals(entry)) {
				row.set(allocationField, totalAmt);
			} else {
				// 默认待分配额度 = 预计使用额度 || 单次授信额度
				row.set(allocationField, EmptyUtil.isEmpty(totalAmt) ? row.getBigDecimal(singleField) : totalAmt);
			}
		}
	}
	
}
