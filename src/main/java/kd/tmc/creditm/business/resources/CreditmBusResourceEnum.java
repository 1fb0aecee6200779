/*
 * Prompt texts for the credit-limit and credit-use validators. Each constant pairs a default
 * message with a resource key, and in every constant the key equals the constant name.
 * loadKDString resolves the localized text from the tmc-creditm-business project and fills the %s
 * placeholders in argument order. A constant whose text has no %s can be called with no arguments.
 */
package kd.tmc.creditm.business.resources;

import kd.bos.dataentity.resource.ResManager;

/**
 * 授信管理业务插件的多语言提示信息
 */
public enum CreditmBusResourceEnum {

    /**
     * Constants without placeholders, like this one and the next, are loaded with no arguments and
     * returned as is.
     */
    CreditLimitSaveValidator_4("请填写到期日", "CreditLimitSaveValidator_4"),
    CreditLimitSubmitValidator_0("授信到期日须大于授信开始日期。", "CreditLimitSubmitValidator_0"),
    CreditLimitSubmitValidator_1("授信组合明细不能为空。", "CreditLimitSubmitValidator_1"),
    /**
     * Takes two arguments in order: the row number, then the organization text.
     */
    CreditLimitSubmitValidator_2("第%s行，%s，不能跟其它授信组织一样，请检查该授信组织是否有效或者已经存在。", "CreditLimitSubmitValidator_2"),
    CreditLimitSubmitValidator_4("授信组合的授信类型不能为空。", "CreditLimitSubmitValidator_4"),
    CreditLimitSubmitValidator_5("授信组合的授信组织不能为空。", "CreditLimitSubmitValidator_5"),
    /**
     * Takes the row number, then the combination text.
     */
    CreditLimitSubmitValidator_7("第%s行授信组合“%s”不存在", "CreditLimitSubmitValidator_7"),
    /**
     * Takes the row number, then the total amount of the application.
     */
    CreditLimitSubmitValidator_11("第%s行总额度超过本次授信申请总额%s，请修改", "CreditLimitSubmitValidator_11"),
    CreditLimitSubmitValidator_12("第%s行授信类别单笔额度不能高于父上级组织单笔最高授信额度%s", "CreditLimitSubmitValidator_12"),
    CreditLimitSubmitValidator_14("第%s行，授信组合的总额度不能超过本次授信申请的总额度。", "CreditLimitSubmitValidator_14"),
    CreditLimitSubmitValidator_16("总额度不能为空。", "CreditLimitSubmitValidator_16"),
    CreditLimitSubmitValidator_17("第%s行单笔最高授信额度不能高于父级组织单笔最高授信额度%s", "CreditLimitSubmitValidator_17"),
    CreditLimitSubmitValidator_18("第%s行授信类别总额度超过本次授信申请总额%s，请修改", "CreditLimitSubmitValidator_18"),
    CreditLimitSubmitValidator_19("授信组织明细不能为空。", "CreditLimitSubmitValidator_19"),
    CreditLimitSubmitValidator_20("第%s行总授信额度应该为空", "CreditLimitSubmitValidator_20"),
    CreditLimitSubmitValidator_21("第%s行授信类别总额度应该为空", "CreditLimitSubmitValidator_21"),
    CreditLimitSubmitValidator_22("第%s行父节点单笔最高授信额度应该为空", "CreditLimitSubmitValidator_22"),
    CreditLimitSubmitValidator_23("第%s行授信类别父节点单笔最高授信额度应该为空", "CreditLimitSubmitValidator_23"),
    CreditLimitSubmitValidator_27("第%s行的总额度不能为空", "CreditLimitSubmitValidator_27"),
    CreditLimitSubmitValidator_28("第%s行授信类别明细总额度不能为空", "CreditLimitSubmitValidator_28"),
    CreditLimitMergeValidator_1("所选的源授信额度已被其他合并授信额度引用，不能重复合并。", "CreditLimitMergeValidator_1"),
    /**
     * UseCredit constants with a single %s take the business code as their argument.
     */
    UseCreditSaveValidator_0("业务编码“%s”在本次操作的单据中重复。", "UseCreditSaveValidator_0"),
    UseCreditSaveValidator_1("业务编码“%s”已存在，占用类业务申请编码须唯一。", "UseCreditSaveValidator_1"),
    UseCreditSaveValidator_2("开始日期不能晚于到期日。", "UseCreditSaveValidator_2"),
    UseCreditSaveValidator_3("到期日不能为空。", "UseCreditSaveValidator_3"),
    UseCreditSaveValidator_4("业务编码“%s”对应的业务单据不存在或不符合额度使用配置。", "UseCreditSaveValidator_4"),
    UseCreditSaveValidator_5("业务编码“%s”重复，占用类业务申请编码须唯一。", "UseCreditSaveValidator_5"),
    UseCreditSaveValidator_6("业务占用金额不能为空。", "UseCreditSaveValidator_6"),
    UseCreditSaveValidator_7("使用额度不能为空。", "UseCreditSaveValidator_7"),
    UseCreditSaveValidator_8("同一批次中绑定id重复。", "UseCreditSaveValidator_8"),
    UseCreditSaveValidator_9("绑定id“%s”下已存在其他额度使用单。", "UseCreditSaveValidator_9"),
    UseCreditSaveValidator_10("同一占用单下存在未审核的释放单“%s”，请先处理。", "UseCreditSaveValidator_10"),
    /**
     * Takes two arguments: the business code, then the credit institution.
     */
    UseCreditSaveValidator_11("业务编码“%s”授信机构“%s”对应的业务单据分录不存在或不符合额度使用配置。", "UseCreditSaveValidator_11"),
    /**
     * Takes three arguments: the business code, the releasable amount and the amount to release.
     * String.format prints each one through its toString.
     */
    UseCreditSubmitValidator_6("业务编码“%s”的可释放金额%s小于本次释放金额%s。", "UseCreditSubmitValidator_6"),
    UseCreditSubmitValidator_7("业务编码“%s”的绑定单据及分录已被额度使用单“%s”使用。", "UseCreditSubmitValidator_7"),
    UseCreditSubmitValidator_8("单据“%s”与单据“%s”的绑定单据及分录重复。", "UseCreditSubmitValidator_8"),
    UseCreditSubmitValidator_9("业务编码“%s”与单据“%s”的绑定单据及分录重复。", "UseCreditSubmitValidator_9"),
    /**
     * Takes the loan bill first, then its contract.
     */
    UseCreditSubmitValidator_10("放款单“%s”关联的合同“%s”已占用授信额度，不能重复占用。", "UseCreditSubmitValidator_10"),
    /**
     * Takes three arguments: the business code, the credit institution and the occupiable amount.
     */
    UseCreditSubmitValidator_11("业务编码“%s”授信机构“%s”的业务占用金额须等于业务单据可占用金额%s。", "UseCreditSubmitValidator_11"),
    UseCreditSubmitValidator_12("业务编码“%s”对应合同下的放款单“%s”已占用授信额度，不能再占用。", "UseCreditSubmitValidator_12"),
    /**
     * Its only content is the business code followed by a colon.
     */
    UseCreditAuditLimitValidator_0("业务编码“%s”：", "UseCreditAuditLimitValidator_0"),
    UseCreditAutoReleaseValidator_0("业务编码“%s”：仅占用变更类型为占用的单据能操作释放。", "UseCreditAutoReleaseValidator_0"),
    UseCreditAutoReleaseValidator_1("业务编码“%s”：占用的授信额度为固定额度，不能操作释放。", "UseCreditAutoReleaseValidator_1"),
    UseCreditAutoReleaseValidator_2("业务编码“%s”：除其他单据外的单据不允许手动释放。", "UseCreditAutoReleaseValidator_2"),
    UseCreditAutoReleaseValidator_3("业务编码“%s”：仅已审核的单据能操作释放。", "UseCreditAutoReleaseValidator_3"),
    UseCreditAutoReleaseValidator_4("业务编码“%s”：使用额度小于已释放额度，不能操作释放。", "UseCreditAutoReleaseValidator_4"),
    UseCreditAutoReleaseValidator_6("业务编码“%s”：业务占用金额已全部释放，不能操作释放。", "UseCreditAutoReleaseValidator_6"),
    UseCreditAutoReleaseValidator_7("业务编码“%s”：到期日须达到当前日期，才能操作释放。", "UseCreditAutoReleaseValidator_7");

    /**
     * The default text handed to ResManager together with the key.
     */
    private final String message;
    /**
     * The resource id under which the localized text is looked up.
     */
    private final String key;

    CreditmBusResourceEnum(String message, String key) {
        this.message = message;
        this.key = key;
    }

    /**
     * 加载提示信息，并以参数填充其中的%s
     */
    public String loadKDString(Object... args) {
        // Every lookup uses the fixed project name, so all constants resolve in the same resource
        // project.
        String text = ResManager.loadKDString(message, key, "tmc-creditm-business");
        // With no arguments the loaded text is returned unformatted. With arguments, String.format
        // throws MissingFormatArgumentException when there are fewer arguments than %s markers,
        // and ignores any extra arguments.
        return args.length == 0 ? text : String.format(text, args);
    }
}
