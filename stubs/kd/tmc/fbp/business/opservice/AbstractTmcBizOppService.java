// Stand-in for the treasury framework (kd.tmc.fbp): base class of operation services.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    /** 操作变量，由操作引擎设置 */
    protected Map<String, String> operationVariable = new HashMap<>();

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus"));
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }
}
