/*
 * Deletes a SOTA alert in the background by first getting an access token from SOTA SSO and then
 * sending the delete request with that token, and reports the outcome as a broadcast.
 * doInBackground runs the two calls in order and records any failure in the shared flag and
 * message fields. onPostExecute reads those fields on the main thread to build the intent. The
 * caller passes the alert id, SSO username, password and an internal id to execute(), and the
 * internal id comes back in the broadcast so the receiver knows which alert the result is for.
 */
package ro.valnedor.sotaspotter.sendtasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.exceptions.SOTARestClientException;
import ro.valnedor.sotaspotter.net.SOTARestClient;

public class DeleteAlertViaInternetTask extends AsyncTask<String, String, String> {
    private static final String TAG = "DeleteAlertViaInternetTask";
    // Intent including the results
    public static final String INTENT_REQUEST_COMPLETED =
            "ro.valnedor.sotaspotter.deletealertviainternet.request.completed";
    /**
     * Set only by the authorization failure handlers; when true, the delete request is skipped.
     */
    private boolean isAuthorizationError = false;
    /**
     * Set by the delete failure handler, or by a SOTARestClientException thrown from either call.
     */
    private boolean isDeleteError = false;
    /**
     * Text for the "error" extra; whichever failure path runs last decides it.
     */
    private String errorString;
    /**
     * Filled from the "access_token" field of a successful authorization reply and handed to
     * deleteAlert.
     */
    private String accessToken;
    /**
     * Held weakly so the task does not keep the context alive; each logging call and the broadcast
     * check for null first.
     */
    private final WeakReference<Context> contextRef;

    public DeleteAlertViaInternetTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * params must hold at least four values, or reading params[3] throws
     * ArrayIndexOutOfBoundsException before any request is made.
     */
    @Override
    protected String doInBackground(String... params) {
        // params comes from the execute() call: params[0] = alert id, params[1] = SOTA SSO username,
        // params[2] = SOTA SSO password, params[3] = internal id
        final Context context = contextRef.get();

        if (context != null) {
            Utils.LogD(context, TAG, "doInBackground");
        }

        // Clears state before the requests, since the handlers only ever set the flags to true.
        isAuthorizationError = false;
        isDeleteError = false;
        errorString = "";

        // The internal id is used to identify the alert that was deleted
        String alertInternalId = params[3];

        // Both calls share one try, so a SOTARestClientException from authorize is reported as a
        // delete error, not an authorization error.
        try {
            // Authorize with SOTA SSO
            SOTARestClient.authorize(context, params[1], params[2], new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    if (context != null) {
                        Utils.LogE(context, TAG, "Error authorizing with SOTA SSO [1]: status "
                                + statusCode + ", response: " + (response != null ? response.toString() : "null"));
                    }

                    // Only the status code goes into the message; the response body is written to
                    // the log alone.
                    isAuthorizationError = true;
                    errorString = "Error authorizing with SOTA SSO [1]: status "
                            + statusCode;

                    super.onFailure(statusCode, headers, t, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray response) {
                    if (context != null) {
                        Utils.LogE(context, TAG, "Error authorizing with SOTA SSO [2]: status "
                                + statusCode + ", response: " + (response != null ? response.toString() : "null"));
                    }

                    isAuthorizationError = true;
                    errorString = "Error authorizing with SOTA SSO [2]: status "
                            + statusCode;

                    super.onFailure(statusCode, headers, t, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                    if (context != null) {
                        Utils.LogE(context, TAG, "Error authorizing with SOTA SSO [3]: status "
                                + statusCode + ", response: " + response);
                    }

                    isAuthorizationError = true;
                    // Unlike the other two failure handlers, this one uses the raw response text
                    // as the message, so the "error" extra may be empty or null when the server
                    // sent no body.
                    errorString = response;

                    super.onFailure(statusCode, headers, response, t);
                }

                // A plain-text success reply carries no token; it is only logged, so accessToken
                // keeps its current value.
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (context != null) {
                        Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    }

                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The response holds the tokens, so it is not logged
                    if (context != null) {
                        Utils.LogI(context, TAG, "Authorized with SOTA SSO: status " + statusCode);
                    }

                    // If the reply has no "access_token" field, only a log line is written and
                    // isAuthorizationError stays false, so the delete still goes ahead with
                    // whatever accessToken holds.
                    try {
                        accessToken = response.getString("access_token");
                    } catch (JSONException e) {
                        if (context != null) {
                            Utils.LogE(context, TAG, "JSON exception: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    if (context != null) {
                        Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    }

                    super.onSuccess(statusCode, headers, response);
                }
            });

            // This check reads a flag written inside the handler, so it relies on authorize having
            // run the handler before it returns. The early return still yields the internal id so
            // the error is reported for the right alert.
            if (isAuthorizationError) {
                return alertInternalId;
            }

            // Delete
            SOTARestClient.deleteAlert(context, accessToken, params[0], new TextHttpResponseHandler() {
                // A failed delete sets isDeleteError, which makes onPostExecute add the "error"
                // extra.
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                    if (context != null) {
                        Utils.LogE(context, TAG, "Error deleting alert [1]: status "
                                + statusCode + ", response: " + response);
                    }

                    isDeleteError = true;
                    errorString = "Error deleting alert [1]: status "
                            + statusCode;
                }

                // Success sets no flag, so the broadcast carries only the internal id.
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (context != null) {
                        Utils.LogE(context, TAG, "Not implemented - response: " + response);
                    }
                }
            });
        } catch (SOTARestClientException e) {
            if (context != null) {
                Utils.LogE(context, TAG, "SOTA Rest Client exception: " + e.getMessage());
            }
            isDeleteError = true;
            errorString = "Error deleting alert: " + e.getMessage();
        }

        // The internal id is returned on every path; the outcome travels in the fields, not in the
        // result.
        return alertInternalId; // Result
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        final Context context = contextRef.get();

        if (context != null) {
            Utils.LogD(context, TAG, "onPostExecute: result = " + result + " (the alert internal id)");
        }

        // Send a broadcast with the results
        Intent intent = new Intent(INTENT_REQUEST_COMPLETED);
        intent.putExtra("internal_id", result);

        // Receivers tell failure from success by whether "error" is present. For example, a 401
        // reported through the JSON object failure handler gives "Error authorizing with SOTA SSO
        // [1]: status 401".
        if (isAuthorizationError || isDeleteError) {
            intent.putExtra("error", errorString);
        }

        // If the context has been collected, no broadcast is sent and the result is lost.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
