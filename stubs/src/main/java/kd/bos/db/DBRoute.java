package kd.bos.db;

/** Stand-in for the hosting platform: a database route (the stand-in has one database). */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
