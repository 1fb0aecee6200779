/*
 * Runs the submit checks for credit use records (lock and release rows) and adds error messages to
 * rows that fail instead of throwing. validate preloads shared data for the whole batch, then
 * walks each row once: duplicate bind and entry keys first, then checkRelease, checkLock (which
 * calls checkSlEntry), date rules and checkCreditlimitFrame. Two pieces of state cross rows:
 * creditAmtMap, a balance per root that accepted releases reduce, and businessCodes, the lock
 * business codes already seen in this batch. Because of this, row order affects which row gets the
 * error.
 */
package kd.tmc.creditm.business.validate.usecredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.helper.UseCreditLimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.CreditmValidateFrameHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 占用释放函数--提交校验器
 */
public class UseCreditSubmitValidator  extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("startdate");
        selector.add("expiredate");
        selector.add("bizdate");
        selector.add("contractno");
        selector.add("businessamount");
        selector.add("creditamount");
        selector.add("creditrate");
        selector.add("discreditamount");
        selector.add("releaseamount");
        selector.add("rootid");
        selector.add("bindid");
        selector.add("org");
        selector.add("amountreleased");
        selector.add("lockamount");
        selector.add("changetype");
        selector.add("bizbilltype");
        selector.add("businesscode");
        selector.add("uniquecode");
        selector.add("finorginfo");
        selector.add("credittype");
        selector.add("creditproduct");
        selector.add("currency");
        selector.add("creditamount");
        selector.add("registrant");
        selector.add("banktype");
        selector.add("billno");
        selector.add("bizentryid");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException{

        // One lookup for all root ids gives the amount still available per root, which
        // checkRelease then uses as a running balance.
        Set<Long> rootIds = Arrays.stream(extendedDataEntities).map(entity -> entity.getDataEntity().getLong("rootid")).collect(Collectors.toSet());
        Map<Long,BigDecimal> creditAmtMap  = UseCreditHelper.getCreditAmtMap(rootIds);
        // Shared by checkLock and checkSlEntry across all rows, so a business code counts as seen
        // from the first lock row that carries it.
        List<String> businessCodes = new ArrayList<>();
        // Maps the bindid plus bizentryid key to the bill number of the first row that used it.
        Map<String,String> bindIdAndEntryIds = new HashMap<>();
        // Uses the same conditions as checkCreditlimitFrame (lock, cfm_creditlimit, non-empty
        // bindid and contractno), so only the limits and frameworks that the check will read are
        // bulk-loaded here.
        List<DynamicObject> limitLocks = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity())
                .filter(entity-> UseCreditChangeTypeEnum.LOCK.getValue().equals(entity.getString("changetype")))
                .filter(entity -> "cfm_creditlimit".equals(entity.getString("bizbilltype")))
                .filter(entity-> EmptyUtil.isNoEmpty(entity.getString("bindid")))
                .filter(entity-> EmptyUtil.isNoEmpty(entity.getDynamicObject("contractno")))
                .collect(Collectors.toList());
        Object[] limitIds = limitLocks.stream().map(entity -> Long.parseLong(entity.getString("bindid"))).toArray();
        Map<Object, DynamicObject> limitMaps = new HashMap<>();
        // Both maps stay empty when no row qualifies, and loadFromCache is skipped.
        if(limitIds.length>0){
            limitMaps = TmcDataServiceHelper.loadFromCache(limitIds,"cfm_creditlimit");
        }
       Object[] frameWorkIds = limitLocks.stream().map(entity -> entity.getDynamicObject("contractno").getLong("id")).toArray();
        Map<Object, DynamicObject> frameMaps = new HashMap<>();
       if(frameWorkIds.length>0){
           frameMaps = TmcDataServiceHelper.loadFromCache(frameWorkIds,"creditm_limit_framework");
       }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String businessCode = dataEntity.getString("businesscode");
            String billNo = dataEntity.getString("billno");
            // Rows without a bill number are named by their business code in duplicate messages.
            if(EmptyUtil.isEmpty(billNo)){
                billNo = businessCode;
            }
            // The key is a plain string join with no separator. For example, bindid "100" and
            // bizentryid "5" give "1005". The first row with a key is kept, and each later row
            // with the same key gets an error that cites the first row's bill number.
            String key = dataEntity.getString("bindid") + dataEntity.getString("bizentryid");
            if(bindIdAndEntryIds.containsKey(key)){
                // Message 9 is used when this row had no billno, so billNo holds its business
                // code; message 8 is used otherwise.
                if(EmptyUtil.isEmpty(dataEntity.getString("billno"))){
                    addErrorMessage(extendedDataEntity,  CreditmBusResourceEnum.UseCreditSubmitValidator_9.loadKDString(billNo,bindIdAndEntryIds.get(key)));
                }else{
                    addErrorMessage(extendedDataEntity,  CreditmBusResourceEnum.UseCreditSubmitValidator_8.loadKDString(billNo,bindIdAndEntryIds.get(key)));
                }
                // A duplicate row skips every other check, so it never reduces the shared balance
                // or adds to businessCodes.
                continue;
            }else{
                bindIdAndEntryIds.put(key,billNo);
            }
            checkRelease(extendedDataEntity,creditAmtMap);
            checkLock(extendedDataEntity,businessCodes);
            Date startDate = dataEntity.getDate("startdate");
            Date expireDate = dataEntity.getDate("expiredate");
            // Rows of type "other" must have an expiry date. The start-after-expiry rule below
            // applies only when both dates are present.
            if("other".equals(dataEntity.getString("bizbilltype")) && expireDate == null){
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_3.loadKDString());
                        }
            if(startDate != null && expireDate != null && startDate.compareTo(expireDate) > 0){
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_2.loadKDString());
            }
            checkCreditlimitFrame(extendedDataEntity,limitMaps,frameMaps);

        }
    }

    /**
     * 校验占用：业务编码重复、绑定单据、单据合法性及额度
     * @param extendedDataEntity
     * @param businessCodes
     */
    private void checkLock(ExtendedDataEntity extendedDataEntity,List<String> businessCodes) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String changeType = dataEntity.getString("changetype");
        String businessCode = dataEntity.getString("businesscode");
        // Only lock rows that carry a business code are checked. Release rows and lock rows
        // without a code return here.
        if(!UseCreditChangeTypeEnum.isLock(changeType) || EmptyUtil.isEmpty(businessCode)){
            return;
        }
        // Runs before this row's code is added to businessCodes, so checkSlEntry queries only for
        // the first row with a given code.
        checkSlEntry(extendedDataEntity,businessCodes);
        // For "other" rows, a code repeated within the batch is rejected. Rows of other types
        // always add their code, even when it repeats.
        if("other".equals(dataEntity.getString("bizbilltype"))&&businessCodes.contains(businessCode)){
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_5.loadKDString(businessCode));
            return;
        }else{
            businessCodes.add(businessCode);
        }
        // For "other" rows, also rejects a code that already exists in stored data, passing
        // uniquecode along with the code.
        if("other".equals(dataEntity.getString("bizbilltype"))&&
                UseCreditHelper.checkCodeExist(businessCode,dataEntity.getString("uniquecode"))){
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_1.loadKDString(businessCode));
            return;
        }
        // A non-empty result is the bill number of a record that conflicts with this bind and
        // entry id, and it is quoted in the error.
        String checkBillno = UseCreditLimitHelper.checkBindAndEntryID(dataEntity);
        if(EmptyUtil.isNoEmpty(checkBillno)){
            addErrorMessage(extendedDataEntity,CreditmBusResourceEnum.UseCreditSubmitValidator_7.loadKDString(businessCode,checkBillno));
            return;
        }

        // "other" rows have no use configuration, so their checks end here.
        if("other".equals(dataEntity.getString("bizbilltype"))){
            return;
        }
        // Finds the enabled use configuration whose business type number equals this row's
        // bizbilltype.
        DynamicObject config = TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig", new QFilter[]{
                new QFilter("biztypenum", "=", dataEntity.getString("bizbilltype")),
                new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
        });
        boolean isLegal = UseCreditHelper.checkBillIsLegal(dataEntity.getDynamicObject("org"), config, dataEntity.getLong("bindid"),dataEntity.getLong("bizentryid"));
        if(!isLegal){
            DynamicObject finOrg = dataEntity.getDynamicObject("finorginfo");
            // An empty (zero) bizentryid selects the header-level message. Otherwise the
            // entry-level message is used, naming the financial organization or an empty string
            // when it is missing.
            addErrorMessage(extendedDataEntity,EmptyUtil.isEmpty(dataEntity.getLong("bizentryid"))?
                    CreditmBusResourceEnum.UseCreditSaveValidator_4.loadKDString(businessCode) :
                    CreditmBusResourceEnum.UseCreditSaveValidator_11.loadKDString(businessCode,finOrg!=null?finOrg.getString("name"):""));
            return;
        }
        DynamicObject bizType = config.getDynamicObject("biztype");
        // For loan and investment contracts, blocks the lock when a loan bill under this contract
        // already has a non-zero credit limit, either on the header or on any bank syndicate
        // entry. That loan bill's number is reported.
        if(EmptyUtil.isNoEmpty(bizType) && ("cfm_loancontractbill".equals(bizType.getPkValue())
                ||"cim_invest_contract".equals(bizType.getPkValue()))){
            QFilter limitFilter= QFilter.isNotNull("creditlimit").and("creditlimit","!=",0);
            QFilter enFilter= QFilter.isNotNull("banksyndicate_entry.e_bankcreditlimit").and("banksyndicate_entry.e_bankcreditlimit","!=",0);
            DynamicObject loanBill= QueryServiceHelper.queryOne("cfm_loanbill","billno", new QFilter[]{new QFilter("loancontractbill","=",dataEntity.getLong("bindid")).and(limitFilter.or(enFilter))});
            if(EmptyUtil.isNoEmpty(loanBill)){
                addErrorMessage(extendedDataEntity,CreditmBusResourceEnum.UseCreditSubmitValidator_12.loadKDString(businessCode,loanBill.getString("billno")));
                return;
            }
        }
        // The last check: the helper returns a message when the credit amount does not pass under
        // this configuration, and null or empty when it does.
        String checkMsg = UseCreditLimitHelper.checkCreditAmount(dataEntity,config);
        if(EmptyUtil.isNoEmpty(checkMsg)){
            addErrorMessage(extendedDataEntity,checkMsg);
            return;
        }
    }

    /**
     * 检查sl单据是否提交
     * @param extendedDataEntity
     * @param businessCodes
     */
    private void checkSlEntry(ExtendedDataEntity extendedDataEntity,List<String> businessCodes) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Applies only to the "cfm_loanbill_b_l#sl" type, and only to the first row in the batch
        // with this business code.
        if("cfm_loanbill_b_l#sl".equals(dataEntity.getString("bizbilltype"))&&
                !businessCodes.contains(dataEntity.getString("businesscode"))){
            long loanBillId = dataEntity.getLong("bindid");
            DynamicObject loanBill = QueryServiceHelper.queryOne("cfm_loanbill","billno,loancontractbill", new QFilter[]{
                    new QFilter("id","=",loanBillId)
            });
            // When no loan bill matches bindid, nothing can be checked, so no error is added.
            if(EmptyUtil.isEmpty(loanBill)){
                return;
            }
            // Loads the credit use records bound to the loan bill's contract and counts those in
            // audited status.
            DynamicObjectCollection creditUses = CreditLimitHelper.queryCreditUses(loanBill.getLong("loancontractbill"),"cfm_loancontractbill",null,"sourcebillno,billstatus");
            long creditUseCount = creditUses.stream().filter(creditUse -> {
                return BillStatusEnum.isAudit(creditUse.getString("billstatus"));
            }).count();
            if(creditUseCount>0){
                // The message names the loan bill and the source bill number of the first audited
                // record.
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_10.loadKDString(loanBill.getString("billno"),
                        creditUses.stream().filter(creditUse -> BillStatusEnum.isAudit(creditUse.getString("billstatus"))).findFirst().get().getString("sourcebillno")));
            }
            return;
        }
    }

    /**
     * 校验释放是否存在占用未提交的数据
     * @param extendedDataEntity
     * @param creditAmtMap
     */
    private void checkRelease(ExtendedDataEntity extendedDataEntity,Map<Long,BigDecimal> creditAmtMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String changeType = dataEntity.getString("changetype");
        if(!UseCreditChangeTypeEnum.isRelease(changeType)){
            return;
        }
        BigDecimal releaseAmt = dataEntity.getBigDecimal("releaseamount");
        // Zero and negative release amounts are both rejected, and the remaining release checks
        // are skipped.
        if(BigDecimal.ZERO.compareTo(releaseAmt) >= 0){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("释放额度必须大于0。","UseCreditSubmitValidator_0","tmc-creditm-business"));
            return;
        }
        // Any bill numbers returned for the same root, excluding this row's own id, produce an
        // error, but checking still goes on to the balance test.
        String useCreditBillNos = UseCreditLimitHelper.getNotAuditRelease(dataEntity.getString("rootid"),dataEntity.getLong("id"));
        if(EmptyUtil.isNoEmpty(useCreditBillNos)){
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_10.loadKDString(useCreditBillNos));
        }
        long rootId = dataEntity.getLong("rootid");
        // Running balance per root. For example, with 100 available, a release of 60 passes and
        // leaves 40. A second release of 50 on the same root then fails with 40 and 50 in the
        // message, and the balance stays at 40.
        if(creditAmtMap.get(rootId).compareTo(dataEntity.getBigDecimal("releaseamount")) < 0){
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_6.loadKDString(dataEntity.getString("businesscode"),creditAmtMap.get(rootId),dataEntity.getBigDecimal("releaseamount")));
        }else{
            creditAmtMap.put(rootId,creditAmtMap.get(rootId).subtract(dataEntity.getBigDecimal("releaseamount")));
        }
    }


    /**
     * 校验 授信主体框架 是否足足够
     * @param extendedDataEntity
     */
    private void checkCreditlimitFrame(ExtendedDataEntity extendedDataEntity,Map<Object, DynamicObject> limitMaps,Map<Object, DynamicObject> frameMaps) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String changeType = dataEntity.getString("changetype");
        // Same conditions as the preload filter in validate, so both map lookups below only touch
        // entries that were loaded.
        if(!UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType)){
            return;
        }
        if( !"cfm_creditlimit".equals(dataEntity.getString("bizbilltype"))){
            return;
        }
        if(EmptyUtil.isEmpty(dataEntity.getString("bindid")) || EmptyUtil.isEmpty(dataEntity.getDynamicObject("contractno"))){
            return;
        }
        String bindId = dataEntity.getString("bindid");
        DynamicObject creditLimit = dataEntity.getDynamicObject("contractno");
        // The limit is found by bindid parsed to Long, and the framework by the contract's primary
        // key. Each message returned by the helper becomes a separate error prefixed with this
        // row's business code.
        List<String> checkMsgs =CreditmValidateFrameHelper.checkLimitFrame(limitMaps.get(Long.parseLong(bindId)),frameMaps.get(creditLimit.getPkValue()));
        for (String checkMsg : checkMsgs) {
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditAuditLimitValidator_0.loadKDString(dataEntity.getString("businesscode"))+checkMsg);
        }
    }
}
