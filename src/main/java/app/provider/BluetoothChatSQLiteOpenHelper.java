/*
 * Creates the three tables at version 1, plus two triggers that turn a person's RSSI changes into
 * notification rows. A trigger fires only on an UPDATE that sets rssi, never on an insert. It
 * writes event 0 for an entry or event 1 for an exit, stamped with the person's time column from
 * the same update.
 */
package app.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The person, chat and notification tables. Entry and exit notification rows are written by
 * triggers when a person's RSSI crosses between an out-of-range value and a real one.
 */
public class BluetoothChatSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bluetoothchat.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Evaluates to the SQL list (-2147483648, -2147483647). An rssi of either value counts as out
     * of range; any other value counts as in range.
     */
    private static final String OUT_OF_RANGE = "(" + Integer.MIN_VALUE + ", " + -Integer.MAX_VALUE + ")";

    public BluetoothChatSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE person (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac_address TEXT NOT NULL,"
                + " alias TEXT, advertiser TEXT NOT NULL, rssi INTEGER NOT NULL,"
                + " person__current_time_millis INTEGER NOT NULL, favorite INTEGER NOT NULL,"
                + " block INTEGER NOT NULL, notify_on_entry INTEGER NOT NULL, notify_on_exit INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_id INTEGER,"
                + " target_mac_address TEXT NOT NULL, message TEXT, received INTEGER NOT NULL,"
                + " chat__current_time_millis INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_id INTEGER,"
                + " event INTEGER NOT NULL, notification__current_time_millis INTEGER NOT NULL, reader TEXT)");
        // Example: with notify_on_entry 1, an update moving rssi from -2147483648 to -60 inserts
        // (that _id, 0, NEW.person__current_time_millis), while moving -60 to -70 inserts nothing.
        // reader stays NULL. The update must set the time column too, or the notification carries
        // the old time.
        db.execSQL("CREATE TRIGGER person_entry AFTER UPDATE OF rssi ON person"
                + " WHEN NEW.notify_on_entry AND OLD.rssi IN " + OUT_OF_RANGE + " AND NEW.rssi NOT IN " + OUT_OF_RANGE
                + " BEGIN INSERT INTO notification (person_id, event, notification__current_time_millis)"
                + " VALUES (NEW._id, 0, NEW.person__current_time_millis); END");
        // Mirror of the entry trigger: with notify_on_exit set, rssi moving from a real value into
        // the list writes event 1.
        db.execSQL("CREATE TRIGGER person_exit AFTER UPDATE OF rssi ON person"
                + " WHEN NEW.notify_on_exit AND OLD.rssi NOT IN " + OUT_OF_RANGE + " AND NEW.rssi IN " + OUT_OF_RANGE
                + " BEGIN INSERT INTO notification (person_id, event, notification__current_time_millis)"
                + " VALUES (NEW._id, 1, NEW.person__current_time_millis); END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
