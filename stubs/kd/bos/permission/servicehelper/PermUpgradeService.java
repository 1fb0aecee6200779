// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {
    public String printMyStatckTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
