/*
 * Runs the import/export and operation permission upgrade services and checks the perm_authupgrade
 * records they add: the expected count, and at least one for the given entity and permission item.
 */
package kd.tmc.creditm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.tmc.creditm.CreditmTestBase;
import kd.tmc.creditm.business.upgrade.ImportAndExportAuthUpgradeService;
import kd.tmc.creditm.business.upgrade.OpAuthUpgradeService;

public class UpgradeJobsTest extends CreditmTestBase {

    /**
     * The count is taken right before each run, so the two calls in authUpgrades do not affect
     * each other's check. The assertions do not depend on the version or script arguments.
     */
    private static void assertUpgrade(IUpgradeService service, int auths, String entity, String permItem) {
        int before = DataStore.all("perm_authupgrade").size();
        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "tmc", "x.sql").isSuccess());
        assertEquals(before + auths, DataStore.all("perm_authupgrade").size());
        assertTrue(DataStore.all("perm_authupgrade").stream().anyMatch(a -> entity.equals(a.getString("entitynum"))
                && permItem.equals(a.getString("permitemid"))));
    }

    /** 引入引出与操作权限升级：成功并写入授权 */
    @Test
    void authUpgrades() {
        assertUpgrade(new ImportAndExportAuthUpgradeService(), 3, "creditm_distributionrpt", "4730fc9f000004ae");
        assertUpgrade(new OpAuthUpgradeService(), 2, "cfm_creditlimit", "3C48328SEO37");
    }
}
