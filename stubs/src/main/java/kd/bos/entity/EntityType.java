package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the hosting platform: an entity or entry type. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name, false);
    }

    public Map<String, Field> getFields() {
        return fields;
    }
}
