/*
 * Static helpers shared across the app: packing enum sets into int bit fields, choosing a style
 * resource from the theme and font-size preferences and the system night mode, logging through one
 * sink picked by a constant, snackbar and dialog helpers, notification posting, spoken readout of
 * spot notifications, a Play services check and dp/px conversion. Preferences are read from the
 * default SharedPreferences on every call, so a changed setting takes effect on the next call. On
 * API 26 and up, spot notifications go to a channel whose ID encodes the sound, vibration and LED
 * settings. The previous ID is kept in a preference so the outdated channel can be deleted. The
 * only in-memory state is one lazily built TextToSpeech engine.
 */
package ro.valnedor.sotaspotter.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;
import java.util.Locale;

import ro.valnedor.sotaspotter.MainActivity;
import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.notifications.Notification.NotificationType;

/**
 * Holds only static members, and the private constructor keeps the class from being instantiated.
 */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * Chooses the sink for all five Log methods. Because it is a constant, switching between the
     * file Logger, logcat, the Crashlytics log or no output means editing this line.
     */
    private static final Utils.LogType logType = Utils.LogType.CRASHLYTICS;
    /**
     * Preference key whose value is a ringtone URI string. showNotification builds part of the
     * spots channel ID from it and passes it to the channel and the builder as the sound.
     */
    public static final String KEY_PREF_NOTIFICATION_RINGTONE = "notification_ringtone";
    /**
     * Preference key that stores the last expanded spots channel ID created, so a later call with
     * different settings can find and delete that channel.
     */
    private static final String KEY_PREF_CURRENT_SPOTS_NOTIFICATION_CHANNEL_ID = "current_spots_notification_channel_id";
    public static final String NOTIFICATION_CHANNEL_GENERAL_ID = "general_notification_channel";
    /**
     * Only this requested ID is expanded into a per-settings channel ID; any other ID, including
     * the general one, is used as given.
     */
    public static final String NOTIFICATION_CHANNEL_SPOTS_ID = "spots_notification_channel";

    private Utils() {
        // nothing to do here...
    }

    private enum LogType {
        NONE, FILE, LOGCAT, CRASHLYTICS
    }

    /**
     * Sets the bit at each element's ordinal, for example a set holding ordinals 1 and 3 gives
     * 0b1010 = 10, and an empty set gives 0. Distinct bits need ordinals below 32, since an int
     * shift uses only the low five bits of its count. Reordering the enum's constants changes what
     * an existing int decodes to.
     */
    public static <E extends Enum<E>> int encode(EnumSet<E> f) {
        int flags = 0;

        for (E e : f) {
            flags |= (1 << e.ordinal());
        }

        return flags;
    }

    /**
     * Inverse of encode. It gets the constants through the static values() method by reflection,
     * then turns each set bit into the constant with that ordinal. Tracing 10: trailing zeros = 1,
     * so all[1] is added and the bit cleared, leaving 8. Trailing zeros = 3, so all[3] is added,
     * leaving 0, and the loop stops. Zero gives an empty set. A bit above the last ordinal indexes
     * past the array and throws.
     */
    public static <E extends Enum<E>> EnumSet<E> decode(Context context, int bitField, Class<E> enumClass) {
        try {
            // Null is passed as the receiver because values() is static.
            Object[] all = (Object[]) enumClass.getMethod("values").invoke(null);
            EnumSet<E> result = EnumSet.noneOf(enumClass);

            if (all != null) {
                while (bitField != 0) {
                    int ordinal = Integer.numberOfTrailingZeros(bitField);
                    // XOR with the lowest set bit clears exactly that bit, so each pass removes
                    // one bit and the loop ends when none are left.
                    bitField ^= Integer.lowestOneBit(bitField);
                    result.add((E) all[ordinal]);
                }
            }

            return result;
        } catch (IllegalAccessException ex) {
            Utils.LogE(context, TAG, "Illegal access exception: " + ex.getMessage());
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            Utils.LogE(context, TAG, "Invocation target exception: " + ex.getMessage());
            throw new RuntimeException(ex);
        } catch (NoSuchMethodException ex) {
            Utils.LogE(context, TAG, "No such method exception: " + ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Resolves Dark or Light plus the font size the same way getCurrentThemeId does, then picks
     * the variant for textSizeOffset. Only -2, -1, 1 and 2 have variants; 0 or any other value
     * gives the base style. Example: theme "Dark", font size "Small" and offset 1 give
     * DarkSmall_Plus1, while offset 5 gives DarkSmall.
     */
    public static int getCurrentThemeTextSizeStyleId(Context context, int textSizeOffset) {
        int themeId;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String currentTheme = sharedPref.getString("list_preference_theme", "SystemDefault");
        // These guards keep the later switch statements on strings from throwing, since a switch
        // on a null String raises a NullPointerException.
        if (currentTheme == null) {
            currentTheme = "SystemDefault";
        }
        String currentFontSize = sharedPref.getString("list_preference_font_size", "");
        if (currentFontSize == null) {
            currentFontSize = "";
        }
        // Only the yes and no night-mode values are mapped. If the mode is undefined, the value
        // stays "SystemDefault" and falls into the Light branch below.
        if (currentTheme.equals("SystemDefault")) {
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    currentTheme = "Light";
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    currentTheme = "Dark";
                    break;
            }
        }

        // Any value other than "Dark" at this point uses the Light styles, whether it is "Light",
        // an unresolved "SystemDefault" or an unknown string. Any font size other than "Large" or
        // "Small", including the empty default, uses the normal-size style.
        if (currentTheme.equals("Dark")) {
            switch (currentFontSize) {
                case "Large":
                    switch (textSizeOffset) {
                        case -2:
                            themeId = R.style.DarkLarge_Minus2;
                            break;
                        case -1:
                            themeId = R.style.DarkLarge_Minus1;
                            break;
                        case 1:
                            themeId = R.style.DarkLarge_Plus1;
                            break;
                        case 2:
                            themeId = R.style.DarkLarge_Plus2;
                            break;
                        default:
                            themeId = R.style.DarkLarge;
                            break;
                    }
                    break;
                case "Small":
                    switch (textSizeOffset) {
                        case -2:
                            themeId = R.style.DarkSmall_Minus2;
                            break;
                        case -1:
                            themeId = R.style.DarkSmall_Minus1;
                            break;
                        case 1:
                            themeId = R.style.DarkSmall_Plus1;
                            break;
                        case 2:
                            themeId = R.style.DarkSmall_Plus2;
                            break;
                        default:
                            themeId = R.style.DarkSmall;
                            break;
                    }
                    break;
                default:
                    switch (textSizeOffset) {
                        case -2:
                            themeId = R.style.Dark_Minus2;
                            break;
                        case -1:
                            themeId = R.style.Dark_Minus1;
                            break;
                        case 1:
                            themeId = R.style.Dark_Plus1;
                            break;
                        case 2:
                            themeId = R.style.Dark_Plus2;
                            break;
                        default:
                            themeId = R.style.Dark;
                            break;
                    }
                    break;
            }
        } else {
            switch (currentFontSize) {
                case "Large":
                    switch (textSizeOffset) {
                        case -2:
                            themeId = R.style.LightLarge_Minus2;
                            break;
                        case -1:
                            themeId = R.style.LightLarge_Minus1;
                            break;
                        case 1:
                            themeId = R.style.LightLarge_Plus1;
                            break;
                        case 2:
                            themeId = R.style.LightLarge_Plus2;
                            break;
                        default:
                            themeId = R.style.LightLarge;
                            break;
                    }
                    break;
                case "Small":
                    switch (textSizeOffset) {
                        case -2:
                            themeId = R.style.LightSmall_Minus2;
                            break;
                        case -1:
                            themeId = R.style.LightSmall_Minus1;
                            break;
                        case 1:
                            themeId = R.style.LightSmall_Plus1;
                            break;
                        case 2:
                            themeId = R.style.LightSmall_Plus2;
                            break;
                        default:
                            themeId = R.style.LightSmall;
                            break;
                    }
                    break;
                default:
                    switch (textSizeOffset) {
                        case -2:
                            themeId = R.style.Light_Minus2;
                            break;
                        case -1:
                            themeId = R.style.Light_Minus1;
                            break;
                        case 1:
                            themeId = R.style.Light_Plus1;
                            break;
                        case 2:
                            themeId = R.style.Light_Plus2;
                            break;
                        default:
                            themeId = R.style.Light;
                            break;
                    }
                    break;
            }
        }

        return themeId;
    }

    /**
     * Same resolution as getCurrentThemeTextSizeStyleId, without the size offset, so it returns
     * one of six base styles. Other helpers here compare its result against specific style IDs.
     */
    public static int getCurrentThemeId(Context context) {
        int themeId;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String currentTheme = sharedPref.getString("list_preference_theme", "SystemDefault");
        if (currentTheme == null) {
            currentTheme = "SystemDefault";
        }
        String currentFontSize = sharedPref.getString("list_preference_font_size", "");
        if (currentFontSize == null) {
            currentFontSize = "";
        }
        // Logs the stored preference before "SystemDefault" is resolved, so the log can show
        // "SystemDefault" even though a Dark or Light style is returned.
        LogD(context, TAG, "Current theme is: " + currentTheme);

        if (currentTheme.equals("SystemDefault")) {
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    currentTheme = "Light";
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    currentTheme = "Dark";
                    break;
            }
        }

        if (currentTheme.equals("Dark")) {
            switch (currentFontSize) {
                case "Large":
                    themeId = R.style.DarkLarge;
                    break;
                case "Small":
                    themeId = R.style.DarkSmall;
                    break;
                default:
                    themeId = R.style.Dark;
                    break;
            }
        } else {
            switch (currentFontSize) {
                case "Large":
                    themeId = R.style.LightLarge;
                    break;
                case "Small":
                    themeId = R.style.LightSmall;
                    break;
                default:
                    themeId = R.style.Light;
                    break;
            }
        }

        return themeId;
    }

    public static int getCurrentThemeTextColor(Context context) {
        int themeId = Utils.getCurrentThemeId(context);
        // Every Dark-family base style maps to light gray and everything else to black. A style
        // from getCurrentThemeTextSizeStyleId, such as Dark_Plus1, would not match here.
        return themeId == R.style.Dark || themeId == R.style.DarkLarge || themeId == R.style.DarkSmall ? Color.LTGRAY : Color.BLACK;
    }

    public enum UnitsSystem {
        METRIC, IMPERIAL
    }

    /**
     * Only the exact string "Imperial" selects IMPERIAL. A missing, empty or unknown value falls
     * back to METRIC.
     */
    public static Utils.UnitsSystem getCurrentUnitsSystem(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String currentUnitsSystem = sharedPref.getString("list_preference_units", "");
        if (currentUnitsSystem == null) {
            currentUnitsSystem = "";
        }

        switch (currentUnitsSystem) {
            case "Imperial":
                return Utils.UnitsSystem.IMPERIAL;
            default:
                return Utils.UnitsSystem.METRIC;
        }
    }

    /**
     * Reads the attribute from the context's applied theme, not from the preferences. With
     * resolveRefs true, data holds the final value rather than a reference.
     */
    public static int getTooltipBackgroundColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        return typedValue.data;
    }

    public static int getTooltipTextColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        // Only the base Light style uses the secondary text color. LightLarge, LightSmall and
        // every Dark style use the primary text color attribute.
        if (Utils.getCurrentThemeId(context) == R.style.Light)
            theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        else
            theme.resolveAttribute(android.R.attr.textColor, typedValue, true);

        return typedValue.data;
    }

    /**
     * All five Log methods share this shape and differ only in the level prefix and the logcat
     * call. NONE drops the message. FILE builds a "[LEVEL] tag: text" line and hands it to the
     * Logger instance for this context. LOGCAT passes tag and text separately. CRASHLYTICS adds
     * the prefixed line to the Crashlytics custom log. The context is used only by the FILE sink.
     */
    public static void LogV(Context context, String tag, String text) {
        switch (Utils.logType) {
            case NONE:
                // nothing to do here
                break;
            case FILE:
                final Logger logger = Logger.getInstance(context);
                logger.write(context,"[VERBOSE] " + tag + ": " + text);
                break;
            case LOGCAT:
                Log.v(tag, text);
                break;
            case CRASHLYTICS:
                FirebaseCrashlytics.getInstance().log("[VERBOSE] " + tag + ": " + text);
                break;
        }
    }

    /**
     * Debug level; same routing as LogV with the "[DEBUG]" prefix.
     */
    public static void LogD(Context context, String tag, String text) {
        switch (Utils.logType) {
            case NONE:
                // nothing to do here
                break;
            case FILE:
                final Logger logger = Logger.getInstance(context);
                logger.write(context, "[DEBUG] " + tag + ": " + text);
                break;
            case LOGCAT:
                Log.d(tag, text);
                break;
            case CRASHLYTICS:
                FirebaseCrashlytics.getInstance().log("[DEBUG] " + tag + ": " + text);
                break;
        }
    }

    /**
     * Info level; same routing with the "[INFO]" prefix.
     */
    public static void LogI(Context context, String tag, String text) {
        switch (Utils.logType) {
            case NONE:
                // nothing to do here
                break;
            case FILE:
                final Logger logger = Logger.getInstance(context);
                logger.write(context, "[INFO] " + tag + ": " + text);
                break;
            case LOGCAT:
                Log.i(tag, text);
                break;
            case CRASHLYTICS:
                FirebaseCrashlytics.getInstance().log("[INFO] " + tag + ": " + text);
                break;
        }
    }

    /**
     * Warning level; same routing with the "[WARNING]" prefix.
     */
    public static void LogW(Context context, String tag, String text) {
        switch (Utils.logType) {
            case NONE:
                // nothing to do here
                break;
            case FILE:
                final Logger logger = Logger.getInstance(context);
                logger.write(context, "[WARNING] " + tag + ": " + text);
                break;
            case LOGCAT:
                Log.w(tag, text);
                break;
            case CRASHLYTICS:
                FirebaseCrashlytics.getInstance().log("[WARNING] " + tag + ": " + text);
                break;
        }
    }

    /**
     * Error level; same routing with the "[ERROR]" prefix. decode also calls this before
     * rethrowing reflection failures.
     */
    public static void LogE(Context context, String tag, String text) {
        switch (Utils.logType) {
            case NONE:
                // nothing to do here
                break;
            case FILE:
                final Logger logger = Logger.getInstance(context);
                logger.write(context, "[ERROR] " + tag + ": " + text);
                break;
            case LOGCAT:
                Log.e(tag, text);
                break;
            case CRASHLYTICS:
                FirebaseCrashlytics.getInstance().log("[ERROR] " + tag + ": " + text);
                break;
        }
    }

    /**
     * The background color comes from the view's theme, but which attribute is read depends on the
     * style chosen from the preferences. Base Light uses the secondary text color, base Dark uses
     * the accent, and all other styles, including the Large and Small variants, use the primary
     * color. The text is parsed as HTML, so markup in it is rendered and literal angle brackets or
     * ampersands must be escaped.
     */
    public static void showSnack(View v, String text) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = v.getContext().getTheme();
        Context context = v.getContext();
        int themeId = getCurrentThemeId(context);
        if (themeId == R.style.Light) {
            theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        } else if (themeId == R.style.Dark) {
            theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        } else {
            theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        }
        int color = typedValue.data;

        Snackbar snack = Snackbar.make(v, Html.fromHtml(text), Snackbar.LENGTH_LONG);
        View snackView = snack.getView();
        snackView.setBackgroundColor(color);
        snack.show();
    }

    /**
     * Yes opens the system location settings with request code 0, so the result comes back to the
     * calling activity's onActivityResult. No finishes the calling activity.
     */
    public static void promptForLocation(Activity callingActivity) {
        new AlertDialog.Builder(callingActivity)
                .setTitle(R.string.confirm_location_settings_open_title)
                .setMessage(callingActivity.getString(R.string.confirm_location_settings_open_text))
                .setIcon(R.drawable.ic_baseline_warning_24px)
                .setPositiveButton(
                        callingActivity.getString(R.string.yes),
                        (dialogInterface, i) -> {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            callingActivity.startActivityForResult(intent, 0);
                        }
                )
                .setNegativeButton(callingActivity.getString(R.string.no),
                        (dialogInterface, i) -> callingActivity.finish())
                .show();
    }

    /**
     * Posts a notification in this order: builds the tap intent, expands the spots channel ID from
     * the current settings, creates the channel on API 26 and up if it does not exist yet, then
     * builds and posts the notification. Reusing a notificationId replaces the notification
     * already shown under that ID.
     */
    public static void showNotification(Context context, String title, String text,
                                        EnumSet<NotificationType> notificationType, String notificationChannelId,
                                        int notificationId) {
        // A null context returns immediately, with nothing posted or logged.
        if (context == null) {
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            LogE(context, TAG, "Could not create NotificationManager object");
            return;
        }

        // The same pattern is given to the channel on API 26 and up and to the builder for older
        // versions.
        long[] vibratePattern = new long[]{100, 100, 100, 100, 100, 100, 300, 300, 100, 300, 100, 300,
                300, 300, 300, 100, 100, 300};

        // Tapping opens MainActivity; CLEAR_TOP brings an existing instance forward by clearing
        // the activities above it. Request code 0 and the same intent mean every notification
        // shares one PendingIntent.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                0);

        // the requested channel, before it gets expanded into the actual spots channel ID
        String requestedChannelId = notificationChannelId;

        // A channel's sound, vibration and lights are fixed once it is created, so each settings
        // combination gets its own ID. Example: sound on with ringtone "R", vibration on and LED
        // off give "spots_notification_channel_R_vib_". With all three off the ID is
        // "spots_notification_channel___".
        if (notificationChannelId.equals(NOTIFICATION_CHANNEL_SPOTS_ID)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String currentRingtone = sharedPref.getString(KEY_PREF_NOTIFICATION_RINGTONE, "default ringtone");

            StringBuilder channelIdBuilder = new StringBuilder(notificationChannelId);

            channelIdBuilder.append("_");
            if (notificationType.contains(NotificationType.NT_SOUND)) {
                channelIdBuilder.append(currentRingtone);
            }
            channelIdBuilder.append("_");
            if (notificationType.contains(NotificationType.NT_VIBRATION)) {
                channelIdBuilder.append("vib");
            }
            channelIdBuilder.append("_");
            if (notificationType.contains(NotificationType.NT_LED)) {
                channelIdBuilder.append("led");
            }

            // If the settings changed, deletes the channel recorded last time. Before any channel
            // has been recorded, the previous ID defaults to the plain spots ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String previousChannelId = sharedPref.getString(KEY_PREF_CURRENT_SPOTS_NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_SPOTS_ID);
                String currentChannelId = channelIdBuilder.toString();
                if (!currentChannelId.equals(previousChannelId)) {
                    notificationManager.deleteNotificationChannel(previousChannelId);
                }
            }

            notificationChannelId = channelIdBuilder.toString();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogI(context, TAG, "Notification channel actual ID: " + notificationChannelId);
            // An existing channel is reused unchanged. Because changed spots settings produce a
            // new ID, they still get a fresh channel.
            if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                String name;
                String description;

                // Checks the requested ID, since notificationChannelId has been expanded by now.
                // The expanded ID is stored only when a channel is created, and the next spots
                // call compares against that stored ID.
                if (requestedChannelId.equals(NOTIFICATION_CHANNEL_SPOTS_ID)) {
                    name = context.getString(R.string.notification_channel_spots_name);
                    description = context.getString(R.string.notification_channel_spots_description);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(KEY_PREF_CURRENT_SPOTS_NOTIFICATION_CHANNEL_ID, notificationChannelId);
                    editor.apply();
                } else {
                    name = context.getString(R.string.notification_channel_general_name);
                    description = context.getString(R.string.notification_channel_general_description);
                }

                // Both the general and the spots channel are created with high importance.
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId,
                        name,
                        importance);

                notificationChannel.setDescription(description);

                if (notificationType.contains(NotificationType.NT_SOUND)) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    String currentRingtone = sharedPref.getString(KEY_PREF_NOTIFICATION_RINGTONE, "default ringtone");
                    notificationChannel.setSound(Uri.parse(currentRingtone),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build());
                } else {
                    // Clearing the sound explicitly makes the channel silent instead of using the
                    // system default sound.
                    notificationChannel.setSound(null, null);
                }
                if (notificationType.contains(NotificationType.NT_VIBRATION)) {
                    notificationChannel.setVibrationPattern(vibratePattern);
                    notificationChannel.enableVibration(true);
                }
                if (notificationType.contains(NotificationType.NT_LED)) {
                    notificationChannel.enableLights(true);
                    // LED-enabled channels always use magenta lights.
                    notificationChannel.setLightColor(Color.MAGENTA);
                }

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The builder always uses the expanded ID. Its own sound, vibration and light settings
        // below apply before API 26; from API 26 on, the channel's settings govern.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(text);

        if (notificationType.contains(NotificationType.NT_VIBRATION)) {
            notificationBuilder.setVibrate(vibratePattern);
        }

        if (notificationType.contains(NotificationType.NT_SOUND)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String currentRingtone = sharedPref.getString(KEY_PREF_NOTIFICATION_RINGTONE, "default ringtone");
            notificationBuilder.setSound(Uri.parse(currentRingtone));
        }
        if (notificationType.contains(NotificationType.NT_LED)) {
            // Magenta light, 500 ms on and 500 ms off.
            notificationBuilder.setLights(Color.MAGENTA, 500, 500);
        }

        // Any exception while posting is logged and not passed on, so callers continue normally.
        try {
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception e) {
            LogE(context, TAG, "Exception: " + e.toString());
        }
    }

    /**
     * One engine kept for the process. The first read-aloud spot creates it, and later calls reuse
     * it.
     */
    private static TextToSpeech textToSpeech = null;

    /**
     * Posts a notification whose text is "On <location>, <details>". For example, location "X" and
     * details "Y" give "On X, Y". If NT_READ_ALOUD is set, it also speaks the title and location
     * in phonetic spelling, followed by the plain details.
     */
    public static void showSpotNotification(final Context context, String title, String location,
                                            String details, EnumSet<NotificationType> notificationType,
                                            String notificationChannelId, int notificationId) {
        String notificationText = "On " + location + ", " + details;
        Utils.showNotification(context, title, notificationText, notificationType, notificationChannelId, notificationId);
        if (notificationType.contains(NotificationType.NT_READ_ALOUD)) {
            String textToSpeak = PhoneticSpelling.callsignToPhoneticSpelling(title)
                    + "on "
                    + PhoneticSpelling.textToPhoneticSpelling(location)
                    + "; "
                    + details;

            // Engine setup is asynchronous, so on the first call speaking waits for the init
            // listener, sets UK English and queues with QUEUE_ADD. If init returns ERROR, nothing
            // is spoken. Later calls speak at once with QUEUE_FLUSH, which drops anything still
            // queued. The utterance ID is the notification ID as a string.
            if (textToSpeech == null) {
                textToSpeech = new TextToSpeech(context, (int status) -> {
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(Locale.UK);
                        LogD(context, TAG, "Speaking: " + textToSpeak);
                        textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null, String.valueOf(notificationId));
                    }
                });
            } else {
                LogD(context, TAG, "Speaking: " + textToSpeak);
                textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(notificationId));
            }
        }
    }

    /**
     * Returns true only when the availability check reports SUCCESS. For a user-resolvable error
     * with a non-null activity, it shows the library's error dialog with request code 1. For an
     * unresolvable error, it finishes the activity. With a null activity it only logs, and every
     * failure path returns false.
     */
    public static boolean checkGooglePlayServices(Context context, Activity activity) {
        LogV(context, TAG, "checkGooglePlayServices()");

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            LogW(context, TAG, "Google Play services not available");
            if (googleApiAvailability.isUserResolvableError(status)) {
                LogW(context, TAG, " - attempting to display error dialog");
                if (activity != null) {
                    LogI(context, TAG, "Displaying Google Play services error dialog");
                    final Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, 1);
                    if (dialog != null) {
                        dialog.show();
                        // The listener is attached after show. Any dismissal, whether the user
                        // resolves the problem or not, finishes the activity.
                        dialog.setOnDismissListener(dialogInterface -> activity.finish());
                    }
                }
            } else {
                LogE(context, TAG, "Google Play services not available");
                if (activity != null) {
                    activity.finish();
                }
            }

            return false;
        } else {
            LogD(context, TAG, "Google Play services available");
            return true;
        }
    }

    /**
     * Multiplies by the display density without rounding. For example, 16 dp at density 2.0 gives
     * 32.0 px.
     */
    public static float convertDpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * metrics.density;
    }

    /**
     * Inverse of convertDpToPx. For example, 48 px at density 3.0 gives 16.0 dp.
     */
    public static float convertPxToDp(Context context, float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / metrics.density;
    }

}
