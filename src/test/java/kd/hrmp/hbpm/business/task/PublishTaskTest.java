/*
 * Checks that PublishTask reconciles stored change messages with the message centre. The receive
 * states of a published message's consumers are copied back, and a message stored with send state
 * 2 but found published is set to 1. A message with state 2 that was never published keeps 2.
 */
package kd.hrmp.hbpm.business.task;

import static kd.hrmp.hbpm.business.domain.service.impl.position.EventTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.HBPMMsgRepository;

class PublishTaskTest {

    /**
     * Saves a change message with a fresh number, change operate 1010 and the given send state. A
     * non-zero subscription adds one consumer row with recstatus C, and published also sends the
     * message through the producer helper under the hbpm_position_add publish number.
     */
    private static DynamicObject msg(String sendState, long subscription, boolean published) {
        DynamicObject msg = new HRBaseServiceHelper("hbpm_changemsg").generateEmptyDynamicObject();
        String number = String.valueOf(ORM.create().genLongId("hbpm_changemsg"));
        msg.set("number", number);
        msg.set("changeoperate", 1010L);
        msg.set("sendstate", sendState);
        if (subscription != 0) {
            DynamicObject consumer = new DynamicObject(msg.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            consumer.set("subscribebd", subscription);
            consumer.set("recstatus", "C");
            msg.getDynamicObjectCollection("entryentity").add(consumer);
        }
        HBPMMsgRepository.getInstance().saveBatch(List.of(msg));
        if (published) {
            HRProducerServiceHelper.publishAction(Map.of("msgNumber", number, "actionId", 1010L, "msgPubNo", "hbpm_position_add"));
        }
        return msg;
    }

    /**
     * Reads the message back from the store by id so the task's writes are seen.
     */
    private static DynamicObject reload(DynamicObject msg) {
        return rows("hbpm_changemsg", "id", List.of(msg.getLong("id")))[0];
    }

    @Test
    void executeCopiesReceiveStatesAndSendStatesBackFromTheMessageCentre() {
        long subscription = subscription("hbpm_position_add");
        DynamicObject sent = msg("1", subscription, true);
        DynamicObject failedButPublished = msg("2", 0, true);
        DynamicObject failed = msg("2", 0, false);
        // the consumer has received the sent message
        HRBaseServiceHelper centre = new HRBaseServiceHelper("hrcs_msgcenter");
        // The centre's copy is found by the message number, and every receipt on it is set to B
        // before the task runs.
        DynamicObject published = rows("hrcs_msgcenter", "number", List.of(sent.getString("number")))[0];
        published.getDynamicObjectCollection("entryentity").forEach(receipt -> receipt.set("recstatus", "B"));
        centre.save(new DynamicObject[]{published});

        new PublishTask().execute(RequestContext.get(), new HashMap<>());

        // B reaches the stored consumer row, the failed-but-published message now holds 1, and the
        // unpublished one still holds 2.
        assertEquals("B", reload(sent).getDynamicObjectCollection("entryentity").get(0).getString("recstatus"));
        assertEquals("1", reload(failedButPublished).getString("sendstate"));
        assertEquals("2", reload(failed).getString("sendstate"));
    }
}
