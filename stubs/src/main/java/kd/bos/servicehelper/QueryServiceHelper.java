package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.Store.Mode;
import kd.bos.orm.query.QFilter;

/** Stand-in for the hosting platform: flat query rows (a reference is its id). */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(null, null);
        rows.addAll(Arrays.asList(Store.select(EntityMetadataCache.getDataEntityType(entity), selectFields, filters, null, Mode.FLAT)));
        return rows;
    }
}
