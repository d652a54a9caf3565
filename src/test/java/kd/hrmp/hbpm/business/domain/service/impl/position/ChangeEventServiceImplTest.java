/*
 * Checks what ChangeEventServiceImpl.handleChangeEvent writes for a batch of position versions:
 * event summaries and details, operation details, change messages, change records and wait-sync
 * logs. It also checks that delEvent removes the events again. A second test drives a rename
 * through PositionServiceApplicationImpl.changePosition and checks that the reason, the
 * explanation and the current user reach both the event and the message. The first test's finally
 * clears pending message ids and runs commonSyncPositions, so its queued logs are processed before
 * other tests run.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import static kd.hrmp.hbpm.business.domain.service.impl.position.EventTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.position.PositionFixture;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

class ChangeEventServiceImplTest {

    @Test
    void handleChangeEventWritesEventsMessagesChangeDetailsAndSyncLogsAndDelEventRemovesEvents() {
        // Both positions use scene 1020. Only a gets a before-image, an unsaved row with id 5
        // carrying a's boid.
        DynamicObject a = position(0, "1", 1020L, 1020L);
        DynamicObject b = position(0, "1", 1020L, 1020L);
        DynamicObject beforeA = POSITIONS.generateEmptyDynamicObject();
        beforeA.set("id", 5L);
        beforeA.set("boid", a.getLong("boid"));
        beforeA.set("enable", "1");
        List<Long> boids = List.of(a.getLong("boid"), b.getLong("boid"));
        ChangeEventServiceImpl service = new ChangeEventServiceImpl();
        try {
            // The map ties a's version id to bill id 77, so only a's summary should carry a
            // billid.
            service.handleChangeEvent("10", new DynamicObject[]{beforeA}, new DynamicObject[]{a, b},
                    Map.of(a.getLong("id"), 77L), false, true);

            // Events are found by boid: one summary and one detail per position.
            DynamicObject[] sums = rows("hbpm_changetransum", "targetposition", boids);
            assertEquals(2, sums.length);
            assertEquals(2, rows("hbpm_changetrandetail", "targetposition", boids).length);
            Map<Long, DynamicObject> sumByPosition = Arrays.stream(sums).collect(Collectors.toMap(s -> s.getLong("targetposition"), s -> s));
            assertEquals(77L, sumByPosition.get(a.getLong("boid")).getLong("billid"));
            assertEquals("1020", sumByPosition.get(a.getLong("boid")).getString("changescene"));
            long eventA = sumByPosition.get(a.getLong("boid")).getLong("event");
            Map<Long, List<DynamicObject>> opDetails = service.getOpdetailByEventIds(
                    Arrays.stream(sums).map(s -> s.getLong("event")).collect(Collectors.toList()));
            assertEquals(2, opDetails.size());
            // a's operation detail links before id 5 to a's saved version id.
            assertEquals(5L, opDetails.get(eventA).get(0).getLong("beforeposition"));
            assertEquals(a.getLong("id"), opDetails.get(eventA).get(0).getLong("afterposition"));

            DynamicObject[] msgs = rows("hbpm_changemsg", "position", boids);
            assertEquals(2, msgs.length);
            // Messages are stored unsent with sendstate "0"; ChangeMsgService does the sending.
            assertEquals("0", msgs[0].getString("sendstate"));
            assertEquals(2, rows("hbpm_chgrecord", "position", boids).length);
            DynamicObject logA = log(a, "addOrUpdatePosition");
            // The change also leaves a waiting sync log for a, which copies the position number.
            assertEquals(SyncStatusEnum.WAIT_SYNC.getCode(), logA.getString("syncstatus"));
            assertEquals(a.getString("number"), logA.getString("number"));

            // Deleting by boid removes the summaries, the details and the operation details
            // reached through a's event id.
            service.delEvent(boids);
            assertEquals(0, rows("hbpm_changetransum", "targetposition", boids).length);
            assertEquals(0, rows("hbpm_changetrandetail", "targetposition", boids).length);
            assertEquals(0, service.getOpdetailByEventIds(List.of(eventA)).size());
        } finally {
            new ChangeMsgServiceImpl().clear();
            IBosPositionService.getInstance().commonSyncPositions();
        }
    }

    @Test
    void aChangeCarriesItsReasonExplanationAndUserIntoItsEventAndMessage() {
        // An empty reason row is stored only so that its id can be used as changedesc.
        DynamicObject reason = new HRBaseServiceHelper("hbpm_changereason").generateEmptyDynamicObject();
        new HRBaseServiceHelper("hbpm_changereason").save(new DynamicObject[]{reason});
        DynamicObject saved = PositionFixture.save(PositionFixture.position("clerk", PositionFixture.org(), null, "2"))[0];
        DynamicObject change = PositionFixture.renamed(saved, "clerk2", 0);
        change.set("changedesc", reason.getLong("id"));
        change.set("changeexplain", "reorganised");
        DynamicObject version = new PositionServiceApplicationImpl().changePosition(new ArrayList<>(List.of(change)), true)[0];

        // The event is matched by boid and scene 1020. Its changereason holds the reason id as
        // text, while the message is found by the returned version's id.
        DynamicObject event = PositionFixture.rows("hbpm_changetransum", new QFilter("targetposition", "=", saved.getLong("boid")),
                new QFilter("changescene", "=", "1020"))[0];
        assertEquals(reason.getString("id"), event.getString("changereason"));
        DynamicObject msg = rows("hbpm_changemsg", "position", List.of(version.getLong("id")))[0];
        assertEquals(reason.getLong("id"), msg.getLong("changereason.id"));
        assertEquals("reorganised", msg.getString("changedesc"));
        // changeuser stores the current user's id as a string.
        assertEquals(String.valueOf(RequestContext.get().getCurrUserId()), msg.getString("changeuser"));
    }
}
