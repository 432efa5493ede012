package app.chat.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for <code>Chat</code>.
 */
public abstract class ChatContract implements BaseColumns {

    // content provider URI
    public static final Uri CONTENT_URI = Uri.parse("content://bluetoothchat.provider.example/chat");

    // columns
    public static final String[] PROJECTION = new String[] {
            "_id",
            "person_id",
            "target_mac_address",
            "message",
            "received",
            "chat__current_time_millis"
    };
}
