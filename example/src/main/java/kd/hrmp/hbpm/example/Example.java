/*
 * Drives the position module from a main method. It stores a sync setting and two admin orgs,
 * saves two linked positions, publishes their change messages and prints what was stored. It then
 * runs four scheduled tasks and prints the resulting platform positions, change messages, recorded
 * operations and disabled jobs. Order matters throughout: the orgs exist before the positions that
 * point at them, sendMsg follows savePosition on the same thread, and the pending clerk version is
 * stored before the tasks run. Rows are built by position() and save(), which both take
 * alternating field names and values.
 */
package kd.hrmp.hbpm.example;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.mservice.HaosMServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.task.PosistionFutureEffectTask;
import kd.hrmp.hbpm.business.task.PositionSynBosAllTask;
import kd.hrmp.hbpm.business.task.PositionSynBosTask;
import kd.hrmp.hbpm.business.task.PublishTask;

/**
 * Plays the host platform's part (not packaged): puts a small data set into the stand-in store, calls the
 * module's entry points the way the platform's forms, operations and scheduler would, and prints what they stored.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        // the platform's setting that switches the position sync on, and two admin orgs
        save("haos_odcconfigparam", "number", "isPositionSyncPlatform", "value", "1");
        // Midnight thirty days ago in the system time zone, used as bsed for the orgs and
        // positions so that their start dates already lie in the past.
        Date since = Date.from(LocalDate.now().minusDays(30).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // id and boid get the same generated id; the Sales org below does the same and points at
        // this org through parentorg.
        long root = ORM.create().genLongId("haos_adminorghr");
        save("haos_adminorghr", "id", root, "boid", root, "iscurrentversion", "1", "number", "ORG-1", "name", "Head office", "bsed", since);
        long dept = ORM.create().genLongId("haos_adminorghr");
        save("haos_adminorghr", "id", dept, "boid", dept, "iscurrentversion", "1", "number", "ORG-2", "name", "Sales",
            "parentorg", root, "bsed", since);

        // a form saves two new positions, one under the other
        DynamicObject head = position("Sales director", dept, 0L, "1", since);
        // The clerk can name the director as parent before anything is saved because position()
        // assigns the id itself; isleader is "1" for the director and "2" for the clerk.
        DynamicObject clerk = position("Sales clerk", dept, head.getLong("id"), "2", since);
        // List.of gives an unmodifiable list, so it is copied into an ArrayList before being
        // handed to savePosition.
        List<DynamicObject> positions = new ArrayList<>(List.of(head, clerk));
        new PositionServiceApplicationImpl().savePosition(positions, new HashMap<>());
        // after the commit the platform's operation publishes the change messages stored on this thread
        new ChangeMsgServiceImpl().sendMsg();
        // Reads both positions back by boid and prints the name reached through the parent
        // reference and the id of the linked work role.
        for (DynamicObject pos : PositionQueryRepository.getInstance()
                .queryPositionsById(List.of(head.getLong("boid"), clerk.getLong("boid")))) {
            System.out.println("position " + pos.getString("number") + " " + pos.getString("name") + " parent "
                + pos.getString("parent.name") + " work role " + pos.getLong("workrole.id"));
        }
        // Lists current relations of reporting type 1010, the system relation that
        // ReportingRelationServiceApplicationImpl builds between a position's work role and its
        // parent's.
        for (DynamicObject rel : new HRBaseServiceHelper("hbpm_reportingrelation").query("role.name,parent.name",
                new QFilter[] {new QFilter("reportingtype", "=", 1010L), new QFilter("iscurrentversion", "=", "1")})) {
            System.out.println("reporting relation " + rel.getString("role.name") + " -> " + rel.getString("parent.name"));
        }
        // Looks up the Sales org by its number as of the current moment.
        System.out.println("admin org by number: " + HaosMServiceHelper.haosBatchGetSupOrgTeamInfo(List.of("ORG-2"), new Date()));

        // the scheduler runs the module's tasks (publishing above runs on a pool thread: give it a moment)
        Thread.sleep(500L);
        // a version of the clerk that was saved ahead and whose day has come, still pending
        save("hbpm_positionhr", "boid", clerk.getLong("boid"), "name", "Sales clerk", "adminorg", dept,
            "iscurrentversion", "0", "datastatus", "0", "bsed", since, "createmode", "1");
        // The four tasks share this thread's request context, each gets an empty parameter map,
        // and they run in the order written.
        RequestContext context = RequestContext.get();
        new PositionSynBosTask().execute(context, new HashMap<>());
        new PublishTask().execute(context, new HashMap<>());
        new PosistionFutureEffectTask().execute(context, new HashMap<>());
        new PositionSynBosAllTask().execute(context, new HashMap<>());
        // Asks the platform's user service for the positions under both boids and prints each
        // number and name.
        UserServiceHelper.getPositions(List.of(head.getLong("boid"), clerk.getLong("boid")), true).values().forEach(
            p -> System.out.println("platform position " + p.getNumber() + " " + p.getName()));
        for (DynamicObject msg : new HRBaseServiceHelper("hbpm_changemsg").query("id,sendstate", new QFilter[0])) {
            System.out.println("change message " + msg.getLong("id") + " send state " + msg.getString("sendstate"));
        }
        // Prints each entry of OperationServiceImpl.RECORDED with its operation key, entity and
        // number of rows.
        OperationServiceImpl.RECORDED.forEach(op -> System.out.println("recorded operation " + op.opKey() + " on "
            + op.entityNumber() + " (" + op.objects().length + " rows)"));
        ScheduleManager schedule = ServiceFactory.getService(ScheduleManager.class);
        System.out.println("disabled jobs " + schedule.disabledJobs + ", schedules " + schedule.disabledSchedules);
        // System.exit ends the JVM even if pool threads, such as the one that publishes messages,
        // are still running.
        System.exit(0);
    }

    /**
     * Builds an unsaved position row with a fresh id, the number "POS-" plus that id, and fixed
     * flags; a parent of 0 means no parent and is stored as null.
     */
    private static DynamicObject position(String name, long org, long parent, String isleader, Date bsed) {
        long id = ORM.create().genLongId("hbpm_positionhr");
        DynamicObject pos = new HRBaseServiceHelper("hbpm_positionhr").generateEmptyDynamicObject();
        Object[] values = {"id", id, "number", "POS-" + id, "name", name, "adminorg", org, "parent", parent == 0 ? null : parent,
            "isleader", isleader, "issensitive", "0", "createmode", "1", "enable", "1", "initstatus", "2", "bsed", bsed};
        // Steps by two, so an even index is a field name and the next one its value; a list of odd
        // length fails on values[i + 1] with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            pos.set((String) values[i], values[i + 1]);
        }
        return pos;
    }

    /**
     * Stores one row of the given entity from alternating pairs; for example, save("e", "number",
     * "N", "name", "X") sets number to N and name to X, then saves it at once.
     */
    private static void save(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[] {row});
    }
}
