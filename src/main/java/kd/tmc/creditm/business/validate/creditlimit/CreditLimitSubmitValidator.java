/*
 * Checks a credit limit bill on submit and records every failed rule as an error message on the
 * entity, without stopping at the first one. getSelector adds to the fields the framework loads,
 * so that validate can read the header dates and amounts, the organisation, type and combination
 * entries, and the merge source bills. For each bill, validate checks the header first, then the
 * organisation rows, then the type rows, then the combination rows against both of those, and last
 * calls checkMergeEntry, which queries other stored credit limit bills. Organisation and type rows
 * form parent/child trees through pid: root rows hold totals and child rows hold
 * single-transaction caps.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 信用额度提交保存校验
 */
public class CreditLimitSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds fields to the parent's list. A field that validate reads but that is not listed here
     * may not be loaded on the entity.
     */
    @Override
    public List<String> getSelector() {
        // Starts from the base class list and appends to it, so the fields the parent validator
        // needs are still loaded.
        List<String> selector = super.getSelector();
        selector.add("name");
        // 信用额度编号
        selector.add("number");
        // 银行
        selector.add("bank");
        // 银行类别
        selector.add("banktype");
        selector.add("avaramt");
        // 总额度
        selector.add("totalamt");
        // 已使用额度
        selector.add("useamt");
        // 授信开始日期
        selector.add("startdate");
        // 信用额度到期日
        selector.add("enddate");
        selector.add("preuseamt");
        // 合并来源额度关闭
        selector.add("ismergesrcclose");
        // 额度共享类型
        selector.add("orgsharetype");
        // 来源单据
        selector.add("sourcebillids");
        // 担保方式
        selector.add("guartype");
        // 授信组织分录
        selector.add("entry_org");
        selector.add("creditlmttype_entry");
        // The parent row id on organisation rows. validate treats an empty pid as a root row and
        // any other value as a child row.
        selector.add("entry_org.pid");
        // Organisation row amounts. o_totalamt and o_singleamt feed the root and child checks in
        // validate.
        selector.add("o_avaramt");
        selector.add("o_totalamt");
        selector.add("o_singleamt");
        selector.add("o_useamt");
        selector.add("o_preamt");
        // 授信类型分录
        selector.add("entry_type");
        // Parent row id on type rows. It splits roots from children in the same way as for
        // organisation rows.
        selector.add("entry_type.pid");
        selector.add("t_avaramt");
        selector.add("t_totalamt");
        selector.add("t_singleamt");
        selector.add("t_useamt");
        selector.add("t_preamt");
        //授信组合分录
        selector.add("entry_mult");
        // Combination rows carry their own amounts. Only m_totalamt is compared against the header
        // total.
        selector.add("entry_mult.pid");
        selector.add("m_avaramt");
        selector.add("m_totalamt");
        selector.add("m_useamt");
        selector.add("m_preamt");
        // Read by checkMergeEntry to decide whether the source-bill checks run at all.
        selector.add("ismergenew");
        // 是否变更
        selector.add("ischanging");
        // 授信批复
        selector.add("creditlimitagree");
        //授信类型父类
        selector.add("entry_type.typeorgin");
        //是否控制授信组合
        selector.add("ismultcontrol");
        //最高融资限额及担保合同
        selector.add("entry_gcontract");
        selector.add("entry_gcontract.gcontract");
        return selector;
    }

    /**
     * Every check adds a message and carries on, so one bill can collect several errors. The merge
     * check runs for every bill, whatever the earlier checks found.
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject data = entity.getDataEntity();
            // Read once and reused as the upper bound for root organisation rows, root type rows
            // and every combination row.
            BigDecimal totalAmt = data.getBigDecimal("totalamt");
            /****************** 信息头校验开始 ***************/
            Date startDate = data.getDate("startdate");
            Date endDate = data.getDate("enddate");
            if (EmptyUtil.isEmpty(endDate)) {
                // 请填写到期日
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSaveValidator_4.loadKDString());
            }
            // Runs only when both dates are present. before is strict, so an end date equal to the
            // start date raises no error.
            if (!EmptyUtil.isAnyoneEmpty(endDate, startDate) && endDate.before(startDate)) {
                // 授信到期日须大于授信开始日期。
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_0.loadKDString());
            }
            if (EmptyUtil.isEmpty(data.getBigDecimal("totalamt"))) {
                // 总额度不能为空。
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_16.loadKDString());
            }
            /****************** 信息头校验结束 ***************/

            /****************** 单据体校验开始 ***************/
            // 授信组织明细
            DynamicObjectCollection orgEntrys = data.getDynamicObjectCollection("entry_org");
            if (EmptyUtil.isEmpty(orgEntrys)) {
                // 授信组织明细不能为空。
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_19.loadKDString());
            }
            // 授信组织不能有重复
            Set<Long> orgIds = new HashSet<>(orgEntrys.size());
            // This map is looked up by each child row's pid, so its keys are matched against
            // parent row ids. A child whose pid has no entry skips the single-cap comparison.
            Map<Long, BigDecimal> parentAmtMap = CreditLimitHelper.getParentAmtMap(orgEntrys, "o_totalamt");

            // The row number in messages is i + 1, so the first entry row is reported as row 1.
            for (int i = 0; i < orgEntrys.size(); i++) {
                DynamicObject orgEntry = orgEntrys.get(i);
                if (EmptyUtil.isEmpty(orgEntry.getLong("pid"))) {
                    BigDecimal oTotalAmt = orgEntry.getBigDecimal("o_totalamt");
                    BigDecimal oSingleAmt = orgEntry.getBigDecimal("o_singleamt");
                    if (EmptyUtil.isEmpty(oTotalAmt)) {
                        // 第%s行的总额度不能为空
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_27.loadKDString(i + 1));
                    }
                    // A root row may equal the header total but not exceed it. For example, a
                    // header of 1,000,000 with a root row of 1,200,000 gives an error, while
                    // 1,000,000 passes.
                    if (oTotalAmt.compareTo(totalAmt) > 0) {
                        // 第%s行总额度超过本次授信申请总额，请修改
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_11.loadKDString(i + 1, totalAmt));
                    }
                    // A root row must not carry a positive single cap. Null or zero is accepted.
                    if (oSingleAmt != null && oSingleAmt.compareTo(BigDecimal.ZERO) > 0) {
                        // 第%s行父节点单笔最高授信额度应该为空
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_22.loadKDString(i + 1));
                    }
                } else {
                    BigDecimal entrySingleAmt = orgEntry.getBigDecimal("o_singleamt");
                    BigDecimal entryTotalAmt = orgEntry.getBigDecimal("o_totalamt");
                    // The child's single cap is compared with the value the map holds for its
                    // parent. For example, a parent value of 500 and a child cap of 600 is an
                    // error, while 500 passes.
                    BigDecimal parentAmt = parentAmtMap.get(orgEntry.getLong("pid"));
                    if (parentAmt != null && entrySingleAmt.compareTo(parentAmt) > 0) {
                        // 第%s行单笔最高授信额度不能高于父级组织单笔最高授信额度%s
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_17.loadKDString(i + 1, parentAmt));
                    }
                    // A child row must leave its total empty or zero. Totals belong only to root
                    // rows.
                    if (entryTotalAmt != null && entryTotalAmt.compareTo(BigDecimal.ZERO) > 0) {
                        // 第%s行总授信额度应该为空
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_20.loadKDString(i + 1));
                    }
                    // The duplicate check covers child rows only. The first occurrence of an
                    // organisation id is recorded, and each later row with the same id is flagged
                    // with its own row number.
                    DynamicObject org = CreditLimitHelper.getDynFormMultiple(orgEntry, "o_org");
                    if (org != null) {
                        if (orgIds.contains(org.getLong("id"))) {
                            // 第%s行，%s，不能跟其它授信组织一样，请检查该授信组织是否有效或者已经存在。
                            addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_2.loadKDString(i + 1, org.getString("name")));
                        } else {
                            orgIds.add(org.getLong("id"));
                        }
                    }
                }
            }

            // 授信类型明细
            DynamicObjectCollection typeEntrys = data.getDynamicObjectCollection("entry_type");
            // Type rows follow the same root/child rules as organisation rows, using the t_
            // fields. No duplicate check is made on types.
            Map<Long, BigDecimal> parentTypeAmtMap = CreditLimitHelper.getParentAmtMap(typeEntrys, "t_totalamt");
            for (int i = 0; i < typeEntrys.size(); i++) {
                DynamicObject typeEntry = typeEntrys.get(i);
                if (EmptyUtil.isEmpty(typeEntry.getLong("pid"))) {
                    // 第%s行授信类别明细总额度不能为空
                    BigDecimal tTotalAmt = typeEntry.getBigDecimal("t_totalamt");
                    BigDecimal tSingleAmt = typeEntry.getBigDecimal("t_singleamt");
                    if (EmptyUtil.isEmpty(tTotalAmt)) {
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_28.loadKDString(i + 1));
                    }
                    if (tTotalAmt.compareTo(totalAmt) > 0) {
                        // 第%s行授信类别总额度超过本次授信申请总额，请修改
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_18.loadKDString(i + 1, totalAmt));
                    }
                    if (tSingleAmt != null && tSingleAmt.compareTo(BigDecimal.ZERO) > 0) {
                        // 第%s行父节点单笔最高授信额度应该为空
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_23.loadKDString(i + 1));
                    }
                } else {
                    BigDecimal entrySingleAmt = typeEntry.getBigDecimal("t_singleamt");
                    BigDecimal entryTotalAmt = typeEntry.getBigDecimal("t_totalamt");
                    BigDecimal parentAmt = parentTypeAmtMap.get(typeEntry.getLong("pid"));
                    if (parentAmt != null && entrySingleAmt.compareTo(parentAmt) > 0) {
                        // 第%s行授信类别单笔额度不能高于父上级组织单笔最高授信额度%s
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_12.loadKDString(i + 1, parentAmt));
                    }
                    if (entryTotalAmt != null && entryTotalAmt.compareTo(BigDecimal.ZERO) > 0) {
                        // 第%s行授信类别总额度应该为空
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_21.loadKDString(i + 1));
                    }
                }
            }

            // 授信组合明细
            DynamicObjectCollection multEntrys = data.getDynamicObjectCollection("entry_mult");
            // Combination rows are required only when ismultcontrol is set. When rows exist, they
            // are checked in either case.
            boolean isMultCon = data.getBoolean("ismultcontrol");
            if (isMultCon && EmptyUtil.isEmpty(multEntrys)) {
                // 授信组合明细不能为空。
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_1.loadKDString());
            }
            if (EmptyUtil.isNoEmpty(multEntrys)) {
                // Counts rows with no credit type selected. Any nonzero count adds a single
                // message for the whole bill, not one per row.
                long notType = multEntrys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObjectCollection("m_credittype"))).count();
                if (EmptyUtil.isNoEmpty(notType)) {
                    // 授信组合的授信类型不能为空。
                    addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_4.loadKDString());
                }
                // Same count for rows with no organisation selected, again reported once per bill.
                long notOrg = multEntrys.stream().filter(o -> EmptyUtil.isEmpty(o.getDynamicObjectCollection("m_org"))).count();
                if (EmptyUtil.isNoEmpty(notOrg)) {
                    // 授信组合的授信组织不能为空。
                    addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_5.loadKDString());
                }

                // Gathers the ids of every organisation and type chosen in the entries, so that
                // each combination row can be checked against them.
                Set<Long> collOrgIds = CreditLimitHelper.getMultiPropIds(orgEntrys, "o_org");
                Set<Long> collTypeIds = CreditLimitHelper.getMultiPropIds(typeEntrys, "t_credittype");
                // Passed to checkOrgType on every row, so it is shared across the loop. What it
                // records is decided by the helper.
                Set<String> orgTypeIds = new HashSet<>(multEntrys.size());

                for (int i = 0; i < multEntrys.size(); i++) {
                    DynamicObject entryObj = multEntrys.get(i);
                    // A combination total above the header total is an error, and equality passes.
                    // For example, a header of 800 with a row of 900 fails.
                    BigDecimal mtotalAmt = entryObj.getBigDecimal("m_totalamt");

                    // 第%s行，授信组合的总额度不能超过本次授信申请的总额度。
                    if (mtotalAmt.compareTo(totalAmt) > 0) {
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_14.loadKDString(i + 1));
                    }
                    // 授信组合中的单位和类型必须在授信组织及授信类别中存在
                    String msg = CreditlimitHelper.checkOrgType(orgTypeIds, collOrgIds, collTypeIds, entryObj, data.getString("orgsharetype"));
                    // A non-empty string from the helper means the row failed. The string is
                    // placed into the row message as the missing combination.
                    if (EmptyUtil.isNoEmpty(msg)) {
                        // 第%s行授信组合“%s”不存在
                        addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_7.loadKDString(i + 1, msg));
                    }
                }
            }
            //合并保存校验
            checkMergeEntry(entity);
            /****************** 单据体校验结束 ***************/
        }
    }

    /**
     * Runs only for merge bills that list at least one source bill. It first rejects a source that
     * another bill already uses, then delegates the organisation and type checks to the helper.
     */
    private void checkMergeEntry(ExtendedDataEntity entity) {
        DynamicObject data = entity.getDataEntity();
        // 判断是否合并
        boolean isMerge = data.getBoolean("ismergenew");
        DynamicObjectCollection srcLimits = data.getDynamicObjectCollection("sourcebillids");
        // Rows whose base data is empty are dropped. The set also collapses a source listed twice
        // into one id.
        Set<Long> limitIds = srcLimits.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("fbasedataid")))
                .map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        // The query and helper check are skipped when the bill is not a merge or has no usable
        // source ids.
        if (!isMerge || EmptyUtil.isEmpty(limitIds)) return;

        // Looks for any other cfm_creditlimit bill whose source list contains one of these ids.
        // The id filter excludes the bill itself, so resubmitting the same bill does not match its
        // own record.
        boolean isExists = QueryServiceHelper.exists("cfm_creditlimit",
                new QFilter[]{
                        new QFilter("sourcebillids.fbasedataid", "in", limitIds)
                                .and("id", "!=", data.getPkValue())
                });
        if (isExists) {
            addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitMergeValidator_1.loadKDString());
            // Returns here, so the helper's organisation and type check runs only when no other
            // bill claims the sources.
            return;
        }
        // An empty result means the check passed. Otherwise the returned text is used as the error
        // message as it stands.
        String res = CreditlimitHelper.checkExistOrgAndType(data, limitIds);
        if (EmptyUtil.isNoEmpty(res)) {
            addErrorMessage(entity, res);
        }
    }
}
