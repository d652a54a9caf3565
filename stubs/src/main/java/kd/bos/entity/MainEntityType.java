package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the hosting platform: a main entity type, read from schema/&lt;entity&gt;.schema. */
public class MainEntityType extends EntityType {
    private final String table;

    public MainEntityType(String name, String table) {
        super(name);
        this.table = table;
    }

    /** The table name. */
    public String getAlias() {
        return table;
    }

    /**
     * Every entity gets the fixed key hr in this stub, where the platform takes the route key from
     * each entity's metadata.
     */
    public String getDBRouteKey() {
        return "hr";
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicObjectType e : entries.values()) {
            all.put(e.getName(), (EntityType) e);
        }
        return all;
    }
}
