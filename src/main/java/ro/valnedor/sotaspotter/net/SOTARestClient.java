/*
 * Static wrappers around the SOTA web API and its single sign-on token endpoint, all sending
 * through one shared SyncHttpClient. authorize obtains a token by posting a password grant, and
 * the send and delete methods take that access token and put it in Authorization and id_token
 * headers on the shared client before they send the request. Each method checks its required
 * arguments first; when one is null it logs the problem and throws SOTARestClientException tagged
 * with its operation. When a Context is given, each method logs the outgoing request with secrets
 * masked, and results reach the caller only through its response handler.
 */
package ro.valnedor.sotaspotter.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.exceptions.SOTARestClientException;

public class SOTARestClient {

    private static final String TAG = "SOTARestClient";

    /**
     * Both endpoints are read once, when the class loads, from the sota.api.url and sota.sso.url
     * system properties, falling back to the public hosts; setting those properties later has no
     * effect on this class.
     */
    private static final String BASE_URL        = System.getProperty("sota.api.url", "https://api2.sota.org.uk");
    private static final String SSO_URL         = System.getProperty("sota.sso.url", "https://sso.sota.org.uk/auth/realms/SOTA/protocol/openid-connect/token");
    /**
     * Path templates: the {limit}, {filter} and {id} placeholders are filled by plain
     * String.replace in the methods below, so the values go into the path exactly as given,
     * without URL encoding.
     */
    private static final String SPOTS_GET       = "/api/spots/{limit}/{filter}";
    private static final String SPOTS_SEND      = "/api/spots";
    private static final String SPOTS_DELETE    = "/api/spots/{id}";
    private static final String ALERTS_GET      = "/api/alerts";
    private static final String ALERTS_SEND     = "/api/alerts";
    private static final String ALERTS_DELETE   = "/api/alerts/{id}";
    private static final String CLIENT_ID       = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET   = "YOUR_CLIENT_SECRET";

    /**
     * One client instance serves every method, so headers added by one call are set on the same
     * object the other calls use. SyncHttpClient runs each request on the calling thread, so these
     * methods block until the handler has been called and belong off the Android main thread.
     */
    private static final SyncHttpClient client = new SyncHttpClient();

    /**
     * Posts an OAuth password grant as form parameters to SSO_URL, and the token response goes to
     * handler. The null checks run before any request is built, so a missing credential never
     * reaches the network. Context may be null, in which case nothing is logged.
     */
    public static void authorize(Context context, String username, String password, AsyncHttpResponseHandler handler) throws SOTARestClientException {

        if (username == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: username is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.AUTHORIZE, "Invalid parameter: username is null");
        }

