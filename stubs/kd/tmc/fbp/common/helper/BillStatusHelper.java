// Stand-in for the treasury framework (kd.tmc.fbp): bill statuses of configured scenes.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.enums.BillStatusEnum;

public class BillStatusHelper {
    /** 场景下的单据状态："notInProcess" 为已审核，其他场景无配置 */
    public static List<String> getCustomSceneStatusList(String scene, String entity) {
        List<String> statuses = new ArrayList<>();
        if ("notInProcess".equals(scene)) {
            statuses.add(BillStatusEnum.AUDIT.getValue());
        }
        return statuses;
    }
}
