// Stand-in for the hosting platform (HR base layer): publishes a message to the message centre, which here is
// the store entity hrcs_msgcenter with one receipt row per subscriber of the message's publish number.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class HRProducerServiceHelper {

    public static void publishAction(Map<String, Object> actionInfo) {
        HRBaseServiceHelper centre = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject msg = centre.generateEmptyDynamicObject();
        msg.set("number", actionInfo.get("msgNumber"));
        msg.set("action", actionInfo.get("actionId"));
        DynamicObjectCollection receipts = msg.getDynamicObjectCollection("entryentity");
        DynamicObject[] subscribers = new HRBaseServiceHelper("hrcs_msgsubscribe").queryOriginalArray("id",
                new QFilter[]{new QFilter("msgpubno", "=", actionInfo.get("msgPubNo"))});
        for (DynamicObject subscriber : subscribers) {
            DynamicObject receipt = new DynamicObject(receipts.getDynamicObjectType());
            receipt.set("subscribe", subscriber.getLong("id"));
            receipt.set("recstatus", "C");
            receipts.add(receipt);
        }
        centre.save(new DynamicObject[]{msg});
    }
}
