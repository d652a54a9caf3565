// Stand-in for the hosting platform: the schedule service; it records the jobs and schedules
// disabled.
package kd.bos.schedule.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleManager {
    public final List<String> disabledJobs = new CopyOnWriteArrayList<>();
    public final List<String> disabledSchedules = new CopyOnWriteArrayList<>();

    public void disableJob(String jobId) {
        disabledJobs.add(jobId);
    }

    public void disableSchedule(String scheduleId) {
        disabledSchedules.add(scheduleId);
    }
}
