/*
 * Every read reaches Store.select on the entity type looked up from metadata when the helper is
 * built, and the read families differ only in the Mode they pass (QUERY, FLAT or LOAD); the
 * single-row forms return the first row or null. Both save and update write through Store.save.
 * deleteByFilter first queries the matching ids, then deletes by primary key. count reads the
 * entity named by its argument, not this helper's entity.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.Store.Mode;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the HR base platform: reads and writes one entity in the store. query* give the selected fields
 * and id (references as objects), queryOriginal* flat rows (references as ids), load* full objects.
 */
public class HRBaseServiceHelper {
    private final MainEntityType type;

    public HRBaseServiceHelper(String entityName) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.select(type, selectFields, filters, orderBy, Mode.QUERY);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter("id", "=", pk));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return Store.select(type, selectFields, filters, orderBy, Mode.FLAT);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        DynamicObject[] rows = queryOriginalArray(selectFields, new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Store.select(type, null, filters, null, Mode.LOAD);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadSingle(Object pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public boolean isExists(QFilter[] filters) {
        return query("id", filters).length > 0;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public int count(String entityName, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query("id", filters).length;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type);
    }

    public DynamicObject[] save(DynamicObject[] objects) {
        Store.save(type, objects);
        return objects;
    }

    public Object save(DynamicObject object) {
        return save(new DynamicObject[]{object})[0].getPkValue();
    }

    public void update(DynamicObject[] objects) {
        Store.save(type, objects);
    }

    public void delete(Object[] pks) {
        Store.delete(type.getName(), Arrays.asList(pks));
    }

    public void deleteByFilter(QFilter[] filters) {
        Store.delete(type.getName(), Arrays.stream(query("id", filters)).map(DynamicObject::getPkValue).toList());
    }
}
