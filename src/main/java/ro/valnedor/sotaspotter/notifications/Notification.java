package ro.valnedor.sotaspotter.notifications;

import java.util.EnumSet;

import ro.valnedor.sotaspotter.filters.Filter;

/**
 * Class that stores the notification data. This class inherits {@link ro.valnedor.sotaspotter.filters.Filter} and adds the
 * field {@code notificationType}.
 */
public class Notification extends Filter {

    /**
     * Notification type enum. Each notification can have several types of notifications.
     */
    public enum NotificationType {
        /** Generic type of notification */
        NT_NOTIFICATION,
        /** Vibrate the device */
        NT_VIBRATION,
        /** Sound the notification */
        NT_SOUND,
        /** Trigger the built-in LED */
        NT_LED,
        /** Read the triggering callsign out loud */
        NT_READ_ALOUD;

        /**
         * Returns the user friendly string for the given notification type
         * @return user-friendly string
         */
        String getString()
        {

            // Every constant needs a case here; a constant added without one falls through to the
            // AssertionError below.
            switch (this){
                case NT_NOTIFICATION:
                    return "Notification";
                case NT_VIBRATION:
                    return "Vibration";
                case NT_SOUND:
                    return "Sound";
                case NT_LED:
                    return "LED";
                case NT_READ_ALOUD:
                    return "Read aloud";
            }

            // Should not get here
            throw new AssertionError( "Unknown notification type: " + this );
        }

    }

    /**
     * Starts as an empty set, so a notification whose types were never set reports no types and
     * toString adds no tags.
     */
    private EnumSet< NotificationType > notificationType = EnumSet.noneOf( NotificationType.class );

    /**
     * Cached result of toString; null means it must be rebuilt. Only setNotificationType clears
     * it, so type changes must go through that setter for the text to refresh.
     */
    private String cachedString = null;

    /**
     * Returns the current notification type for this notification. Multiple types of notifications can be enabled
     * at the same time. See the {@link ro.valnedor.sotaspotter.notifications.Notification.NotificationType} enum for details: {@link ro.valnedor.sotaspotter.notifications.Notification.NotificationType}.
     * @return an {@link EnumSet} containing the notification types (an empty set if no notifications are set) for this notification
     */
    public EnumSet< NotificationType > getNotificationType()
    {
        // Returns the stored set itself, so a caller changing it in place also changes this
        // notification but not the cached string.
        return notificationType;
    }

    /**
     * Set the notification type for this notification. See the {@link ro.valnedor.sotaspotter.notifications.Notification.NotificationType} enum for details: {@link ro.valnedor.sotaspotter.notifications.Notification.NotificationType}.
     * @param notificationType The notification types (an empty set if no notifications should be configured) for this notification
     */
    public void setNotificationType( EnumSet< NotificationType > notificationType )
    {
        // Keeps the caller's set rather than a copy.
        this.notificationType = notificationType;
        cachedString = null; // clear the cached string
    }

    /**
     * String representation of this notification
     *
     * @return user-friendly string
     */
    @Override
    public String toString()
    {
        if( cachedString == null )
        {
            // Filter's text comes first, then one "[Name] " tag per enabled type in enum order.
            // NT_NOTIFICATION never gets a tag. Example: vibration and LED give "<filter
            // text>[Vibration] [LED] ".
            cachedString = super.toString();
            if( notificationType.contains( NotificationType.NT_VIBRATION ) )
            {
                cachedString = cachedString + "[" + NotificationType.NT_VIBRATION.getString() + "] ";
            }
            if( notificationType.contains( NotificationType.NT_SOUND ) )
            {
                cachedString = cachedString + "[" + NotificationType.NT_SOUND.getString() + "] ";
            }
            if( notificationType.contains( NotificationType.NT_LED ) )
            {
                cachedString = cachedString + "[" + NotificationType.NT_LED.getString() + "] ";
            }
            if( notificationType.contains( NotificationType.NT_READ_ALOUD ) )
            {
                cachedString = cachedString + "[" + NotificationType.NT_READ_ALOUD.getString() + "] ";
            }
        }

        return cachedString;
    }

}
