/*
 * Gives every test method the same starting data by reloading the in-memory store before each
 * test. op, load and save are thin wrappers that subclasses use to run operations and read or
 * write single objects.
 */
package kd.tmc.creditm;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 测试基类：每个测试前把示例数据 example/creditm.json 载入内存库，经操作引擎运行操作
 */
public abstract class CreditmTestBase {

    @BeforeEach
    void loadExample() throws IOException {
        DataStore.loadJson(new File("example/creditm.json"));
    }

    /** 运行操作，vars 为 name=value 形式的操作变量 */
    protected static OperationResult op(String opKey, String entity, long id, String... vars) {
        OperateOption option = OperateOption.create();
        for (String var : vars) {
            // Splits on the first '=' only, so values may contain '='. A var without '=' throws
            // ArrayIndexOutOfBoundsException.
            String[] nameValue = var.split("=", 2);
            option.setVariableValue(nameValue[0], nameValue[1]);
        }
        // The operation runs on a single id. Tests assert on the result's success id and error
        // message lists.
        return TmcOperateServiceHelper.execOperate(opKey, entity, new Object[]{id}, option);
    }

    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    protected static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
