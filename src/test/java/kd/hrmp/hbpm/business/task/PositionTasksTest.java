package kd.hrmp.hbpm.business.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PositionTasksTest {

    private static long futureRow(int bsed, String createmode) {
        DynamicObject row = new HRBaseServiceHelper("homs_position_future").generateEmptyDynamicObject();
        row.set("iscurrentversion", "0");
        row.set("datastatus", "0");
        row.set("bsed", new Date(System.currentTimeMillis() + bsed * 86_400_000L));
        row.set("createmode", createmode);
        new HRBaseServiceHelper("homs_position_future").save(new DynamicObject[] {row});
        return row.getLong("id");
    }

    @Test
    void futureEffectTaskRetriesOnlyDueFutureVersions() {
        long due = futureRow(0, "1");
        long later = futureRow(3, "1");
        long dark = futureRow(-1, "3");
        new PosistionFutureEffectTask().execute(RequestContext.get(), new HashMap<>());

        OperationServiceImpl.Recorded op = OperationServiceImpl.RECORDED.get(OperationServiceImpl.RECORDED.size() - 1);
        assertEquals("retry", op.opKey());
        List<Long> ids = Arrays.stream(op.objects()).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        assertTrue(ids.contains(due));
        assertFalse(ids.contains(later) || ids.contains(dark));
    }
}
