package kd.hrmp.hbpm.common.constants;

import kd.bos.db.DBRoute;

/**
 * Constants of positions.
 */
public final class PositionConstants {
    /** Database route of the module's tables. */
    public static final DBRoute DB_ROUTE_HBPM = new DBRoute("hr");

    private PositionConstants() {
    }
}
