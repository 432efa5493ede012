/*
 * Filters queries on the notification URI. whereReader adds a reader condition and returns this,
 * and query runs the collected selection through a ContentResolver, returning null when the
 * resolver does.
 */
package app.notification.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import base.RecordSelection;

public class NotificationSelection extends RecordSelection {

    @Override
    protected Uri getContentUri() {
        return NotificationContract.CONTENT_URI;
    }

    /**
     * Convenience method to perform query with this selection on a given {@link ContentResolver}
     */
    public NotificationCursor query(ContentResolver cr, String[] projection, String sortOrder) {
        Cursor cursor = cr.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        return (cursor == null) ? null : new NotificationCursor(cursor);
    }

    public NotificationSelection whereReader(String... value) {
        // Conditions accumulate in the base class, so all of them must be added before query or
        // update reads the selection.
        addCondition("reader", value);
        return this;
    }
}
