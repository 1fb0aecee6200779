// Stand-in for the treasury framework (kd.tmc.fbp): base class of operation validators.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {
    /** 待校验的数据，由操作引擎设置 */
    protected ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, List<String>> errorMessages = new LinkedHashMap<>();

    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** 校验错误（按数据），由操作引擎读取 */
    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errorMessages;
    }
}