        if (password == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: password is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.AUTHORIZE, "Invalid parameter: password is null");
        }

        RequestParams params = new RequestParams();
        params.add("client_id", CLIENT_ID);
        params.add("client_secret", CLIENT_SECRET);
        params.add("username", username);
        params.add("password", password);
        params.add("grant_type", "password");

        // The password and the client secret are both replaced with asterisks in the logged
        // parameter string, so the log shows the user name and grant type but not the secrets.
        if (context != null) {
            Utils.LogI(context, TAG, "Requesting authorization: " + params.toString().replace(password, "******").replace(CLIENT_SECRET, "******"));
        }
        client.post(SSO_URL, params, handler);
    }

    /**
     * Fetches spots with a GET to the path built from limit and filter; for example, limit "20"
     * and filter "all" give BASE_URL + "/api/spots/20/all". Extra query parameters come from
     * params. Both path values must be non-null; any other string is accepted.
     */
    public static void getSpots(Context context, String limit, String filter, RequestParams params, AsyncHttpResponseHandler handler) throws SOTARestClientException {

        if (limit == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: limit is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.GET_SPOTS, "Invalid parameter: limit is null");
        }

        if (filter == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: filter is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.GET_SPOTS, "Invalid parameter: filter is null");
        }

        String url = BASE_URL + SPOTS_GET.replace("{limit}", limit).replace("{filter}", filter);
        if (context != null) {
            Utils.LogI(context, TAG, "Requesting " + limit + " spots. URL: " + url);
        }
        client.get(url, params, handler);
    }

    /**
     * Posts the JSON body in entity to the spots endpoint, authenticated with accessToken. The
     * token must be non-null and travels in headers, not in the body.
     */
    public static void sendSpot(Context context, String accessToken, StringEntity entity, AsyncHttpResponseHandler handler) throws SOTARestClientException {

        if (accessToken == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: accessToken is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.SEND_SPOT, "Invalid parameter: accessToken is null");
        }

        if (entity == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: entity is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.SEND_SPOT, "Invalid parameter: entity is null");
        }

        // These params serve only to build the masked log message below; the token reaches the
        // server through the headers added to the shared client.
        RequestParams params = new RequestParams();
        params.add("Authorization", "Bearer " + accessToken);
        params.add("id_token", accessToken);
        client.addHeader("Authorization", "Bearer " + accessToken);
        client.addHeader("id_token", accessToken);

        if (context != null) {
            Utils.LogI(context, TAG, "Posting new spot: " + params.toString().replace(accessToken, "******"));
        }
        // This overload sends entity as the request body with content type application/json.
        client.post(context, BASE_URL + SPOTS_SEND, entity, "application/json", handler);
    }

    /**
     * Deletes the spot whose id fills the path; for example, id "123" gives "/api/spots/123". It
     * uses the same header-based token as sendSpot.
     */
    public static void deleteSpot(Context context, String accessToken, String id, AsyncHttpResponseHandler handler) throws SOTARestClientException {

        if (accessToken == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: accessToken is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.DELETE_SPOT, "Invalid parameter: accessToken is null");
        }

        if (id == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: id is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.DELETE_SPOT, "Invalid parameter: id is null");
        }

        RequestParams params = new RequestParams();
        params.add("Authorization", "Bearer " + accessToken);
        params.add("id_token", accessToken);
        client.addHeader("Authorization", "Bearer " + accessToken);
        client.addHeader("id_token", accessToken);

        if (context != null) {
            Utils.LogI(context, TAG, "Deleting spot: " + params.toString().replace(accessToken, "******"));
        }
        // No body is sent: the delete carries only the URL and the headers set on the shared
        // client.
        client.delete(context, BASE_URL + SPOTS_DELETE.replace("{id}", id), null, "text/plain", handler);
    }

    /**
     * Fetches the alert list with no token and no argument checks, so unlike the other methods it
     * declares no SOTARestClientException; params may add query parameters.
     */
    public static void getAlerts(Context context, RequestParams params, AsyncHttpResponseHandler handler) {

        if (context != null) {
            Utils.LogI(context, TAG, "Requesting alerts. URL: " + BASE_URL + ALERTS_GET);
        }
        client.get(BASE_URL + ALERTS_GET, params, handler);
    }

    /**
     * Same flow as sendSpot, aimed at the alerts endpoint: validate the token and body, set the
     * token headers on the shared client, log with the token masked, then post the JSON body.
     */
    public static void sendAlert(Context context, String accessToken, StringEntity entity, AsyncHttpResponseHandler handler) throws SOTARestClientException {

        if (accessToken == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: accessToken is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.SEND_ALERT, "Invalid parameter: accessToken is null");
        }

        if (entity == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: entity is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.SEND_ALERT, "Invalid parameter: entity is null");
        }

        RequestParams params = new RequestParams();
        params.add("Authorization", "Bearer " + accessToken);
        params.add("id_token", accessToken);
        client.addHeader("Authorization", "Bearer " + accessToken);
        client.addHeader("id_token", accessToken);

        if (context != null) {
            Utils.LogI(context, TAG, "Posting new alert: " + params.toString().replace(accessToken, "******"));
        }
        client.post(context, BASE_URL + ALERTS_SEND, entity, "application/json", handler);
    }

    /**
     * Same flow as deleteSpot for alerts: the id fills the {id} placeholder, so "42" gives
     * "/api/alerts/42", and the request has no body.
     */
    public static void deleteAlert(Context context, String accessToken, String id, AsyncHttpResponseHandler handler) throws SOTARestClientException {

        if (accessToken == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: accessToken is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.DELETE_ALERT, "Invalid parameter: accessToken is null");
        }

        if (id == null) {
            if (context != null) {
                Utils.LogE(context, TAG, "Invalid parameter: id is null");
            }

            throw new SOTARestClientException(SOTARestClientException.Operation.DELETE_ALERT, "Invalid parameter: id is null");
        }

        RequestParams params = new RequestParams();
        params.add("Authorization", "Bearer " + accessToken);
        params.add("id_token", accessToken);
        client.addHeader("Authorization", "Bearer " + accessToken);
        client.addHeader("id_token", accessToken);

        if (context != null) {
            Utils.LogI(context, TAG, "Deleting alert: " + params.toString().replace(accessToken, "******"));
        }
        client.delete(context, BASE_URL + ALERTS_DELETE.replace("{id}", id), null, "text/plain", handler);
    }
}
