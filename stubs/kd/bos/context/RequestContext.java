// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    /** The one user of the stand-in. */
    public long getCurrUserId() {
        return 1L;
    }
}
