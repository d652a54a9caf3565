package kd.bos.db.tx;

import java.util.Map;

import kd.bos.orm.Store;

/** Stand-in for the hosting platform: a transaction handle; markRollback makes close put the store back as at begin. */
public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Map<String, Map<Long, Map<String, Object>>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined) {
        this.owner = joined == null ? this : joined;
        this.snapshot = joined == null ? Store.snapshot() : null;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (owner != this || closed) {
            return;
        }
        closed = true;
        TX.OPEN.get().remove(this);
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
