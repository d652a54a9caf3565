/*
 * Immutable inclusive day range with an overlap test and an intersection.
 */
package kd.hrmp.hbpm.common.util;

import java.time.LocalDate;

/**
 * A range of days, both ends inclusive.
 */
public final class LocalDateRange {
    private final LocalDate start;
    private final LocalDate end;

    public LocalDateRange(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }

    /**
     * Both ends count, so ranges that share only an end day overlap: 1–5 and 5–9 overlap on day 5.
     */
    public boolean overlaps(LocalDateRange other) {
        return !start.isAfter(other.end) && !other.start.isAfter(end);
    }

    /**
     * Keeps the later start and the earlier end, so 1–5 with 3–9 gives 3–5. Disjoint ranges yield
     * a start after the end, so check overlaps first.
     */
    public LocalDateRange intersection(LocalDateRange other) {
        LocalDate s = start.isAfter(other.start) ? start : other.start;
        LocalDate e = end.isBefore(other.end) ? end : other.end;
        return new LocalDateRange(s, e);
    }
}
