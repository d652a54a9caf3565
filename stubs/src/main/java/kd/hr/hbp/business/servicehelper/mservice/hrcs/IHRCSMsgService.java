// Stand-in for the hosting platform: the hrcs message-centre service (called through HRMServiceHelper). It answers
// from the store: subscriptions in hrcs_msgsubscribe, published messages in hrcs_msgcenter.
package kd.hr.hbp.business.servicehelper.mservice.hrcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHRCSMsgService {

    /** subInfoList: the subscribers of a publish number. */
    public static Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        List<Map<String, String>> subInfoList = new ArrayList<>();
        for (DynamicObject sub : new HRBaseServiceHelper("hrcs_msgsubscribe").queryOriginalArray("id,consumercloud,consumerapp",
                new QFilter[]{new QFilter("msgpubno", "=", msgPubNo)})) {
            Map<String, String> info = new HashMap<>();
            info.put("consumerCloudId", sub.getString("consumercloud"));
            info.put("consumerAppId", sub.getString("consumerapp"));
            info.put("businessTypeId", sub.getString("id"));
            subInfoList.add(info);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("subInfoList", subInfoList);
        return result;
    }

    /** For each {msgNumber, actionId} that was published: {msgNumber, dataList: [{subscribeBD, recStatus}]}. */
    public static List<Map<String, Object>> getMsgCenterListInfo(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> param : params) {
            DynamicObject[] msgs = new HRBaseServiceHelper("hrcs_msgcenter").loadDynamicObjectArray(new QFilter[]{
                    new QFilter("number", "=", param.get("msgNumber")), new QFilter("action", "=", param.get("actionId"))});
            if (msgs.length == 0) {
                continue;
            }
            List<Map<String, Object>> dataList = new ArrayList<>();
            for (DynamicObject msg : msgs) {
                for (DynamicObject receipt : msg.getDynamicObjectCollection("entryentity")) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("subscribeBD", receipt.getLong("subscribe.id"));
                    data.put("recStatus", receipt.getString("recstatus"));
                    dataList.add(data);
                }
            }
            Map<String, Object> info = new HashMap<>();
            info.put("msgNumber", param.get("msgNumber"));
            info.put("dataList", dataList);
            result.add(info);
        }
        return result;
    }

    public static Boolean validateMsgIsDuplicate(QFilter[] filters) {
        return new HRBaseServiceHelper("hrcs_msgcenter").isExists(filters);
    }
}
