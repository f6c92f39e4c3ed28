/*
 * Fills a text template with spot details and hands the result to an SMS app, then broadcasts a
 * completion notice. doInBackground takes ten strings in a fixed order and derives truncated and
 * zero-padded forms of the frequency in MHz and kHz. It then substitutes each %placeholder% and
 * starts an ACTION_SENDTO activity, after which onPostExecute sends INTENT_REQUEST_COMPLETED. Both
 * methods reach the Context through a weak reference and stop early if it has been collected. The
 * task does not send the SMS itself, so it has no delivery outcome to report.
 */
package ro.valnedor.sotaspotter.sendtasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import ro.valnedor.sotaspotter.common.Utils;

public class SendSpotViaSmsTask extends AsyncTask<String,String,String>
{
    private static final String TAG = "SendSpotViaSmsTask";

    /**
     * Weak so a running task does not keep an Activity alive; every use goes through get() and a
     * null check.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Action of the broadcast sent from onPostExecute; receivers read its "error" extra as a
     * SmsSendError.
     */
    public static final String INTENT_REQUEST_COMPLETED = "ro.valnedor.sotaspotter.sendspotviasms.request.completed";

    public SendSpotViaSmsTask(Context context)
    {
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(String... params)
    {
        // Stays empty on every path; onPostExecute only logs it.
        String result = "";

        Context context = contextRef.get();
        if (context == null)
        {
            return result;
        }

        // Any exception in this block is logged by the catch below, including a params array
        // shorter than ten entries. The task still returns the empty result, so onPostExecute
        // still broadcasts.
        try
        {
            Utils.LogD(context, TAG, "doInBackground");

            String destinationNumber, textTemplate, textRendered;
            double frequencyMhz = 0, frequencyKhz;
            // params layout: 0 callsign, 1 association, 2 summit, 3 frequency in MHz as typed, 4
            // mode, 5 comments, 6 username, 7 password, 8 destination phone number, 9 template
            // text.
            destinationNumber = params[8];
            textTemplate = params[9];

            //
            // Apply additional formats to the frequency. Involves using default precision
            //
            String frequencyMhzStr;
            try
            {
                // If params[3] is not a number, frequencyMhz keeps its initial 0 and kHz is set to
                // 0, so every derived form is built from "0.0".
                frequencyMhz = Double.parseDouble(params[3]);
                // BigDecimal.valueOf starts from the double's shortest decimal text and
                // movePointRight is exact, so 14.285 becomes 14285 with no binary rounding noise
                // from a plain multiply by 1000.
                frequencyKhz = BigDecimal.valueOf(frequencyMhz).movePointRight(3).doubleValue();
            }
            catch (NumberFormatException e)
            {
                Utils.LogE(context, TAG, "Number format exception: " + e.getMessage());
                frequencyKhz = 0;
            }

            frequencyMhzStr = String.valueOf(frequencyMhz);
            // Index n holds the MHz text with exactly n decimals, shortened by cutting characters
            // (no rounding) or lengthened by appending zeros.
            String[] frequencyMhz_s = new String[5];
            // precision is the number of digits after the decimal point in the double's text, e.g.
            // "14.285" gives 3.
            int precision = 0;
            if (frequencyMhzStr.contains("."))
            {
                String[] split = frequencyMhzStr.split("\\.");
                if (split.length >= 2)
                    precision = split[1].length();
                else
                {
                    precision = 0;
                    Utils.LogE(context, TAG, "Frequency parsing error: frequencyMhz = " + frequencyMhzStr);
                }
            }
            // Example for "14.285": [0] "14", [1] "14.2", [2] "14.28", [3] "14.285", [4]
            // "14.2850". Because cutting never rounds, 14.289 gives "14.28" at index 2.
            if (precision == 3)
            {
                frequencyMhz_s[0] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.'));
                frequencyMhz_s[1] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.') + 2);
                frequencyMhz_s[2] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.') + 3);
                frequencyMhz_s[3] = frequencyMhzStr;
                frequencyMhz_s[4] = frequencyMhz_s[3] + "0";
            }
            else if (precision == 2)
            {
                frequencyMhz_s[0] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.'));
                frequencyMhz_s[1] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.') + 2);
                frequencyMhz_s[2] = frequencyMhzStr;
                frequencyMhz_s[3] = frequencyMhz_s[2] + "0";
                frequencyMhz_s[4] = frequencyMhz_s[3] + "0";
            }
            else if (precision == 1)
            {
                frequencyMhz_s[0] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.'));
                frequencyMhz_s[1] = frequencyMhzStr;
                frequencyMhz_s[2] = frequencyMhz_s[1] + "0";
                frequencyMhz_s[3] = frequencyMhz_s[2] + "0";
                frequencyMhz_s[4] = frequencyMhz_s[3] + "0";
            }
            else if (precision == 0)
            {
                // With no decimal point the whole text is index 0 and ".0" starts the padding,
                // e.g. "7" gives "7", "7.0", "7.00", "7.000", "7.0000".
                frequencyMhz_s[0] = frequencyMhzStr;
                frequencyMhz_s[1] = frequencyMhz_s[0] + ".0";
                frequencyMhz_s[2] = frequencyMhz_s[1] + "0";
                frequencyMhz_s[3] = frequencyMhz_s[2] + "0";
                frequencyMhz_s[4] = frequencyMhz_s[3] + "0";
            }
            else
            {
                // Four or more decimals: each form is cut from the text, so "7.03255" gives "7",
                // "7.0", "7.03", "7.032", "7.0325".
                frequencyMhz_s[0] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.'));
                frequencyMhz_s[1] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.') + 2);
                frequencyMhz_s[2] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.') + 3);
                frequencyMhz_s[3] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.') + 4);
                frequencyMhz_s[4] = frequencyMhzStr.substring(0, frequencyMhzStr.indexOf('.') + 5);
            }

            // The kHz value uses the same 0 to 4 decimal scheme, starting from the MHz value with
            // its decimal point moved three places rather than the typed text.
            String frequencyKhzStr = String.valueOf(frequencyKhz);
            String[] frequencyKhz_s = new String[5];
            precision = 0;
            if (frequencyKhzStr.contains("."))
            {
                String[] split = frequencyKhzStr.split("\\.");
                if (split.length >= 2)
                    precision = split[1].length();
                else
                {
                    precision = 0;
                    Utils.LogE(context, TAG, "Frequency parsing error: frequencyKhz = " + frequencyKhzStr);
                }
            }
            // For 14.285 MHz the kHz text is "14285.0", precision 1, giving "14285", "14285.0",
            // "14285.00", "14285.000", "14285.0000".
            if (precision == 3)
            {
                frequencyKhz_s[0] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.'));
                frequencyKhz_s[1] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.') + 2);
                frequencyKhz_s[2] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.') + 3);
                frequencyKhz_s[3] = frequencyKhzStr;
                frequencyKhz_s[4] = frequencyKhz_s[3] + "0";
            }
            else if (precision == 2)
            {
                frequencyKhz_s[0] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.'));
                frequencyKhz_s[1] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.') + 2);
                frequencyKhz_s[2] = frequencyKhzStr;
                frequencyKhz_s[3] = frequencyKhz_s[2] + "0";
                frequencyKhz_s[4] = frequencyKhz_s[3] + "0";
            }
            else if (precision == 1)
            {
                frequencyKhz_s[0] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.'));
                frequencyKhz_s[1] = frequencyKhzStr;
                frequencyKhz_s[2] = frequencyKhz_s[1] + "0";
                frequencyKhz_s[3] = frequencyKhz_s[2] + "0";
                frequencyKhz_s[4] = frequencyKhz_s[3] + "0";
            }
            else if (precision == 0)
            {
                frequencyKhz_s[0] = frequencyKhzStr;
                frequencyKhz_s[1] = frequencyKhz_s[0] + ".0";
                frequencyKhz_s[2] = frequencyKhz_s[1] + "0";
                frequencyKhz_s[3] = frequencyKhz_s[2] + "0";
                frequencyKhz_s[4] = frequencyKhz_s[3] + "0";
            }
            else
            {
                frequencyKhz_s[0] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.'));
                frequencyKhz_s[1] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.') + 2);
                frequencyKhz_s[2] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.') + 3);
                frequencyKhz_s[3] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.') + 4);
                frequencyKhz_s[4] = frequencyKhzStr.substring(0, frequencyKhzStr.indexOf('.') + 5);
            }

            textRendered = textTemplate;
            // Each placeholder is replaced wherever it occurs. "%frequency_mhz%" is not a
            // substring of "%frequency_mhz_0%" and the like, so the plain and numbered tags do not
            // interfere whatever their order.
            textRendered = textRendered.replace("%callsign%", params[0]);
            textRendered = textRendered.replace("%association%", params[1]);
            textRendered = textRendered.replace("%summit%", params[2]);
            // The plain MHz tag gets the text exactly as typed, while the plain kHz tag below gets
            // the derived double text such as "14285.0".
            textRendered = textRendered.replace("%frequency_mhz%", params[3]);
            textRendered = textRendered.replace("%frequency_mhz_0%", frequencyMhz_s[0]);
            textRendered = textRendered.replace("%frequency_mhz_1%", frequencyMhz_s[1]);
            textRendered = textRendered.replace("%frequency_mhz_2%", frequencyMhz_s[2]);
            textRendered = textRendered.replace("%frequency_mhz_3%", frequencyMhz_s[3]);
            textRendered = textRendered.replace("%frequency_mhz_4%", frequencyMhz_s[4]);
            textRendered = textRendered.replace("%frequency_khz%", frequencyKhzStr);
            textRendered = textRendered.replace("%frequency_khz_0%", frequencyKhz_s[0]);
            textRendered = textRendered.replace("%frequency_khz_1%", frequencyKhz_s[1]);
            textRendered = textRendered.replace("%frequency_khz_2%", frequencyKhz_s[2]);
            textRendered = textRendered.replace("%frequency_khz_3%", frequencyKhz_s[3]);
            textRendered = textRendered.replace("%frequency_khz_4%", frequencyKhz_s[4]);
            textRendered = textRendered.replace("%mode%", params[4]);
            textRendered = textRendered.replace("%comments%", params[5]);
            textRendered = textRendered.replace("%sotawatch_username%", params[6]);
            textRendered = textRendered.replace("%sotawatch_password%", params[7]);

            // The rendered text may contain the password, so it is not logged
            Utils.LogI(context, TAG, "Sending message to " + destinationNumber);
            // ACTION_SENDTO with an smsto: URI and the sms_body extra opens a messaging app with
            // the number and text filled in; this task only composes the message.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("smsto:" + destinationNumber));
            sendIntent.putExtra("sms_body", textRendered);
            // Needed to start an activity from a Context that may not be an Activity.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking for a handler first avoids the ActivityNotFoundException that startActivity
            // throws when no app accepts the Intent; in that case only an error is logged.
            if (sendIntent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(sendIntent);
            else
                Utils.LogE(context, TAG, "Could not resolve app for ACTION_SENDTO Intent");
        }
        catch (Exception e)
        {
            Utils.LogE(context, TAG, "Exception: " + e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        // onPostExecute runs on the main thread after doInBackground returns; without a live
        // context no broadcast is sent.
        Context context = contextRef.get();
        if (context == null)
        {
            return;
        }

        Utils.LogD(context, TAG, "onPostExecute: result = " + result);

        Intent intentBroadcast = new Intent(INTENT_REQUEST_COMPLETED);
        // The extra is SSE_NO_ERROR on every path through this class; the other SmsSendError
        // values are not set here.
        intentBroadcast.putExtra("error", SmsSendError.SSE_NO_ERROR);
        context.sendBroadcast(intentBroadcast);
    }

    /**
     * Outcome codes carried in the "error" extra of the completion broadcast.
     */
    public enum SmsSendError
    {
        SSE_NO_ERROR,
        SSE_NO_ERROR_AND_DELIVERED,
        SSE_GENERIC_FAILURE,
        SSE_RADIO_OFF,
        SSE_NULL_PDU,
        SSE_NO_SERVICE,
        SSE_UNKNOWN_ERROR
    }
}
