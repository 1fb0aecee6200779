// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
