/*
 * Reads the success flag and error message from a server JSON reply.
 */
package app.model;

import org.json.JSONObject;

/**
 * Common behavior for server responses
 */
public class ApiResponse {
    public ApiResponse(JSONObject json) {
        // Each key is read in its own try, so a missing or mistyped key leaves just that field
        // null.
        try {
            isSucceeded = json.getBoolean("IsSucceeded");
        } catch (Exception ignore) {}
        try {
            errorMessage = json.getString("ErrorMessage");
        } catch (Exception ignore) {}
    }
    public Boolean isSucceeded;
    public String errorMessage;
}
