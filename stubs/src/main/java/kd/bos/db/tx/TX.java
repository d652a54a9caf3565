package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for the hosting platform: transactions over the store (per thread). */
public class TX {
    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the open transaction, or begins one. */
    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        return open.isEmpty() ? requiresNew() : new TXHandle(open.peek());
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null);
        OPEN.get().push(handle);
        return handle;
    }
}
