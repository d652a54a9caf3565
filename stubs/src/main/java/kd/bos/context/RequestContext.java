package kd.bos.context;

/** Stand-in for the hosting platform: the current request; its user is user 1. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1L;
    }
}
