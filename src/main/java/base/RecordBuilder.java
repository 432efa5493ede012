/*
 * Base for builders that gather column values in one ContentValues and insert them at the URI the
 * subclass supplies.
 */
package base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Collects column values for an insert or update.
 */
public abstract class RecordBuilder {
    protected final ContentValues values = new ContentValues();

    public abstract Uri getContentUri();

    /**
     * Returns the live instance, not a copy, so changes made through it reach a later insert.
     */
    public ContentValues getValues() {
        return values;
    }

    public Uri insert(ContentResolver contentResolver) {
        return contentResolver.insert(getContentUri(), values);
    }
}
