/*
 * Exposes CreditLimitService to integration callers through JSON strings. Each public method names
 * the bean class to parse into and a lambda that calls the matching service method.
 * invokeCreditService parses a single object and invokeBatchCreditService parses a list. Both log
 * the call, turn a parse failure into a failure result bean, and serialize whatever the service
 * returns. A null return becomes a success bean, so void service methods are wrapped in lambdas
 * that return null. Exceptions thrown by the service itself are not caught here and reach the
 * caller.
 */
package kd.tmc.creditm.business.service.creditlimit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.creditm.common.bean.CreditLimitRpcResultBean;
import kd.tmc.creditm.common.bean.CreditVarietyBean;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/**
 * 额度服务的集成调用入口，参数与返回值均为json字符串。
 */
public class CreditLimitRpcServiceImpl {
	
	private static Log logger = LogFactory.getLog(CreditLimitRpcServiceImpl.class);
	/**
	 * A single instance is shared by every call made through this object.
	 */
	private CreditLimitService service = new CreditLimitService();

    /**
     * 获取可用额度
     * @param param json格式的{@link CreditLimitUseBean}
     */
	public String getCreditLimitAvaAmt(String param) {
		return invokeCreditService(param, CreditLimitUseBean.class, bean->service.getCreditLimitAvaAmt(bean));
	}

    /**
     * 校验额度是否充足
     */
	public String checkCreditLimitAmt(String param) {
		return invokeCreditService(param, CreditLimitUseBean.class, bean -> service.checkCreditLimitAmt(bean));
	}

    /**
     * 自动占用额度
     */
	public String autoUseCreditLimit(String param) {
		return invokeCreditService(param, CreditLimitUseBean.class, bean -> service.autoUseCreditLimit(bean));
	}

    /**
     * 确认占用额度
     */
	public String confirmCreditLimit(String param) {
		return invokeCreditService(param, CreditLimitInfo.class, bean -> service.confirmCreditLimit(bean));
	}

    /**
     * 取消占用额度
     */
	public String cancelCreditLimit(String param) {
		return invokeCreditService(param, CreditLimitInfo.class, bean -> service.cancelCreditLimit(bean));
	}

    /**
     * 归还额度
     */
	public String returnCreditLimit(String param) {
		return invokeCreditService(param, ReturnCreditLimitInfo.class, bean -> service.returnCreditLimit(bean));
	}

    /**
     * 批量归还
     */
	public String batchReturnCreditLimit(String param) {
		return invokeBatchCreditService(param, ReturnCreditLimitInfo.class, bean -> service.batchReturnCreditLimit(bean));
	}

    /**
     * 取消归还
     */
	public String cancelReturnCreditLimit(String param) {
		return invokeCreditService(param, ReturnCreditLimitInfo.class, bean -> service.cancelReturnCreditLimit(bean));
	}

    /**
     * 批量取消归还
     */
	public String batchCancelReturnCreditLimit(String param) {
		return invokeBatchCreditService(param, ReturnCreditLimitInfo.class, bean -> service.batchCancelReturnCreditLimit(bean));
	}

    /**
     * 更新额度占用
     */
	public String updateCreditLimitUse(String param) {
		return invokeCreditService(param, CreditLimitUseBean.class, bean -> service.updateCreditLimitUse(bean));
	}

    /**
     * 删除额度占用
     */
	public String deleteCreditLimitUse(String param) {
		// The payload is parsed as a raw Map and passed as is. The lambda returns null, so the
		// caller always receives the generic success bean.
		return invokeCreditService(param, Map.class, map -> {
			service.deleteCreditLimitUse(map);
			return null;
		});
	}


    /**
     * 增加额度品种
     */
	public String addCreditVariety(String addVarietyJson) {
		// Only the credit type id, biz base id and form id from the parsed bean are used. The null
		// return produces the success bean.
		return invokeCreditService(addVarietyJson, CreditVarietyBean.class, bean -> {
			service.addCreditVariety(bean.getCreditTypeId(), bean.getBizBaseId(), bean.getFormId());
			return null;
		});
	}

    /**
     * 删除额度品种
     */
	public String deleteCreditVariety(String deleteVarietyJson) {
		return invokeCreditService(deleteVarietyJson, CreditVarietyBean.class, bean -> {
			service.deleteCreditVariety(bean.getCreditTypeId(), bean.getBizBaseId(), bean.getFormId());
			return null;
		});
	}


    /*
     * 以下私有方法用于将Java bean的调用转化为json字符串的调用。
     */

	private <T> String invokeCreditService(String json, Class<T> clz, InvokeCreditService<T> invokeService) {
		// Logs the raw JSON and the elapsed time around the service call. A JSON that
		// SerializationUtils cannot parse returns a failure bean before the service runs. A
		// non-null result is serialized directly, so each caller gets the service's own result
		// shape rather than CreditLimitRpcResultBean.
		logger.info("creditservice start, params:{}", json);
		long startTime = System.currentTimeMillis();

		T bean;
		try{
			bean = SerializationUtils.fromJsonString(json, clz);
		} catch(Exception e) {
			return SerializationUtils.toJsonString(new CreditLimitRpcResultBean(Boolean.FALSE, ResManager.loadKDString("JSON解析异常，请检查参数。", "CreditLimitRpcServiceImpl_0", "tmc-creditm-business", new Object[0])));
		}
		Object result = invokeService.invoke(bean);
		logger.info("creditservice end, use time:{}ms", System.currentTimeMillis() - startTime);

		if (result != null) {
			return SerializationUtils.toJsonString(result);
		} else {
			return SerializationUtils.toJsonString(new CreditLimitRpcResultBean(Boolean.TRUE, ResManager.loadKDString("操作成功", "CreditLimitRpcServiceImpl_2", "tmc-creditm-business", new Object[0])));
		}
	}

	/**
	 * Same flow as invokeCreditService, but the JSON must be an array that parses into a list of
	 * clz. Any parse failure returns the same failure bean.
	 */
	private <T> String invokeBatchCreditService(String json, Class<T> clz, InvokeBatchCreditService<T> invokeService) {
		logger.info("batch creditservice start, params:{}", json);
		long startTime = System.currentTimeMillis();

		List<T> beans;
		try{
			beans = SerializationUtils.fromJsonStringToList(json, clz);
		} catch(Exception e) {
			return SerializationUtils.toJsonString(new CreditLimitRpcResultBean(Boolean.FALSE, ResManager.loadKDString("JSON解析异常，请检查参数。", "CreditLimitRpcServiceImpl_0", "tmc-creditm-business", new Object[0])));
		}
		Object result = invokeService.invoke(beans);
		logger.info("batch creditservice end, use time:{}ms", System.currentTimeMillis() - startTime);

		if (result != null) {
			return SerializationUtils.toJsonString(result);
		} else {
			return SerializationUtils.toJsonString(new CreditLimitRpcResultBean(Boolean.TRUE, ResManager.loadKDString("操作成功", "CreditLimitRpcServiceImpl_2", "tmc-creditm-business", new Object[0])));
		}
	}

	/**
	 * Lets each public method pass its service call as a lambda. The Object return is serialized,
	 * or replaced by the success bean when null.
	 */
	private interface InvokeCreditService<T> {
		Object invoke(T bean);
	}

	private interface InvokeBatchCreditService<T> {
		Object invoke(List<T> beans);
	}
}
