/*
 * Posts a new SOTA alert in two steps on the background thread. It first calls
 * SOTARestClient.authorize with the last two task parameters and keeps the access_token from a
 * JSON object reply. It then builds a JSON body from the first nine parameters and passes it, with
 * that token, to SOTARestClient.sendAlert. The anonymous response handlers report back only
 * through the shared fields accessToken, isAuthorizationError, isPostError and errorString, which
 * onPostExecute reads on the UI thread. When done, the task broadcasts INTENT_REQUEST_COMPLETED
 * and adds an "error" extra only if a failure flag was set.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.exceptions.SOTARestClientException;
import ro.valnedor.sotaspotter.net.SOTARestClient;

/**
 * Asynchronous task for sending a SOTA alert via Internet
 * Notify the UI after completion using broadcasts
 */
public class SendAlertViaInternetTask extends AsyncTask<String, String, String> {
    private static final String TAG = "SendAlertViaInternetTask";

    // this is the name of the UI broadcast fired on task completion
    public static final String INTENT_REQUEST_COMPLETED = "ro.valnedor.sotaspotter.sendalertviainternet.request.completed";

    /**
     * Held weakly so that a running task does not keep the Context alive. Every use fetches it
     * again and skips logging or broadcasting once it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Set only by the authorization handler's JSON-object success callback and read by the
     * sendAlert call. On a fresh task it stays null if that callback never runs or the reply has
     * no access_token.
     */
    private String accessToken;

    // error related members
    private boolean isAuthorizationError = false;
    /**
     * Set by any send-step failure callback or by a SOTARestClientException. Together with
     * isAuthorizationError it decides whether onPostExecute attaches the error extra.
     */
    private boolean isPostError = false;
    /**
     * Becomes the "error" extra. The [1] and [2] handlers store a fixed message with the status
     * code, while the [3] handlers store the raw response string instead.
     */
    private String errorString;

    public SendAlertViaInternetTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Expects at least eleven strings: indexes 0 to 8 become alert JSON fields and indexes 9 and
     * 10 go to authorize, so a shorter array throws ArrayIndexOutOfBoundsException. Returns null
     * on every path; the outcome travels through the error fields instead.
     */
    @Override
    protected String doInBackground(String... params) {
        // Fetched once and captured by every handler below, so they all log against the same
        // Context or skip logging if it was already cleared.
        final Context context = this.contextRef.get();
        if (context != null) Utils.LogD(context, TAG, "doInBackground");

        // reset error flags and strings
        isAuthorizationError = false;
        isPostError = false;
        errorString = "";

        JsonHttpResponseHandler jsonHttpResponseHandler;

        // A SOTARestClientException from either client call lands in the catch below and is
        // reported as a post error, not as an authorization error.
        try {
            // authorize
            jsonHttpResponseHandler = new JsonHttpResponseHandler() {
                // Array and plain-text success bodies are only logged as unhandled, so accessToken
                // is not set on these paths.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (context != null) Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    super.onSuccess(statusCode, headers, response);
                }

                // Logs and leaves the token unset, with no error flag raised, when access_token is
                // missing or not a string.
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

                // Each failure variant marks authorization as failed so that the task stops before
                // posting. The bracketed number in the message tells which variant fired.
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

                // Unlike [1] and [2], this variant forwards the server's raw text as the error
                // that receivers see.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (context != null) Utils.LogE(context, TAG, "Error authorizing with SOTA SSO [3]: status " + statusCode + ", response: " + responseString);
                    isAuthorizationError = true;
                    errorString = responseString;
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            };
            // The handler above writes its results into this task's fields rather than returning
            // them.
            SOTARestClient.authorize(context, params[9], params[10], jsonHttpResponseHandler);

            // The flag is read as soon as authorize returns, so this check sees only failures
            // whose callbacks have already run by then. When it does see one, the send step is
            // skipped and onPostExecute reports the stored error.
            if (isAuthorizationError) {
                return null;
            }

            // get new alert data
            StringEntity newAlertEntity = null;
            // Maps params 0 to 8, in order, to the alert body keys; for example, params[3] becomes
            // associationCode and params[7] becomes frequency.
            try {
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("id", params[0]);
                paramsJson.put("activatingCallsign", params[1]);
                paramsJson.put("activatingName", params[2]);
                paramsJson.put("associationCode", params[3]);
                paramsJson.put("summitCode", params[4]);
                paramsJson.put("dateActivated", params[5]);
                paramsJson.put("eta", params[6]);
                paramsJson.put("frequency", params[7]);
                paramsJson.put("comments", params[8]);
                newAlertEntity = new StringEntity(paramsJson.toString());
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // send data
            jsonHttpResponseHandler = new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (context != null) Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    super.onSuccess(statusCode, headers, response);
                }

                // A JSON object reply counts as success and is only logged. Nothing is stored from
                // it, so success reaches the UI as a broadcast without an error extra.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (context != null) Utils.LogI(context, TAG, response.toString());
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (context != null) Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    super.onSuccess(statusCode, headers, response);
                }

                // Send-step failures set isPostError instead of isAuthorizationError. Both flags
                // lead to the same error extra in onPostExecute.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (context != null) Utils.LogE(context, TAG, "Error posting new alert [1]: status " + statusCode + ", response: " + ((errorResponse != null) ? errorResponse.toString() : "null"));
                    isPostError = true;
                    errorString = "Error posting new alert [1]: status " + statusCode;
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    if (context != null) Utils.LogE(context, TAG, "Error posting new alert [2]: status " + statusCode + ", response: " + ((errorResponse != null) ? errorResponse.toString() : "null"));
                    isPostError = true;
                    errorString = "Error posting new alert [2]: status " + statusCode;
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (context != null) Utils.LogE(context, TAG, "Error posting new alert [3]: status " + statusCode + ", response: " + responseString);
                    isPostError = true;
                    errorString = responseString;
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            };
            // Uses the token captured during authorization, which may still be null if the success
            // callback did not find access_token.
            SOTARestClient.sendAlert(context, accessToken, newAlertEntity, jsonHttpResponseHandler);
        } catch (SOTARestClientException e) {
            if (context != null) Utils.LogE(context, TAG, "SOTA Rest Client exception: " + e.getMessage());
            isPostError = true;
            errorString = "Error posting new alert: " + e.getMessage();
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground, whose result is always null here, so the logged
     * result is always null. Receivers tell success from failure by whether the "error" extra is
     * present.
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
        // If the Context was collected in the meantime, no broadcast goes out and the UI is not
        // notified.
        if (context != null) context.sendBroadcast(requestCompletedIntent);
    }
}
