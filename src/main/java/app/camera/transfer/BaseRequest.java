package app.camera.transfer;

import java.util.HashMap;

/**
 * A command for the camera and, once finished, its result: resultCode plus key/value pairs.
 */
public class BaseRequest {
    final String payload;
    /**
     * Set by a request that produced its own result while executing.
     */
    protected boolean resultSent;
    public int resultCode;
    private Object[] values = new Object[0];

    public BaseRequest(String payload) {
        this.payload = payload;
    }

    /**
     * A finished request with the given result.
     */
    public BaseRequest(int code, Object... keyValues) {
        this.payload = null;
        setResult(code, keyValues);
    }

    public void setResult(int code, Object... keyValues) {
        resultCode = code;
        values = keyValues != null ? keyValues : new Object[0];
    }

    /**
     * Sends the request itself; used when no socket carries it.
     */
    public void execute() {
    }

    /**
     * {errorCode: resultCode} plus the result pairs.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("errorCode", resultCode);
        for (int i = 0; i + 1 < values.length; i += 2) {
            map.put((String) values[i], values[i + 1]);
        }
        return map;
    }

    @Override
    public String toString() {
        return payload != null ? payload : String.valueOf(toMap());
    }
}
