/*
 * Runs after the upgrade SQL and extends permission authorizations by handing a fixed parameter
 * list to PermissionServiceHelper.appendPermItemAuthUpgrade. Success or failure is reported
 * through an UpgradeResult, while any exception is logged and rethrown as a KDBizException.
 */
package kd.tmc.creditm.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportAndExportAuthUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(ImportAndExportAuthUpgradeService.class);
    /**
     * 参数构成：
     * 权限的业务实体编号、权限项编号、需要关联的新功能中心下的权限项（每一项都新建的是新功能中心新增功能，每一组只有一个元素）、新功能中心授权业务单元{}代表全量授权
     * 多个权限项写成多个组，每两个一组，即每写一个数组、写一个空数组
     */
    private static List<Object[]> param = Arrays.asList(

            new Object[]{"creditm_limitsumrpt","47150e89000000ac","creditm_limitsumrpt","4730fc9f000004ae", new Long[]{}},
            new Object[]{},

            new Object[]{"creditm_limitdetailrpt","47150e89000000ac","creditm_limitdetailrpt","4730fc9f000004ae", new Long[]{}},
            new Object[]{},

            new Object[]{"creditm_distributionrpt","47150e89000000ac","creditm_distributionrpt","4730fc9f000004ae", new Long[]{}},
            new Object[]{}
    
    );


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level stays "warning" whether the step succeeds or fails.
        result.setEl("warning");
        try {
            result.setLog("Process Start");
            // Collects the helper's processing messages, which become the error info only when the
            // result is not ok.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(param, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Overwrites the "Process Start" text, so a finished run keeps only "Process End".
            result.setLog("Process End");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "Process Exception";
            logger.warn(errorInfo, e);
            // The result filled in this block is never returned, because the exception is rethrown
            // with its printed stack trace appended.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }

        return result;
    }

}
