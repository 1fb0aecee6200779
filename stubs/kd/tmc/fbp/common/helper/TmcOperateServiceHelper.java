// Stand-in for the treasury framework (kd.tmc.fbp): runs operations through the host's operation engine.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String op, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    public static OperationResult execOperate(String op, String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate(op, entity, objs, option);
    }
}
