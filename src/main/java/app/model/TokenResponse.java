package app.model;

import org.json.JSONObject;

/**
 * Common behavior for server responses containing a token
 */
public class TokenResponse extends ApiResponse {
    public TokenResponse(JSONObject json) {
        super(json);
        // A missing token leaves token null, while the base fields are still parsed.
        try {
            token = json.getString("Token");
        } catch (Exception ignore) {}
    }
    public String token;
}
