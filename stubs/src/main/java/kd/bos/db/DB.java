package kd.bos.db;

import kd.bos.orm.ORM;

/** Stand-in for the hosting platform: global ids. */
public class DB {
    public static long[] genGlobalLongIds(int count) {
        return ORM.create().genLongIds(null, count);
    }
}
