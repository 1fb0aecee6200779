/*
 * Audits credit use documents and settles each one with the credit limit service. For each
 * document, a release first adds its amount to the parent use document and returns that credit. A
 * lock on a configured business type may auto-occupy credit and yields a CreditLimitInfo to
 * confirm. Then the credit framework and the linked business bill are written back. Confirmations
 * run only after every document has gone through these steps.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 占用额度审核服务
 */
public class UseCreditAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> sel = super.getSelector();
		sel.add("creditamount");		// 占用额度
		sel.add("creditrate");			// 授信比例
		sel.add("discreditamount");		// 减少额度
		sel.add("releaseamount");		// 释放额度
		sel.add("rootid");				// 父占用id
		sel.add("bindid");				// 关联单据id
		sel.add("bizdate");
		sel.add("currency");
		sel.add("changetype");
		sel.add("bizbilltype");
		sel.add("businesscode");
		sel.add("contractno");		// 占用额度单
		sel.add("org");
		sel.add("finorginfo");
		sel.add("businessamount");		// 业务额度
		sel.add("credittype");
		sel.add("creditproduct");		// 单据额度品种
		sel.add("expiredate");
		sel.add("startdate");
		sel.add("bizbillid");
		sel.add("banktype");
		return sel;
	}

	@Override
	public void process(DynamicObject[] entitys) throws KDException {
		// Collects the lock infos so that confirmations happen after all write-backs. A failure
		// part way through therefore leaves nothing confirmed.
		List<CreditLimitInfo> infos = new ArrayList<>(entitys.length);
		for (DynamicObject entity : entitys) {
			// 释放额度更新父释放金额字段，其中本次释放金额=当前占用释放金额+本次释放金额
			BigDecimal currentRelease = entity.getBigDecimal("releaseamount");
			String changeType = entity.getString("changetype");
			DynamicObject useCredit = null;
			//释放额度
			if (Objects.equals(changeType,UseCreditChangeTypeEnum.RELEASE.getValue())) {
				// Must run before releaseCreditLimit. It returns the parent with amountreleased
				// already including this release, which the last-release check depends on.
				useCredit = updateReleaseAmount(currentRelease, entity.getString("rootid"));
			}
			// 释放额度先于占用额度
			releaseCreditLimit(entity, useCredit);
			// 占用额度
			CreditLimitInfo info = creditLimit(entity);
			if (EmptyUtil.isNoEmpty(info)) {
				infos.add(info);
			}
			// 回写授信额度单，子单占用总额
			updateCreditFrameWork(entity);
			// 回写业务单占用额度
			updateBizBillCredit(entity);
		}
		// Each info is confirmed through its own CreditLimitService instance.
		for (CreditLimitInfo info : infos) {
			new CreditLimitService().confirmCreditLimit(info);
		}
	}
	
	/**
	 * 回写授信额度单，子单占用总额
	 * @param data 使用中的额度单据
	 */
	private void updateCreditFrameWork(DynamicObject data) {
		// Only use documents bound to a cfm_creditlimit bill write back to the framework.
		String bizType = data.getString("bizbilltype");
		if (!"cfm_creditlimit".equals(bizType)) {
			return;
		}
		// 资金额度单
		String bindId = data.getString("bindid");
		// 总额度
		DynamicObject frameWork = data.getDynamicObject("contractno");
		// Reads the org and credit type from the bound fund limit bill by parsing bindid as a
		// long. These, together with the framework id from contractno and the creditamount, are
		// handed to CreditFrameworkHelper.
		DynamicObject creditLimit = QueryServiceHelper.queryOne(
				"cfm_creditlimit",
				"id,org,credittype",
				new QFilter[]{new QFilter("id", "=", Long.parseLong(bindId))}
		);
		// 授信额度框架回写
		CreditFrameworkHelper.creditWriteBackFrame(frameWork.getLong("id"),
													creditLimit.getLong("org"),
													creditLimit.getLong("credittype"),
													data.getBigDecimal("creditamount"));
	}
	
	/**
	 * 回写业务单占用额度
	 * @param data
	 */
	private void updateBizBillCredit(DynamicObject data) {
		String bizType = data.getString("bizbilltype");
		// Bills of type other have no business document to update, nor do bills whose type has no
		// enabled use config. Otherwise the use config supplies the entity and property to write.
		if ("other".equals(bizType)) {
			return;
		}
		DynamicObject useConfig = UseCreditHelper.getUseConfig(bizType);
		if (EmptyUtil.isEmpty(useConfig)) {
			return;
		}
		String creditProp = "creditlimit";
		if (EmptyUtil.isNoEmpty(useConfig)) {
			creditProp = useConfig.getString("creditprop");
		}
		long bizBillId = data.getLong("bindid");
		QFilter filter = new QFilter("id", "=", bizBillId);
		String creditEntry = useConfig.getString("creditentry");
		// When the config names an entry and the use document has a bizentryid, the query is
		// narrowed to that entry row.
		if (EmptyUtil.isNoEmpty(creditEntry) && EmptyUtil.isNoEmpty(data.getLong("bizentryid"))) {
			filter.and(creditEntry, "=", data.getLong("bizentryid"));
		}
		String entityNumber = useConfig.getDynamicObject("biztype").getString("number");
		String selFields = creditProp + ",modifytime,modifier";
		// Payable bills and letters of credit also get creditamount loaded. It is written only on
		// the header path, not when the credit property lives in an entry.
		boolean isUpdateCreditAmt = ("cdm_payablebill".equals(entityNumber) || "lc_lettercredit".equals(entityNumber));
		if (isUpdateCreditAmt) {
			// 银行承兑汇票、信用证：业务单上同时更新额度占用金额
			selFields = selFields + ",creditamount";
		}
		DynamicObject bizBill = TmcDataServiceHelper.loadSingle(entityNumber, selFields, new QFilter[]{filter});
		if (EmptyUtil.isEmpty(bizBill)) {
			return;
		}
		if (EmptyUtil.isNoEmpty(creditEntry)) {
			DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection(creditEntry);
			// Picks the entry row whose id equals bizentryid. If no row matches, no field is set,
			// but the bill is still stamped and updated.
			DynamicObject entry = entrys.stream().filter(o -> data.getLong("bizentryid") == o.getLong("id")).findFirst().orElse(null);
			if (entry != null) {
				// Strips the entry name and dots from the configured property so it can be set on
				// the row, for example loanentry.creditlimit with entry loanentry becomes
				// creditlimit.
				creditProp = creditProp.replace(creditEntry, "").replace(".", "");
				entry.set(creditProp, data.get("contractno"));
			}
		} else {
			bizBill.set(creditProp, data.get("contractno"));
			if (isUpdateCreditAmt) {
				bizBill.set("creditamount", data.getBigDecimal("creditamount"));
			}
		}
		// Stamps the modify time and current user, then updates the bill in place.
		bizBill.set("modifytime", DateUtils.getCurrentTime());
		bizBill.set("modifier", RequestContext.get().getCurrUserId());
		SaveServiceHelper.update(bizBill);
	}
	
	
	/**
	 * 调用额度占用接口
	 * @param data 要审核的某条额度占用数据
	 */
	private CreditLimitInfo creditLimit(DynamicObject data) {
		String changeType = data.getString("changetype");
		// Only lock changes on bill types other than other and cfm_creditlimit produce a
		// confirmation. A missing use config returns null, so nothing is confirmed.
		if (!"other".equals(data.getString("bizbilltype")) && !"cfm_creditlimit".equals(data.getString("bizbilltype"))) {
			if (UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType)) {
				DynamicObject useConfig = UseCreditHelper.getUseConfig(data.getString("bizbilltype"));
				if (EmptyUtil.isEmpty(useConfig)) {
					return null;
				}
				// 业务单尚无额度占用时自动占用额度
				CreditLimitService creditLimitService = new CreditLimitService();
				DynamicObject contractNo = data.getDynamicObject("contractno");
				String bindId = data.getString("bindid");
				String entityName = useConfig.getDynamicObject("biztype").getString("number");
				boolean isPre = useConfig.getBoolean("ispre");
				if (EmptyUtil.isNoEmpty(contractNo) && EmptyUtil.isNoEmpty(bindId)) {
					long bizEntryId = data.getLong("bizentryid");
					// Passes the bizentryid, or the bindid when the entry id is empty, with the
					// saved status. Credit is auto-occupied only when the helper reports false,
					// that is, when the business bill has no existing credit use.
					boolean isCreditUseBill = CreditlimitHelper.isExistBillCredituse(contractNo.getLong("id"), Long.parseLong(bindId),
							EmptyUtil.isNoEmpty(bizEntryId) ? bizEntryId : Long.parseLong(bindId), BillStatusEnum.SAVE.getValue());
					if (!isCreditUseBill) {
						CreditLimitUseBean useBean = new CreditLimitUseBean();
						useBean.setPkId(Long.parseLong(bindId));
						useBean.setEntityName(entityName);
						useBean.setSourceBillEntryId(data.getLong("bizentryid"));
						useBean.setOrgId(data.getDynamicObject("org").getLong("id"));
						useBean.setFinOrgId(data.getDynamicObject("finorginfo").getLong("id"));//资金组织
						useBean.setCurrencyId(data.getDynamicObject("currency").getLong("id"));
						if (EmptyUtil.isNoEmpty(data.getDynamicObject("credittype"))) {
							useBean.setCreditTypeId(data.getDynamicObject("credittype").getLong("id"));
						}
						useBean.setCreditVariety(data.getString("creditproduct"));
						useBean.setCreditFinType(data.getString("banktype"));
						BigDecimal amount = data.getBigDecimal("creditamount");
						BigDecimal useAmount = data.getBigDecimal("businessamount");
						useBean.setBizAmt(useAmount); //设为业务额度
						// The ratio is creditamount times Constants.ONE_HUNDRED divided by
						// businessamount, kept to six decimals and rounded down. A zero
						// businessamount makes divide throw ArithmeticException.
						useBean.setCreditRatio(amount.multiply(Constants.ONE_HUNDRED).divide(useAmount,6, RoundingMode.DOWN)); //设为授信比例
						useBean.setMaxAmt(useAmount); //设为业务额度
						useBean.setStartDate(data.getDate("startdate"));
						useBean.setEndDate(data.getDate("expiredate"));
						useBean.setCreditLimitNo(contractNo.getString("number"));
						useBean.setPreOccupy(isPre);
						creditLimitService.autoUseCreditLimit(useBean);
					}
				}
				// The info is built whether or not auto occupation ran, so an existing occupation
				// is also confirmed after the loop in process.
				CreditLimitInfo bean = new CreditLimitInfo();
				bean.setId(data.getLong("bindid"));
				bean.setBillEntryId(data.getLong("bizentryid"));
				bean.setBillno(data.getString("businesscode"));
				bean.setCreatetime(data.getDate("bizdate"));
				bean.setPreOccupy(isPre);
				bean.setEntityName(entityName);
				return bean;
			}
		}
		return null;
	}

	/**
	 * 调用额度释放接口
	 * @param data 要审核的某条额度占用数据
	 */
	private void releaseCreditLimit(DynamicObject data, DynamicObject useCredit) {
		String changeType = data.getString("changetype");
		if (Objects.equals(changeType,UseCreditChangeTypeEnum.RELEASE.getValue())) {
			CreditLimitService creditLimitService = new CreditLimitService();
			ReturnCreditLimitInfo bean = new ReturnCreditLimitInfo();
			bean.setId(data.getLong("bindid"));
			bean.setEntityName("cfm_use_credit");
			bean.setReturnAmt(data.getBigDecimal("releaseamount"));
			bean.setReturnBillId((Long) data.getPkValue());
			bean.setReturnTime(data.getDate("bizdate"));
			if (useCredit != null) {
				// Marks this as the last release when the parent's released total, which already
				// includes this release, equals its businessamount. For example, business 1000,
				// 600 released before and 400 now gives 1000, so the release is last.
				bean.setLast(useCredit.getBigDecimal("amountreleased").compareTo(useCredit.getBigDecimal("businessamount")) == 0);
			}
			bean.setPreEntityName(data.getDynamicObjectType().getName());
			creditLimitService.returnCreditLimit(bean);
		}
	}
	
	/**
	 * 更新额度占用单本次释放额度
	 * @param currentRelease 本次释放额度
	 * @param rootId 父额度占用单id
	 * @return
	 */
	private DynamicObject updateReleaseAmount(BigDecimal currentRelease, String rootId) {
		// rootid must parse as a long. Both released fields grow by the same amount, and the
		// parent is saved immediately, before the credit is returned.
		DynamicObject useCredit = UseCreditHelper.loadSingleUseCreditById(Long.valueOf(rootId));
		useCredit.set("amountreleased", useCredit.getBigDecimal("amountreleased").add(currentRelease));
		useCredit.set("curcyamountreleased", useCredit.getBigDecimal("curcyamountreleased").add(currentRelease));
		SaveServiceHelper.update(useCredit);
		return useCredit;
	}
}
