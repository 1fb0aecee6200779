// Stand-in for the treasury framework (kd.tmc.fbp): upgrade service appending permission-item authorizations.
package kd.tmc.fbp.service.common;

import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractAuthUpgradeService implements IUpgradeService {
    /** 授权参数组：实体、应用、新实体、新权限项、业务单元 */
    protected abstract List<Object[]> getAppIdEntNumMapObjList();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder info = new StringBuilder();
        PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(getAppIdEntNumMapObjList(), info);
        result.setSuccess(permResult.isOk());
        if (!permResult.isOk()) {
            result.setErrorInfo(info.toString());
        }
        result.setLog("Process End");
        return result;
    }
}
