/*
 * A deprecated base operation service whose loaders fetch credit use documents by id, unique code
 * or group id, all by delegating to UseCreditHelper. Its process method does nothing.
 */
package kd.tmc.creditm.business.service.usecredit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 额度占用单加载方法的基础服务
 */
@Deprecated
public class BaseUseCreditService extends AbstractTmcBizOppService {
	
	public DynamicObject loadSingleUseCreditById(Long useCreditId) {
		return UseCreditHelper.loadSingleUseCreditById(useCreditId);
	}
	
	/**
	 * Calls the same helper method as loadSingleUseCreditById, so both methods return the same
	 * result.
	 */
	public DynamicObject loadUseCreditById(Long useCreditId) {
		return UseCreditHelper.loadSingleUseCreditById(useCreditId);
	}

	/**
	 * 通过标识码加载唯一的额度占用单据
	 * @param uniqueCode
	 * @return
	 */
	@SdkDeprecated
	public DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
		return UseCreditHelper.loadSingleUseCreditByUniqueCode(uniqueCode);
	}

	/**
	 * 通过编号加载唯一的额度占用单据
	 * @param uniqueCode
	 * @return
	 */
	public DynamicObject loadUseCreditByUniqueCode(String uniqueCode) {
		// Uses a different helper method from loadSingleUseCreditByUniqueCode, so the two methods
		// are not interchangeable.
		return UseCreditHelper.loadUseCreditByUniqueCode(uniqueCode);
	}
	
	/**
	 * 通过groupId从 额度占用单id索引单据
	 * @param groupId
	 * @return
	 */
	@SdkDeprecated
	public DynamicObject[] loadUseCreditsByGroupId(String groupId) {
		return UseCreditHelper.loadUseCreditsByGroupId(groupId);
	}
	
	/**
	 * 返回额度占用单查询字段
	 * @return
	 */
	private String getSelectProperties() {
		return UseCreditHelper.getSelectProperties();
	}

	/**
	 * Left empty, so running this class as an operation service changes no data.
	 */
	@Override
	public void process(DynamicObject[] dynamicObjects) throws KDException {
	}
}
