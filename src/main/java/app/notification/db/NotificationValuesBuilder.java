/*
 * Gathers notification column values (only reader here), and update writes them to the rows
 * matched by a NotificationSelection.
 */
package app.notification.db;

import android.content.ContentResolver;
import android.net.Uri;

import base.RecordBuilder;

public class NotificationValuesBuilder extends RecordBuilder {
    @Override
    public Uri getContentUri() {
        return NotificationContract.CONTENT_URI;
    }

    public NotificationValuesBuilder setReader(String value) {
        values.put("reader", value);
        return this;
    }

    public int update(final ContentResolver cr, final NotificationSelection where) {
        // A null where sends a null selection and null args, so no row filter is applied; the
        // result is the count of rows updated.
        return cr.update(getContentUri(), getValues(),
                (where == null) ? null : where.getSelection(),
                (where == null) ? null : where.getSelectionArgs()
        );
    }
}
