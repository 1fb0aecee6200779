// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Result of an operation; the engine fills the two lists. */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errorMessages = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean isSuccess() {
        return errorMessages.isEmpty();
    }
}
