// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Command-line host: loads the data file into the store, runs one command and writes the store
 * back, so commands chain.
 * <pre>
 * FILE op ENTITY OPKEY ID[,ID...] [name=value ...]
 * FILE rpc CLASS METHOD JSON|@jsonfile
 * FILE upgrade CLASS
 * </pre>
 */
public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        String cmd = args.length > 1 ? args[1] : "";
        if (!("op".equals(cmd) && args.length >= 5 || "rpc".equals(cmd) && args.length == 5
                || "upgrade".equals(cmd) && args.length == 3)) {
            usage("");
        }
        File file = new File(args[0]);
        if (file.exists()) {
            DataStore.loadJson(file);
        }
        if ("op".equals(cmd)) {
            op(args);
        } else {
            Object target = null;
            try {
                target = Class.forName(args[2]).newInstance();
            } catch (ReflectiveOperationException e) {
                usage("cannot create " + args[2] + ": " + e);
            }
            Object snapshot = DataStore.snapshot();
            try {
                if ("rpc".equals(cmd)) {
                    String json = args[4].startsWith("@")
                            ? new String(Files.readAllBytes(new File(args[4].substring(1)).toPath()), StandardCharsets.UTF_8)
                            : args[4];
                    System.out.println(target.getClass().getMethod(args[3], String.class).invoke(target, json));
                } else {
                    UpgradeResult result = ((IUpgradeService) target).afterExecuteSqlWithResult("1.0", "", "", "");
                    System.out.println("success: " + result.isSuccess());
                    System.out.println("log: " + result.getLog());
                    System.out.println("errorInfo: " + result.getErrorInfo());
                }
            } catch (NoSuchMethodException e) {
                usage("no method " + args[3] + "(String) on " + args[2]);
            } catch (InvocationTargetException | RuntimeException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                DataStore.restore(snapshot);
                System.out.println("error: " + cause.getMessage());
            }
        }
        DataStore.saveJson(file);
    }

    private static void op(String[] args) {
        List<Object> ids = new ArrayList<>();
        for (String id : args[4].split(",")) {
            ids.add(id.trim().matches("-?\\d+") ? (Object) Long.valueOf(id.trim()) : id.trim());
        }
        OperateOption option = OperateOption.create();
        for (int i = 5; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 1) {
                usage("bad variable: " + args[i]);
            }
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[3], args[2], ids.toArray(), option);
        System.out.println("success: " + result.getSuccessPkIds());
        for (String msg : result.getErrorMessages()) {
            System.out.println(msg);
        }
    }

    private static void usage(String problem) {
        System.err.println((problem.isEmpty() ? "" : problem + "\n") + "usage: FILE op ENTITY OPKEY ID[,ID...] [name=value ...]"
                + " | FILE rpc CLASS METHOD JSON|@jsonfile | FILE upgrade CLASS");
        System.exit(2);
    }
}
