package kd.hrmp.hbpm.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.common.util.LocalDateRange;

/**
 * Reads and writes the bsed/bsled range of history-model objects as days in the system zone; an
 * empty bsled is open (2999-12-31).
 */
public class LocalDateRangeUtils {
    /** The end of an open version. */
    private static final LocalDate OPEN_END = LocalDate.of(2999, 12, 31);

    public static LocalDateRange getEffectRange(DynamicObject dy) {
        Date bsled = dy.getDate("bsled");
        return new LocalDateRange(toLocalDate(dy.getDate("bsed")), bsled == null ? OPEN_END : toLocalDate(bsled));
    }

    public static void setEffectRange(DynamicObject dy, LocalDateRange range) {
        dy.set("bsed", toDate(range.getStart()));
        dy.set("bsled", toDate(range.getEnd()));
    }

    public static Date getMinDate(List<Date> dates) {
        return dates.stream().filter(Objects::nonNull).min(Date::compareTo).orElse(null);
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
