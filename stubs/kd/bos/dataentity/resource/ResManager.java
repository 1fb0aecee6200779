// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** Answers the text itself (no translations here). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
