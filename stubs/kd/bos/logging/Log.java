// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.logging;

/** Writes to stderr; "{}" in a message takes the next argument. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        for (Object arg : args) {
            int i = msg.indexOf("{}");
            if (i < 0) {
                break;
            }
            msg = msg.substring(0, i) + arg + msg.substring(i + 2);
        }
        print("INFO", msg, null);
    }

    public void warn(String msg, Throwable t) {
        print("WARN", msg, t);
    }

    private void print(String level, String msg, Throwable t) {
        System.err.println("[" + level + "] " + name + ": " + msg + (t == null ? "" : " " + t));
    }
}
