package kd.hrmp.hbpm.common.constants;

import kd.bos.db.DBRoute;

/**
 * Constants of positions.
 */
public final class PositionConstants {
    /** Database route of the module's tables. */
    public static final DBRoute DB_ROUTE_HBPM = new DBRoute("hr");

    /** Team type (and org type) "position" of duty and work roles: id of the haos_orgteamtype row. */
    public static final long ORGTEAM_TEAMTYPE_POSITION = 1010L;

    private PositionConstants() {
    }
}
