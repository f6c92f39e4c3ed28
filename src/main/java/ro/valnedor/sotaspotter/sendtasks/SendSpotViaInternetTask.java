/*
 * Posts a new SOTA spot in two steps on the background thread. It first authorizes through
 * SOTARestClient.authorize with parameters 7 and 8 and keeps the returned access_token. It then
 * wraps parameters 0 to 6 in a JSON body for SOTARestClient.sendSpot. The anonymous handlers pass
 * results only through the shared fields accessToken, isAuthorizationError, isPostError and
 * errorString, which onPostExecute reads on the UI thread. It then broadcasts
 * INTENT_REQUEST_COMPLETED, attaching an "error" extra only when a failure flag was set.
 */
package ro.valnedor.sotaspotter.sendtasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.exceptions.SOTARestClientException;
import ro.valnedor.sotaspotter.net.SOTARestClient;

/**
 * Asynchronous task for sending a Spot via Internet
 * Notify the UI after completion using broadcasts
 */
public class SendSpotViaInternetTask extends AsyncTask<String, String, String> {
    private static final String TAG = "SendSpotViaInternetTask";

    // this is the name of the UI broadcast fired on task completion
    public static final String INTENT_REQUEST_COMPLETED = "ro.valnedor.sotaspotter.sendspotviainternet.request.completed";

    /**
     * A weak reference, so the task never prolongs the Context's life. Each use re-reads it and
     * skips logging or the broadcast if it is gone.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Written only by the authorization handler's JSON-object success path and read by sendSpot.
     * On a fresh task it remains null if that path never runs or the reply lacks access_token.
     */
    private String accessToken;

    // error related members
    private boolean isAuthorizationError = false;
    /**
     * Raised by any send-step failure callback and by a SOTARestClientException from either client
     * call.
     */
    private boolean isPostError = false;
    /**
     * Sent as the "error" extra. The [1] and [2] failure handlers store a message built from the
     * status code, whereas the [3] handlers store the server's raw response text.
     */
    private String errorString;

