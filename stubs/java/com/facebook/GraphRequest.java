// Stand-in for the Facebook Android SDK's GraphRequest: answers a request for the signed-in
// user's own node ("/" + user id) from the identity carried by the AccessToken, with the
// requested fields among id, name, email and token_for_business. Any other request fails.
// The answer is delivered on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * The SDK's executeAsync returns a GraphRequestAsyncTask; this one returns nothing and builds
     * the answer before posting it.
     */
    public void executeAsync() {
        final GraphResponse response = makeResponse();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse makeResponse() {
        if (accessToken == null) {
            return new GraphResponse(null, "no access token");
        }
        // A null method fails here, though the SDK treats null as GET.
        if (httpMethod != HttpMethod.GET || graphPath == null
                || !graphPath.equals("/" + accessToken.getUserId())) {
            return new GraphResponse(null, "unsupported request " + httpMethod + " " + graphPath);
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields == null || fields.trim().isEmpty()) {
            fields = "id";
        }
        JSONObject json = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String value = fieldValue(field.trim());
                if (value != null) {
                    json.put(field.trim(), value);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(json, null);
    }

    private String fieldValue(String field) {
        switch (field) {
            case "id":
                return accessToken.getUserId();
            case "name":
                return accessToken.getName();
            case "email":
                return accessToken.getEmail();
            case "token_for_business":
                // Facebook issues this token; here it is made up from the user id.
                return "tfb_" + accessToken.getUserId();
            default:
                return null;
        }
    }
}
