/*
 * Follows one change message from storage to publication. handleChangeEvent stores it with a title
 * naming the position number and with Base64-encoded, Java-serialised parameters. sendMsg
 * publishes it asynchronously to the subscriber created for hbpm_position_change. retrySend
 * publishes it again and counts the retry. Publication is observed through the row's sendstate,
 * its consumer entries and the hrcs_msgcenter rows that share the message number.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import static kd.hrmp.hbpm.business.domain.service.impl.position.EventTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;

class ChangeMsgServiceImplTest {

    @Test
    void changeMessagesAreStoredThenPublishedBySendMsgAndAgainByRetrySend() throws Exception {
        long subscriptionId = subscription("hbpm_position_change");
        DynamicObject position = position(0, "1", 1020L, 1020L);
        List<Long> boids = List.of(position.getLong("boid"));
        ChangeMsgService msgService = new ChangeMsgServiceImpl();
        // message ids other tests left on this thread are not sent here
        msgService.clear();

        new ChangeEventServiceImpl().handleChangeEvent("10", null, new DynamicObject[]{position}, null, false, true);
        DynamicObject stored = rows("hbpm_changemsg", "position", boids)[0];
        assertTrue(stored.getString("msgtitle").contains(position.getString("number")));
        // The parameters decode to a map whose eventId equals the stored message's number.
        Map<?, ?> params = (Map<?, ?>) new ObjectInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(stored.getString("msgparams")))).readObject();
        assertEquals(position.getLong("boid"), params.get("boid"));
        assertEquals(stored.getString("number"), params.get("eventId"));

        msgService.sendMsg();
        // await polls up to 100 times, 50 ms apart (about 5 seconds), and returns without failing,
        // so the next assertion reports a timeout.
        await(() -> "1".equals(rows("hbpm_changemsg", "position", boids)[0].getString("sendstate")));
        DynamicObject sent = rows("hbpm_changemsg", "position", boids)[0];
        assertEquals("1", sent.getString("sendstate"));
        // The subscription created above must appear among the consumers with recstatus "C".
        assertTrue(sent.getDynamicObjectCollection("entryentity").stream().anyMatch(consumer ->
                consumer.getLong("subscribebd.id") == subscriptionId && "C".equals(consumer.getString("recstatus"))));
        List<String> number = List.of(sent.getString("number"));
        assertEquals(1, rows("hrcs_msgcenter", "number", number).length);

        // A retry raises retrytimes from 0 to 1 and adds a second message-centre row under the
        // same number.
        msgService.retrySend(new DynamicObject[]{sent});
        assertEquals(1, rows("hbpm_changemsg", "position", boids)[0].getInt("retrytimes"));
        assertEquals(2, rows("hrcs_msgcenter", "number", number).length);
    }
}
