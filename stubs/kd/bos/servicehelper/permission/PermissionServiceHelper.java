// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.permission.model.PermResult;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /**
     * Records each non-empty group {entity, app, new entity, new permission item, Long[] orgs}
     * as a "perm_authupgrade" object (orgs joined by commas, empty for all) and writes one line
     * per group; a group of another shape makes the answer not ok.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> groups, StringBuilder info) {
        boolean ok = true;
        for (Object[] g : groups) {
            if (g == null || g.length == 0) {
                continue;
            }
            if (g.length != 5 || !(g[0] instanceof String && g[1] instanceof String
                    && g[2] instanceof String && g[3] instanceof String)) {
                info.append("malformed group: ").append(Arrays.deepToString(g)).append('\n');
                ok = false;
                continue;
            }
            StringBuilder orgs = new StringBuilder();
            if (g[4] instanceof Object[]) {
                for (Object org : (Object[]) g[4]) {
                    orgs.append(orgs.length() == 0 ? "" : ",").append(org);
                }
            }
            DynamicObject auth = new DynamicObject("perm_authupgrade");
            auth.set("entitynum", g[0]);
            auth.set("appid", g[1]);
            auth.set("newentitynum", g[2]);
            auth.set("permitemid", g[3]);
            auth.set("orgs", orgs.toString());
            DataStore.put(auth);
            info.append(g[0]).append(" -> ").append(g[2]).append('/').append(g[3]).append(": authorized\n");
        }
        return new PermResult(ok);
    }
}
