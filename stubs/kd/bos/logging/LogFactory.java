// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
