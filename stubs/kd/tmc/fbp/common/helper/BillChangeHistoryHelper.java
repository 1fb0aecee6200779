// Stand-in for the treasury framework (kd.tmc.fbp): stores a snapshot record of a changed bill.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillChangeHistoryHelper {
    public static void addChangeHistory(Long srcId, String srcEntity, String srcBillNo, String comment,
                                        String changeType, DynamicObject bill) {
        DynamicObject history = new DynamicObject("tmc_billchangehistory");
        history.set("srcbillid", srcId);
        history.set("srcentity", srcEntity);
        history.set("srcbillno", srcBillNo);
        history.set("comment", comment);
        history.set("changetype", changeType);
        history.set("billentity", bill.getDynamicObjectType().getName());
        history.set("billid", bill.getPkValue());
        history.set("bill", TmcDataServiceHelper.clone(bill));
        SaveServiceHelper.save(new DynamicObject[]{history});
    }
}
