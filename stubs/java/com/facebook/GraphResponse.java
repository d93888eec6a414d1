// Stand-in for the Facebook Android SDK's GraphResponse: the answer to a GraphRequest, either a
// JSON object or an error message.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final String errorMessage;

    GraphResponse(JSONObject jsonObject, String errorMessage) {
        this.jsonObject = jsonObject;
        this.errorMessage = errorMessage;
    }

    /** The answer's JSON object, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        if (jsonObject != null) {
            return "{Response: " + jsonObject + "}";
        }
        return "{Response: error: " + errorMessage + "}";
    }
}