    public SendSpotViaInternetTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Needs at least nine strings: indexes 0 to 6 fill the spot JSON and indexes 7 and 8 go to
     * authorize, so a shorter array throws ArrayIndexOutOfBoundsException. Always returns null;
     * success or failure is carried by the error fields.
     */
    @Override
    protected String doInBackground(String... params) {
        // Read once and captured by all the handlers, which therefore share one Context or skip
        // logging together.
        final Context context = this.contextRef.get();
        if (context != null) Utils.LogD(context, TAG, "doInBackground");

        // reset error flags and strings
        isAuthorizationError = false;
        isPostError = false;
        errorString = "";

        JsonHttpResponseHandler jsonHttpResponseHandler;

        // Client exceptions from both steps fall through to one catch that flags them as post
        // errors.
        try {
            // authorize
            jsonHttpResponseHandler = new JsonHttpResponseHandler() {
                // Array and plain-text success replies are logged as unhandled and leave
                // accessToken untouched.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (context != null) Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    super.onSuccess(statusCode, headers, response);
                }

                // A missing or non-string access_token is only logged; no error flag is set and
                // the token stays unset.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (context != null) Utils.LogI(context, TAG, "Authorization response received: status " + statusCode);
                    try {
                        accessToken = response.getString("access_token");
                    } catch (JSONException e) {
                        if (context != null) Utils.LogE(context, TAG, "JSON exception: " + e.getMessage());
                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (context != null) Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    super.onSuccess(statusCode, headers, response);
                }

                // Every failure variant sets isAuthorizationError so that posting is skipped. The
                // [1], [2] and [3] tags identify which body type the failure arrived with.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (context != null) Utils.LogE(context, TAG, "Error authorizing with SOTA SSO [1]: status " + statusCode + ", response: " + ((errorResponse != null) ? errorResponse.toString() : "null"));
                    isAuthorizationError = true;
                    errorString = "Error authorizing with SOTA SSO [1]: status " + statusCode;
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    if (context != null) Utils.LogE(context, TAG, "Error authorizing with SOTA SSO [2]: status " + statusCode + ", response: " + ((errorResponse != null) ? errorResponse.toString() : "null"));
                    isAuthorizationError = true;
                    errorString = "Error authorizing with SOTA SSO [2]: status " + statusCode;
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                // This variant exposes the raw response text to receivers instead of a status-code
                // message.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (context != null) Utils.LogE(context, TAG, "Error authorizing with SOTA SSO [3]: status " + statusCode + ", response: " + responseString);
                    isAuthorizationError = true;
                    errorString = responseString;
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            };
            // The handler above reports only by writing this task's fields.
            SOTARestClient.authorize(context, params[7], params[8], jsonHttpResponseHandler);

            // Checked immediately after authorize returns, so only failure callbacks that have
            // already run by then are seen. A seen failure skips the send step and leaves the
            // stored error for onPostExecute.
            if (isAuthorizationError) {
                return null;
            }

            // get spot to send
            StringEntity newSpotEntity = null;
            // Maps params 0 to 6, in order, to the spot body keys; for example, params[1] becomes
            // activatorCallsign and params[5] becomes mode.
            try {
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("id", params[0]);
                paramsJson.put("activatorCallsign", params[1]);
                paramsJson.put("associationCode", params[2]);
                paramsJson.put("summitCode", params[3]);
                paramsJson.put("frequency", params[4]);
                paramsJson.put("mode", params[5]);
                paramsJson.put("comments", params[6]);
                newSpotEntity = new StringEntity(paramsJson.toString());
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // send the spot
            jsonHttpResponseHandler = new JsonHttpResponseHandler(){
                // Unlike the authorization handlers, the send handlers also log the response
                // headers, or "null" when none were supplied.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (context != null) Utils.LogE(context, TAG, "Not implemented - response: " + response + ", headers: " + ((headers != null) ? Arrays.toString(headers) : "null"));
                    super.onSuccess(statusCode, headers, response);
                }

                // A JSON object reply is treated as success and only logged, so the UI learns of
                // success from a broadcast with no error extra.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (context != null) Utils.LogI(context, TAG, response.toString());
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (context != null) Utils.LogE(context, TAG, "Not implemented - response: " + response + ", headers: " + ((headers != null) ? Arrays.toString(headers) : "null"));
                    super.onSuccess(statusCode, headers, response);
                }

                // Send failures set isPostError rather than isAuthorizationError. onPostExecute
                // treats both flags alike.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (context != null) Utils.LogE(context, TAG, "Error posting new spot [1]: status " + statusCode + ", response: " + ((errorResponse != null) ? errorResponse.toString() : "null") + ", headers: " + ((headers != null) ? Arrays.toString(headers) : "null"));
                    isPostError = true;
                    errorString = "Error posting new spot [1]: status " + statusCode;
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    if (context != null) Utils.LogE(context, TAG, "Error posting new spot [2]: status " + statusCode + ", response: " + ((errorResponse != null) ? errorResponse.toString() : "null") + ", headers: " + ((headers != null) ? Arrays.toString(headers) : "null"));
                    isPostError = true;
                    errorString = "Error posting new spot [2]: status " + statusCode;
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (context != null) Utils.LogE(context, TAG, "Error posting new spot [3]: status " + statusCode + ", response: " + responseString + ", headers: " + ((headers != null) ? Arrays.toString(headers) : "null"));
                    isPostError = true;
                    errorString = responseString;
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            };
            // Uses whatever token authorization stored, which may be null if access_token was not
            // found.
            SOTARestClient.sendSpot(context, accessToken, newSpotEntity, jsonHttpResponseHandler);
        } catch (SOTARestClientException e) {
            if (context != null) Utils.LogE(context, TAG, "SOTA Rest Client exception: " + e.getMessage());
            isPostError = true;
            errorString = "Error posting new spot: " + e.getMessage();
        }

        return null;
    }

    /**
     * Runs on the UI thread with the always-null result from doInBackground. The presence of the
     * "error" extra is what marks a failed request.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        final Context context = this.contextRef.get();
        if (context != null) Utils.LogD(context, TAG, "onPostExecute: result = " + result);

        // send task completed signal to UI
        Intent requestCompletedIntent = new Intent(INTENT_REQUEST_COMPLETED);
        if (isAuthorizationError || isPostError) {
            requestCompletedIntent.putExtra("error", errorString);
        }
        // No broadcast is sent if the Context has already been collected, so the UI then gets no
        // completion signal.
        if (context != null) context.sendBroadcast(requestCompletedIntent);
    }
}
