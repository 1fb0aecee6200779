/*
 * Recalculates the not-allocated amounts of credit framework documents through
 * CreditFrameworkRerunHelper, then saves them all. The first non-empty message from the helper
 * throws a business exception before the save, so nothing is persisted unless every document
 * recalculates cleanly. Unlike the submit service, this one does not check isframework or the
 * entity type.
 */
package kd.tmc.creditm.business.opservice.framework;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信框架额度重新计算
 */
public class CreditmFrameWorkRerunService extends AbstractTmcBizOppService {
	
	@Override
	public List<String> getSelector() {
		List<String> sel = super.getSelector();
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
			// 重新计算待分配额度
			String res = CreditFrameworkRerunHelper.rerunNotallocationAmount(dataEntity);
			if (EmptyUtil.isNoEmpty(res)) {
				throw new KDBizException(res);
			}
		}
		// Runs once for the whole array and is reached only when every helper call returned an
		// empty message.
		SaveServiceHelper.save(dataEntities);
	}
	
}
