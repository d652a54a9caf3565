package kd.bos.db;

/** Stand-in for the hosting platform: a database route (the stand-in has one database). */
public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
