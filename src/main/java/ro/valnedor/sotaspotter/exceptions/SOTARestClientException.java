/*
 * Checked exception for REST client failures. Its message starts with the failed operation in
 * brackets, for example "[GET_SPOTS] " followed by the detail text.
 */
package ro.valnedor.sotaspotter.exceptions;

public class SOTARestClientException extends Exception
{
    public enum Operation
    {
        AUTHORIZE,
        GET_SPOTS,
        SEND_SPOT,
        DELETE_SPOT,
        GET_ALERTS,
        SEND_ALERT,
        DELETE_ALERT
    }

    public SOTARestClientException(Operation operation, String detailMessage)
    {
        super("[" + operation.toString() + "] " + detailMessage);
    }
}
