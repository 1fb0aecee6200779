/*
 * Recalculates used, preoccupied and available amounts on the credit type and multi-dimension
 * entries of limits that are merged-new or being changed. setCreditTypeAmt fetches credit-type
 * figures per type over all source limits and writes them to every row that is not a parent row.
 * It then calls setCreditTypeParentAmt to total child rows into their parents. Both
 * raise an error when used plus preoccupied exceeds a row's amount. Multi-dimension rows get their
 * figures from CreditLimitHelper.getMultAmt by org and credit type. Pairs carry the used amount on
 * the left and the preoccupied amount on the right.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class CreditLimitTypeAmtService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            // 合并新建或变更中的额度重新计算授信类别及多维度额度
            if (data.getBoolean("ismergenew") || data.getBoolean("ischanging")) {
                DynamicObjectCollection entryTypes = data.getDynamicObjectCollection("entry_type");
                if (EmptyUtil.isNoEmpty(entryTypes)) {
                    Set<Long> creditIds = null;
                    // 合并新建时取来源额度id
                    if (data.getBoolean("ismergenew")) {
                        DynamicObjectCollection sourceBillIds = data.getDynamicObjectCollection("sourcebillids");
                        creditIds = CreditLimitHelper.getCollIds(sourceBillIds);
                    }
                    // 变更时取当前额度id
                    if (data.getBoolean("ischanging")) {
                        creditIds = new HashSet<Long>() {{
                            add(data.getLong("id"));
                        }};
                    }
                    // 有可取额度的来源时才重算授信类别额度，没有时只跳过这一步
                    if (EmptyUtil.isNoEmpty(creditIds)) {
                        // 授信类别ID - 存入已用额度和预占额度
                        Set<Long> creditTypeIds = entryTypes.stream()
                                .map(o -> Long.parseLong(CreditLimitHelper.getMultCollectIdOrName(o.getDynamicObjectCollection("t_credittype"), true)))
                                .collect(Collectors.toSet());
                        // Each row's t_credittype is read as one id string and parsed to a long.
                        // The figures are summed over every limit in creditIds, so each merge source counts.
                        Map<Long, Pair<BigDecimal, BigDecimal>> creditTypeAmtMap = CreditLimitHelper.getCreditTypeAmt(creditIds, creditTypeIds, "credittype");
                        setCreditTypeAmt(data, creditTypeAmtMap);
                    }
                }
                // 设置多维度信息的已用额度、预占额度、可用额度
                DynamicObjectCollection multEntry = data.getDynamicObjectCollection("entry_mult");
                if (EmptyUtil.isNoEmpty(multEntry)) {
                    // The downward-share flag is passed to getAllOrgIds together with each row's
                    // org selection.
                    boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(data.getString("orgsharetype"));
                    for (DynamicObject entry : multEntry) {
                        DynamicObjectCollection orgColl = entry.getDynamicObjectCollection("m_org");
                        DynamicObjectCollection typeColl = entry.getDynamicObjectCollection("m_credittype");
                        Set<Long> allOrgIds = CreditLimitHelper.getAllOrgIds(orgColl, isDownShare);
                        // The figures are queried by this limit's own id, even for merged-new
                        // limits, unlike the credit-type figures above.
                        Pair<BigDecimal, BigDecimal> creditMultAmtPair = CreditLimitHelper.getMultAmt(data.getLong("id"), allOrgIds, CreditLimitHelper.getCollIds(typeColl));
                        entry.set("m_useamt", creditMultAmtPair.getLeft());
                        entry.set("m_preamt", creditMultAmtPair.getRight());
                        // Available equals total minus preoccupied minus used, e.g. 1000 - 200 -
                        // 300 = 500; a negative result is stored without any check here.
                        entry.set("m_avaramt", entry.getBigDecimal("m_totalamt").subtract(creditMultAmtPair.getRight()).subtract(creditMultAmtPair.getLeft()));
                    }
                }
            }
        }
    }

    public void setCreditTypeAmt(DynamicObject data, Map<Long, Pair<BigDecimal, BigDecimal>> creditTypeAmtMap) {
        DynamicObject currency = data.getDynamicObject("currency");
        // The precision only formats amounts in error messages.
        int amtPrecision = CreditLimitHelper.getAmtPrecision(currency);
        DynamicObjectCollection typeEntrys = data.getDynamicObjectCollection("entry_type");
        // 收集分录中所有上级id，父级的金额由子级累计后单独计算
        Set<Long> pids = typeEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getLong("pid")))
                .map(p -> p.getLong("pid")).collect(Collectors.toSet());
        // pids starts with every non-empty pid in the entries, so parent rows are skipped here;
        // setCreditTypeParentAmt later totals their children into them.
        for (DynamicObject typeEntry : typeEntrys) {
            long pid = typeEntry.getLong("pid");
            DynamicObjectCollection types = typeEntry.getDynamicObjectCollection("t_credittype");
            // 父级分录跳过
            if (pids.contains(typeEntry.getLong("id"))) {
                continue;
            }
            String typeId = CreditLimitHelper.getMultCollectIdOrName(types, true);
            String typeName = CreditLimitHelper.getMultCollectIdOrName(types, false);
            // Rows whose type has no figures in the map are left unchanged.
            if (creditTypeAmtMap.containsKey(Long.parseLong(typeId))){
                Pair<BigDecimal, BigDecimal> amtPair = creditTypeAmtMap.get(Long.parseLong(typeId));
                BigDecimal avaAmt = typeEntry.getBigDecimal("t_singleamt");
                // 没有上级的分录以总额度计算可用额度
                if (EmptyUtil.isEmpty(pid)) {
                    avaAmt = typeEntry.getBigDecimal("t_totalamt");
                }
                // For example, a total of 1000 with used 300 and preoccupied 200 leaves 500, while
                // used 900 and preoccupied 200 gives -100 and throws, reporting 1100.
                avaAmt = avaAmt.subtract(amtPair.getRight()).subtract(amtPair.getLeft());
                if (avaAmt.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("授信类别“%1$s”下“已用额度+预占额度”的计算值“%2$s”，大于单项限额“%3$s”。", "CreditLimitTypeAmtService_0", "tmc-creditm-business", new Object[0]),typeName,
                            amtPair.getLeft().setScale(amtPrecision).add(amtPair.getRight().setScale(amtPrecision)),
                            typeEntry.getBigDecimal("t_singleamt").setScale(amtPrecision)));
                }
                typeEntry.set("t_useamt", amtPair.getLeft());
                typeEntry.set("t_preamt", amtPair.getRight());
                typeEntry.set("t_avaramt", avaAmt);
                // The row's own pid is added to pids, which setCreditTypeParentAmt then uses to
                // choose the parent rows to total.
                pids.add(typeEntry.getLong("pid"));
            }
        }
        // Parent totals are checked only after all rows are set, and any returned message is
        // thrown as a KDBizException.
        String msg = setCreditTypeParentAmt(data, pids, amtPrecision);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * 按分录顺序将子级分录的已用额度、预占额度累计到父级分录，并校验父级的可用额度
     * @param data 当前额度单
     * @param pids 父级id列表
     * @param amtPrecision 金额精度
     * @return 返回计算的异常信息
     */
    public static String setCreditTypeParentAmt(DynamicObject data, Set<Long> pids, int amtPrecision) {
        DynamicObjectCollection typeEntrys = data.getDynamicObjectCollection("entry_type");
        // With no parent ids or no entries, nothing is totalled.
        if (pids.size() == 0 || EmptyUtil.isEmpty(typeEntrys)) {
            return "";
        }
        // pid : 已用额度、预占额度 过程参数
        Map<Long, Pair<BigDecimal, BigDecimal>> parentMapAmt = new HashMap<>();
        BigDecimal useAmt = BigDecimal.ZERO;
        BigDecimal preAmt = BigDecimal.ZERO;
        // Totals run in entry order and reset only at a parent row whose id is in pids, so a
        // parent's children must follow it before the next such parent. Each child overwrites the
        // parent's pair with the running total: children of id 10 with used 100/pre 20 and used
        // 50/pre 10 give 10 → (150, 30).
        for (DynamicObject typeEntry : typeEntrys) {
            long pid = typeEntry.getLong("pid");
            // 遇到父级分录时清零累计金额，准备这次的累计
            if (EmptyUtil.isEmpty(pid) && pids.contains(typeEntry.getLong("id"))) {
                useAmt = BigDecimal.ZERO;
                preAmt = BigDecimal.ZERO;
                continue;
            }
            // 上级不在父级集合中的跳过
            if (!pids.contains(typeEntry.getLong("pid"))) {
                continue;
            }
            useAmt = useAmt.add(typeEntry.getBigDecimal("t_useamt"));
            preAmt = preAmt.add(typeEntry.getBigDecimal("t_preamt"));
            parentMapAmt.put(pid, Pair.of(useAmt, preAmt));
        }
        // 找到父级分录设置累计的金额
        Set<DynamicObject> types = typeEntrys.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("pid"))).collect(Collectors.toSet());
        for (DynamicObject type : types) {
            String typeName = CreditLimitHelper.getMultCollectName(type.getDynamicObjectCollection("t_credittype"));
            long pid = type.getLong("id");
            Pair<BigDecimal, BigDecimal> amtPair = parentMapAmt.get(pid);
            // 没有子级累计金额的父级不处理
            if (null == amtPair) {
                continue;
            }
            // Continuing the example, a parent total of 200 gives 200 - 150 - 30 = 20, while 170
            // gives -10 and the message.
            BigDecimal avaAmt = type.getBigDecimal("t_totalamt").subtract(amtPair.getLeft()).subtract(amtPair.getRight());
            if (avaAmt.compareTo(BigDecimal.ZERO) < 0) {
                // The first failing parent returns at once; parents visited before it already hold
                // new amounts.
                return String.format(ResManager.loadKDString("授信类别“%1$s”下“已用额度+预占额度”的计算值“%2$s”，大于分配额度值“%3$s”。", "CreditLimitTypeAmtService_1", "tmc-creditm-business", new Object[0])
                        ,typeName,
                        amtPair.getLeft().setScale(amtPrecision).add(amtPair.getRight().setScale(amtPrecision)),
                        type.getBigDecimal("t_totalamt").setScale(amtPrecision));
            }
            type.set("t_useamt", amtPair.getLeft());
            type.set("t_preamt", amtPair.getRight());
            type.set("t_avaramt", avaAmt);
        }
        return "";
    }
}
