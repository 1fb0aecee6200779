/*
 * Service methods that business bills call to check, occupy, update, confirm, cancel, return and
 * delete credit-limit usage, and to add or remove varieties on a credit type. Each usage is a
 * creditm_credituse record linked to a limit, a source bill and optionally a source entry. Every
 * usage write goes through saveUses or deleteUses, which then call updateLimits to recompute and
 * save each affected limit. The available amount is the minimum over the header and every matching
 * row, and the needed amount is business amount × ratio / 100 rounded to the currency precision.
 */
package kd.tmc.creditm.business.service.creditlimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.opservice.creditlimit.CreditLimitTypeAmtService;
import kd.tmc.creditm.common.bean.CreditLimitRpcResultBean;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitBusinessHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度服务：业务单据占用、确认、归还、删除额度（额度占用记录 creditm_credituse），维护额度品种
 */
public class CreditLimitService {

    private static final String LIMIT = "cfm_creditlimit";
    private static final String USE = "creditm_credituse";
    private static final String TYPE = "creditm_credittype";
    private static final String PROJECT = "tmc-creditm-business";
    /**
     * loadLimit loads only these fields, so any field read from a limit found by number must be
     * listed here.
     */
    private static final String LIMIT_FIELDS = "id,number,billstatus,currency.amtprecision,orgsharetype,avaramt,entry_org.o_org,"
            + "entry_org.o_avaramt,entry_type.pid,entry_type.t_credittype,entry_type.t_avaramt,entry_mult.m_org,"
            + "entry_mult.m_credittype,entry_mult.m_avaramt";
    /**
     * loadUses loads only these fields. The return methods read amount, creditratio and the return
     * entry, and updateLimits reads creditlimit.
     */
    private static final String USE_FIELDS = "id,creditlimit,org,credittype,bizamt,creditratio,amount,billstatus,sourcebillno,"
            + "entry_return.returnbillid,entry_return.returnentity,entry_return.returnamt,entry_return.returntime";

    /**
     * 获取可用额度：表头及匹配的授信组织、授信类别、授信组合分录可用额度的最小值，额度不存在时为0
     */
    public BigDecimal getCreditLimitAvaAmt(CreditLimitUseBean bean) {
        DynamicObject limit = loadLimit(bean.getCreditLimitNo());
        // A number that matches no limit gives zero, so any positive need then fails the check.
        return limit == null ? BigDecimal.ZERO : getAvaAmt(limit, bean.getOrgId(), getCreditTypeId(bean));
    }

    /**
     * 校验额度是否充足：本次占用额度 = 业务金额 × 授信比例 / 100
     */
    public CreditLimitRpcResultBean checkCreditLimitAmt(CreditLimitUseBean bean) {
        // The need and the available amount are computed separately, so the limit is loaded twice.
        BigDecimal needAmt = getNeedAmt(bean, loadLimit(bean.getCreditLimitNo()));
        BigDecimal avaAmt = getCreditLimitAvaAmt(bean);
        // Only a need strictly above the available amount fails; compareTo ignores scale, so a
        // need of 100.00 against 100 passes.
        if (needAmt.compareTo(avaAmt) > 0) {
            return new CreditLimitRpcResultBean(Boolean.FALSE, notEnoughMsg(needAmt, avaAmt));
        }
        return new CreditLimitRpcResultBean(Boolean.TRUE,
                ResManager.loadKDString("可用额度充足。", "CreditLimitService_0", PROJECT));
    }

