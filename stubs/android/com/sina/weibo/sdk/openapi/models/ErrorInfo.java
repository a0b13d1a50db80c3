// Stand-in for the Weibo SDK's ErrorInfo model, which can't be had here; written from the app's
// calls (LoginActivity).
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {

    public String error;
    public String error_code;
    public String request;

    /** Reads Weibo error JSON; null when the text is not a JSON object. */
    public static ErrorInfo parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            ErrorInfo info = new ErrorInfo();
            info.error = o.optString("error", "");
            info.error_code = o.optString("error_code", "");
            info.request = o.optString("request", "");
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return error_code + ": " + error;
    }
}
