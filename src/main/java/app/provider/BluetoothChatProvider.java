/*
 * Maps three table paths to SQLite tables and runs queries and writes on them through the open
 * helper. The URI matcher's code is the table's index in TABLES, so table() turns any URI into a
 * table name or throws. Queries register for change notices on their URI, and every insert, update
 * and delete announces a change on that same URI, so cursors and observers watching it reload. A
 * chat or notification query that asks for person columns is answered from a join with person.
 */
package app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import app.chat.db.ChatContract;
import app.notification.db.NotificationContract;
import app.person.db.PersonContract;

/**
 * Serves the person, chat and notification tables. A chat or notification query whose projection
 * names person columns is joined with person.
 */
public class BluetoothChatProvider extends ContentProvider {
    private static final String AUTHORITY = "bluetoothchat.provider.example";
    private static final String[] TABLES = {"person", "chat", "notification"};
    /**
     * Only the three bare paths match. Anything else, including a path with extra segments, gives
     * NO_MATCH, and table() throws.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            // The match code is the array index, which table() uses to read TABLES back.
            URI_MATCHER.addURI(AUTHORITY, TABLES[i], i);
        }
    }

    private BluetoothChatSQLiteOpenHelper helper;

    private static String table(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return TABLES[match];
    }

    @Override
    public boolean onCreate() {
        helper = new BluetoothChatSQLiteOpenHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (!table.equals("person") && PersonContract.containsPersonColumns(projection)) {
            String[] own = table.equals("chat") ? ChatContract.PROJECTION : NotificationContract.PROJECTION;
            Map<String, String> columns = new HashMap<>();
            for (String column : PersonContract.PROJECTION) {
                // Every name maps to a table-qualified column under its own alias, so a name that
                // both tables have is not ambiguous in the join. Own columns are put second, so
                // for a name in both lists the queried table's column wins.
                columns.put(column, "person." + column + " AS " + column);
            }
            for (String column : own) {
                columns.put(column, table + "." + column + " AS " + column);
            }
            // Chat uses LEFT JOIN, so a chat row whose person_id is null or matches no person
            // still appears, with null person columns. Notification rows with no matching person
            // are dropped. Example: chat LEFT JOIN person ON chat.person_id = person._id.
            builder.setTables(table + (table.equals("chat") ? " LEFT" : "") + " JOIN person ON "
                    + table + ".person_id = person._id");
            builder.setProjectionMap(columns);
        } else {
            builder.setTables(table);
        }
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the URI, so a notifyChange on it marks the cursor's content as
        // changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises an SQLException instead of returning -1 when the row is rejected,
        // for example when a NOT NULL column is left out.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Notifies after every write, whatever the count, so observers of this URI reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
