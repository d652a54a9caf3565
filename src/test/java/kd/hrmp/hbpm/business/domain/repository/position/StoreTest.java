package kd.hrmp.hbpm.business.domain.repository.position;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Each test runs in a transaction that is rolled back, so the store is left as it was. */
abstract class StoreTest {
    private TXHandle tx;

    @BeforeEach
    void begin() {
        tx = TX.requiresNew();
    }

    @AfterEach
    void rollback() {
        tx.markRollback();
        tx.close();
    }

    static long newId() {
        return ORM.create().genLongId(null);
    }

    /** Saves one row of the entity with the given property/value pairs. */
    static DynamicObject save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        helper.save(new DynamicObject[]{row});
        return row;
    }

    /** A history-model version row: not current, initialised, valid from bsed to bsled. */
    static DynamicObject version(String entity, long boid, String datastatus, String bsed, String bsled, Object... pairs) {
        Object[] all = new Object[pairs.length + 12];
        System.arraycopy(new Object[]{"boid", boid, "iscurrentversion", "0", "initstatus", "2", "datastatus", datastatus,
                "bsed", day(bsed), "bsled", day(bsled)}, 0, all, 0, 12);
        System.arraycopy(pairs, 0, all, 12, pairs.length);
        return save(entity, all);
    }

    static Date day(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