    /**
     * 自动占用额度：额度须已审核且可用额度充足，预占时占用记录为暂存状态，否则为已确认
     */
    public CreditLimitRpcResultBean autoUseCreditLimit(CreditLimitUseBean bean) {
        DynamicObject limit = loadLimit(bean.getCreditLimitNo());
        // Unlike checkCreditLimitAmt, this throws instead of returning a failed result, and a
        // missing limit and an unaudited limit get the same message.
        if (limit == null || !BillStatusEnum.isAudit(limit.getString("billstatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("授信额度“%s”不存在或未审核。",
                    "CreditLimitService_2", PROJECT), bean.getCreditLimitNo()));
        }
        // When the bean has no type id, the type is resolved through the credit variety.
        Long creditTypeId = getCreditTypeId(bean);
        BigDecimal needAmt = getNeedAmt(bean, limit);
        BigDecimal avaAmt = getAvaAmt(limit, bean.getOrgId(), creditTypeId);
        if (needAmt.compareTo(avaAmt) > 0) {
            throw new KDBizException(notEnoughMsg(needAmt, avaAmt));
        }
        // The record receives a reference that carries only the limit's id and number.
        DynamicObject limitRef = ref(LIMIT, limit.getLong("id"));
        limitRef.set("number", limit.getString("number"));
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject(USE);
        use.set("creditlimit", limitRef);
        use.set("sourcebillid", bean.getPkId());
        use.set("sourceentryid", bean.getSourceBillEntryId());
        use.set("sourceentity", bean.getEntityName());
        use.set("org", ref("bos_org", bean.getOrgId()));
        // ref returns null for an empty id, so the record is saved without an org or type when the
        // bean lacks them.
        use.set("credittype", ref(TYPE, creditTypeId));
        use.set("bizamt", bean.getBizAmt());
        use.set("creditratio", getRatio(bean));
        use.set("amount", needAmt);
        // confirmCreditLimit later sets AUDIT on the records of the same bill.
        use.set("billstatus", bean.isPreOccupy() ? BillStatusEnum.SAVE.getValue() : BillStatusEnum.AUDIT.getValue());
        // Saving also triggers the recompute of the limit's amounts through updateLimits.
        saveUses(new DynamicObject[]{use});
        return success();
    }

    /**
     * 更新额度占用：单据的占用改为新的占用额度，校验可用额度加其原占用额度；尚无占用时自动占用
     */
    public CreditLimitRpcResultBean updateCreditLimitUse(CreditLimitUseBean bean) {
        DynamicObject[] uses = loadUses(billFilter(bean.getPkId(), bean.getSourceBillEntryId()));
        if (uses.length == 0) {
            // With no existing record for the bill or entry, the first occupation goes through the
            // audit and availability checks of autoUseCreditLimit.
            return autoUseCreditLimit(bean);
        }
        // Records are sorted by id, so only the lowest-id record is changed and any others for the
        // bill stay as they are.
        DynamicObject use = uses[0];
        // The limit is taken from the record, not from the bean's limit number, so the usage stays
        // on the limit it first occupied.
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(use.getLong("creditlimit"), LIMIT);
        BigDecimal needAmt = getNeedAmt(bean, limit);
        // The record's current amount is added back, so with 30 available and 70 held the new need
        // may reach 100.
        BigDecimal avaAmt = getAvaAmt(limit, use.getLong("org"), use.getLong("credittype"))
                .add(use.getBigDecimal("amount"));
        if (needAmt.compareTo(avaAmt) > 0) {
            throw new KDBizException(notEnoughMsg(needAmt, avaAmt));
        }
        use.set("bizamt", bean.getBizAmt());
        use.set("creditratio", getRatio(bean));
        use.set("amount", needAmt);
        saveUses(new DynamicObject[]{use});
        return success();
    }

    /**
     * 确认占用额度：单据（分录）的占用记录改为已确认，并记录单据编号
     */
    public CreditLimitRpcResultBean confirmCreditLimit(CreditLimitInfo info) {
        DynamicObject[] uses = loadUses(billFilter(info.getId(), info.getBillEntryId()));
        // Every record of the bill, and of the entry when one is given, becomes AUDIT. With no
        // records, saveUses does nothing.
        for (DynamicObject use : uses) {
            use.set("billstatus", BillStatusEnum.AUDIT.getValue());
            use.set("sourcebillno", info.getBillno());
        }
        saveUses(uses);
        return success();
    }

    /**
     * 取消占用额度：删除单据（分录）的占用记录
     */
    public CreditLimitRpcResultBean cancelCreditLimit(CreditLimitInfo info) {
        deleteUses(billFilter(info.getId(), info.getBillEntryId()));
        return success();
    }

    /**
     * 归还额度：归还金额为业务金额，按占用记录的授信比例折算后按记录先后扣减仍占用的额度，最后一次归还时归还全部剩余额度
     */
    public CreditLimitRpcResultBean returnCreditLimit(ReturnCreditLimitInfo info) {
        // All records of the bill are considered, whatever their entry, in id order.
        DynamicObject[] uses = loadUses(new QFilter("sourcebillid", "=", info.getId()));
        // An empty return amount means 0, so only a last return gives anything back.
        BigDecimal restAmt = EmptyUtil.isEmpty(info.getReturnAmt()) ? BigDecimal.ZERO : info.getReturnAmt();
        for (DynamicObject use : uses) {
            // The amount still held is the occupied amount minus every earlier return row.
            BigDecimal heldAmt = use.getBigDecimal("amount");
            for (DynamicObject ret : use.getDynamicObjectCollection("entry_return")) {
                heldAmt = heldAmt.subtract(ret.getBigDecimal("returnamt"));
            }
            BigDecimal ratio = use.getBigDecimal("creditratio");
            DynamicObject limit = BusinessDataServiceHelper.loadSingle(use.getLong("creditlimit"), LIMIT);
            int precision = CreditLimitHelper.getAmtPrecision(limit.getDynamicObject("currency"));
            // A last return gives back the whole held amount. Otherwise the remaining business
            // amount is converted at the record's ratio and capped by the held amount: rest 1000
            // at ratio 80 gives 800.00 at precision 2, and with 500 held the return is 500.
            BigDecimal returnAmt = info.isLast() ? heldAmt
                    : heldAmt.min(restAmt.multiply(ratio).divide(Constants.ONE_HUNDRED).setScale(precision, RoundingMode.HALF_UP));
            // When nothing is held or nothing is left to return, no return row is added.
            if (returnAmt.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            DynamicObject ret = use.getDynamicObjectCollection("entry_return").addNew();
            ret.set("returnbillid", info.getReturnBillId());
            ret.set("returnentity", info.getEntityName());
            ret.set("returnamt", returnAmt);
            ret.set("returntime", info.getReturnTime());
            // The returned credit amount is converted back to business amount with 10 decimals and
            // deducted, so the next record gets the rest: 500 at ratio 80 uses up 625 of 1000,
            // leaving 375.
            restAmt = restAmt.subtract(returnAmt.multiply(Constants.ONE_HUNDRED).divide(ratio, 10, RoundingMode.HALF_UP));
        }
        saveUses(uses);
        return success();
    }

    /**
     * 批量归还额度
     */
    public CreditLimitRpcResultBean batchReturnCreditLimit(List<ReturnCreditLimitInfo> infos) {
        // Each info does its own loads and saves. An exception from one stops the remaining ones,
        // after earlier ones have already been saved.
        infos.forEach(this::returnCreditLimit);
        return success();
    }

    /**
     * 取消归还：删除该归还单据在占用记录上的归还行
     */
    public CreditLimitRpcResultBean cancelReturnCreditLimit(ReturnCreditLimitInfo info) {
        DynamicObject[] uses = loadUses(new QFilter("sourcebillid", "=", info.getId()));
        for (DynamicObject use : uses) {
            // Return rows are matched by return bill id across every record of the bill; the row's
            // long is boxed before Objects.equals compares it with the info's id.
            use.getDynamicObjectCollection("entry_return")
                    .removeIf(ret -> Objects.equals(ret.getLong("returnbillid"), info.getReturnBillId()));
        }
        // saveUses then recomputes every affected limit.
        saveUses(uses);
        return success();
    }

    /**
     * 批量取消归还
     */
    public CreditLimitRpcResultBean batchCancelReturnCreditLimit(List<ReturnCreditLimitInfo> infos) {
        infos.forEach(this::cancelReturnCreditLimit);
        return success();
    }

    /**
     * 删除额度占用：删除参数中 pkId（及 sourceBillEntryId）单据的占用记录
     */
    public void deleteCreditLimitUse(Map<?, ?> map) {
        Object entryId = map.get("sourceBillEntryId");
        // An empty sourceBillEntryId widens the delete to every record of the bill. pkId goes
        // through String.valueOf and Long.valueOf, so a null or non-numeric value throws
        // NumberFormatException.
        deleteUses(billFilter(toLong(map.get("pkId")), EmptyUtil.isEmpty(entryId) ? null : toLong(entryId)));
    }

    /**
     * 增加额度品种：授信类别上没有该品种时新增
     */
    public void addCreditVariety(Long creditTypeId, Long bizBaseId, String formId) {
        DynamicObject creditType = BusinessDataServiceHelper.loadSingle(creditTypeId, TYPE);
        DynamicObjectCollection varieties = creditType.getDynamicObjectCollection("entry_variety");
        // With an empty formId, any row with the same bizBaseId counts as present, so nothing is
        // added.
        if (varieties.stream().noneMatch(row -> isVariety(row, bizBaseId, formId))) {
            DynamicObject row = varieties.addNew();
            row.set("v_bizbaseid", bizBaseId);
            row.set("v_formid", formId);
            // The type is saved only when a row is added, so a repeated call with the same
            // arguments leaves a single row.
            SaveServiceHelper.save(new DynamicObject[]{creditType});
        }
    }

    /**
     * 删除额度品种
     */
    public void deleteCreditVariety(Long creditTypeId, Long bizBaseId, String formId) {
        DynamicObject creditType = BusinessDataServiceHelper.loadSingle(creditTypeId, TYPE);
        // removeIf is true only when a row was removed, so an unchanged type is not saved. An
        // empty formId removes every row with that bizBaseId.
        if (creditType.getDynamicObjectCollection("entry_variety").removeIf(row -> isVariety(row, bizBaseId, formId))) {
            SaveServiceHelper.save(new DynamicObject[]{creditType});
        }
    }

    private static DynamicObject loadLimit(String number) {
        DynamicObject[] limits = BusinessDataServiceHelper.load(LIMIT, LIMIT_FIELDS,
                new QFilter[]{new QFilter("number", "=", number)});
        // When several limits share the number, the first one returned is used; when none does,
        // the result is null.
        return limits.length == 0 ? null : limits[0];
    }

    /** 向下共享时下级组织也匹配组织分录，下级授信类别也取上级类别分录 */
    private static BigDecimal getAvaAmt(DynamicObject limit, Long orgId, Long creditTypeId) {
        boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(limit.getString("orgsharetype"));
        // The header's available amount is the starting ceiling that each matching row can only
        // lower.
        BigDecimal avaAmt = limit.getBigDecimal("avaramt");
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_org")) {
            // An org row counts when its orgs, widened to subordinates for downward sharing,
            // contain orgId.
            if (CreditLimitHelper.getAllOrgIds(row.getDynamicObjectCollection("o_org"), isDownShare).contains(orgId)) {
                avaAmt = avaAmt.min(row.getBigDecimal("o_avaramt"));
            }
        }
        DynamicObjectCollection typeRows = limit.getDynamicObjectCollection("entry_type");
        for (DynamicObject row : typeRows) {
            if (CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("t_credittype")).contains(creditTypeId)) {
                avaAmt = avaAmt.min(row.getBigDecimal("t_avaramt"));
                // 下级授信类别同时受上级授信类别的可用额度控制
                for (DynamicObject parent : typeRows) {
                    // The row whose id equals this row's pid also caps the amount: with header
                    // 1000, child 300 and parent 200, the result is 200.
                    if (parent.getLong("id") == row.getLong("pid")) {
                        avaAmt = avaAmt.min(parent.getBigDecimal("t_avaramt"));
                    }
                }
            }
        }
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_mult")) {
            // A combination row counts only when both its org and its type match.
            if (CreditLimitHelper.getAllOrgIds(row.getDynamicObjectCollection("m_org"), isDownShare).contains(orgId)
                    && CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_credittype")).contains(creditTypeId)) {
                avaAmt = avaAmt.min(row.getBigDecimal("m_avaramt"));
            }
        }
        return avaAmt;
    }

    /** 未指定授信类别时取额度品种所属的授信类别 */
    private static Long getCreditTypeId(CreditLimitUseBean bean) {
        // An explicit type id wins. With neither a type id nor a variety, the empty type id is
        // returned as it is.
        if (EmptyUtil.isNoEmpty(bean.getCreditTypeId()) || EmptyUtil.isEmpty(bean.getCreditVariety())) {
            return bean.getCreditTypeId();
        }
        // The variety string is parsed as a long, so a non-numeric value throws
        // NumberFormatException. When no type has an entry_variety row with that id, the result is
        // null.
        DynamicObject creditType = QueryServiceHelper.queryOne(TYPE, "id", new QFilter[]{
                new QFilter("entry_variety.v_bizbaseid", "=", Long.parseLong(bean.getCreditVariety()))});
        return creditType == null ? null : creditType.getLong("id");
    }

    private static BigDecimal getRatio(CreditLimitUseBean bean) {
        // An empty ratio means the full business amount is occupied.
        return EmptyUtil.isEmpty(bean.getCreditRatio()) ? Constants.ONE_HUNDRED : bean.getCreditRatio();
    }

    /** 占用额度按额度币别精度四舍五入 */
    private static BigDecimal getNeedAmt(CreditLimitUseBean bean, DynamicObject limit) {
        BigDecimal bizAmt = EmptyUtil.isEmpty(bean.getBizAmt()) ? BigDecimal.ZERO : bean.getBizAmt();
        int precision = CreditLimitHelper.getAmtPrecision(limit == null ? null : limit.getDynamicObject("currency"));
        // For example, bizAmt 1234.567 at ratio 80 with precision 2 gives 987.6536, which rounds
        // to 987.65.
        return bizAmt.multiply(getRatio(bean)).divide(Constants.ONE_HUNDRED).setScale(precision, RoundingMode.HALF_UP);
    }

    private static String notEnoughMsg(BigDecimal needAmt, BigDecimal avaAmt) {
        // stripTrailingZeros followed by toPlainString prints 100.00 as 100 and never uses
        // exponent form such as 1E+2.
        return String.format(ResManager.loadKDString("可用额度不足：本次占用额度%1$s，可用额度%2$s。",
                "CreditLimitService_1", PROJECT), needAmt.stripTrailingZeros().toPlainString(),
                avaAmt.stripTrailingZeros().toPlainString());
    }

    private static CreditLimitRpcResultBean success() {
        return new CreditLimitRpcResultBean(Boolean.TRUE, ResManager.loadKDString("操作成功", "CreditLimitService_3", PROJECT));
    }

    /**
     * Builds a bare object holding only the id, for use as a reference in a base data field.
     */
    private static DynamicObject ref(String entity, Long id) {
        if (EmptyUtil.isEmpty(id)) {
            return null;
        }
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    private static Long toLong(Object value) {
        return Long.valueOf(String.valueOf(value));
    }

    private static QFilter billFilter(Long billId, Long entryId) {
        QFilter filter = new QFilter("sourcebillid", "=", billId);
        if (EmptyUtil.isNoEmpty(entryId)) {
            filter.and("sourceentryid", "=", entryId);
        }
        return filter;
    }

    private static DynamicObject[] loadUses(QFilter filter) {
        DynamicObject[] uses = BusinessDataServiceHelper.load(USE, USE_FIELDS, new QFilter[]{filter});
        // The id order decides which record returnCreditLimit fills first and which one
        // updateCreditLimitUse changes.
        Arrays.sort(uses, Comparator.comparingLong((DynamicObject use) -> use.getLong("id")));
        return uses;
    }

    private static void saveUses(DynamicObject[] uses) {
        // An empty array skips both the save and the recompute of the limits.
        if (uses.length > 0) {
            SaveServiceHelper.save(uses);
            updateLimits(Arrays.asList(uses));
        }
    }

    private static void deleteUses(QFilter filter) {
        // Limit ids are read before the delete, because the deleted records cannot be found
        // afterwards.
        DynamicObjectCollection uses = QueryServiceHelper.query(USE, "id,creditlimit", new QFilter[]{filter});
        DeleteServiceHelper.delete(USE, new QFilter[]{filter});
        updateLimits(uses);
    }

    /** 占用记录变化后重算所涉额度的已用、预占、可用额度（上级授信类别汇总下级）并保存，上级类别超额时拒绝 */
    private static void updateLimits(List<DynamicObject> uses) {
        // LinkedHashSet loads and saves each limit once even when several records share it.
        Set<Long> limitIds = new LinkedHashSet<>();
        uses.forEach(use -> limitIds.add(use.getLong("creditlimit")));
        for (Long limitId : limitIds) {
            DynamicObject limit = BusinessDataServiceHelper.loadSingle(limitId, LIMIT);
            // A limit that can no longer be loaded is skipped.
            if (limit != null) {
                CreditLimitBusinessHelper.updateAmount(limit);
                // Parent type ids are collected from the type rows, with empty pids dropped.
                Set<Long> pids = limit.getDynamicObjectCollection("entry_type").stream().map(row -> row.getLong("pid"))
                        .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
                String msg = CreditLimitTypeAmtService.setCreditTypeParentAmt(limit, pids,
                        CreditLimitHelper.getAmtPrecision(limit.getDynamicObject("currency")));
                // A non-empty message throws before this limit is saved; the usage records have
                // already been saved by the time this runs.
                if (EmptyUtil.isNoEmpty(msg)) {
                    throw new KDBizException(msg);
                }
                SaveServiceHelper.save(new DynamicObject[]{limit});
            }
        }
    }

    private static boolean isVariety(DynamicObject row, Long bizBaseId, String formId) {
        // An empty formId matches any form. Otherwise both the bizBaseId and the form id must be
        // equal.
        return Objects.equals(row.getLong("v_bizbaseid"), bizBaseId)
                && (EmptyUtil.isEmpty(formId) || formId.equals(row.getString("v_formid")));
    }
}
