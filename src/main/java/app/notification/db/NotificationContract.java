package app.notification.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for <code>Notification</code>.
 */
public abstract class NotificationContract implements BaseColumns {

    // content provider URI
    public static final Uri CONTENT_URI = Uri.parse("content://bluetoothchat.provider.example/notification");

    // columns
    public static final String[] PROJECTION = new String[] {
            "_id",
            "person_id",
            "event",
            "notification__current_time_millis",
            "reader"
    };
}
