/*
 * Defines the person content URI and its column list, and reports whether a projection asks for
 * any person-specific column.
 */
package app.person.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for <code>Person</code>.
 */
public abstract class PersonContract implements BaseColumns {

    // content provider URI
    public static final Uri CONTENT_URI = Uri.parse("content://bluetoothchat.provider.example/person");

    // columns
    public static final String[] PROJECTION = new String[] {
            "_id",
            "mac_address",
            "alias",
            "advertiser",
            "rssi",
            "person__current_time_millis",
            "favorite",
            "block",
            "notify_on_entry",
            "notify_on_exit"
    };

    // helper methods

    public static boolean containsPersonColumns(String[] projection) {
        // A null projection means all columns, so it counts as including person columns.
        if (projection == null) return true;

        for (String column : projection) {
            // Each name matches exactly or by containing the dotted form. For example, {"_id",
            // "person.rssi"} returns true on ".rssi", while {"_id", "message"} returns false. _id
            // is not in this list, so _id alone does not count. Because contains is used, ".alias"
            // anywhere in a name also matches.
            if (    column.equals("mac_address")
                    || column.contains(".mac_address")
                    || column.equals("alias")
                    || column.contains(".alias")
                    || column.equals("advertiser")
                    || column.contains(".advertiser")
                    || column.equals("rssi")
                    || column.contains(".rssi")
                    || column.equals("person__current_time_millis")
                    || column.contains(".person__current_time_millis")
                    || column.equals("favorite")
                    || column.contains(".favorite")
                    || column.equals("block")
                    || column.contains(".block")
                    || column.equals("notify_on_entry")
                    || column.contains(".notify_on_entry")
                    || column.equals("notify_on_exit")
                    || column.contains(".notify_on_exit"))
                return true;
        }
        // Reached for an empty projection or for one holding only non-person names.
        return false;
    }
}
