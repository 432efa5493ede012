/*
 * Wraps a cursor so subclasses read columns by name as boxed values. Every getter resolves the
 * index through indexOrNull, which folds both an absent column and a SQL NULL into -1, so callers
 * get null instead of an exception or a zero.
 */
package base;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Reads columns by name; a column missing from the cursor or holding NULL reads as null.
 */
public abstract class RecordCursor extends CursorWrapper {

    public RecordCursor(Cursor cursor) {
        super(cursor);
    }

    private int indexOrNull(String column) {
        int index = getColumnIndex(column);
        // getColumnIndex gives -1 for an unknown name. That test runs first, so isNull is never
        // called with -1.
        return index < 0 || isNull(index) ? -1 : index;
    }

    public String getStringOrNull(String column) {
        int index = indexOrNull(column);
        return index < 0 ? null : getString(index);
    }

    public Long getLongOrNull(String column) {
        int index = indexOrNull(column);
        return index < 0 ? null : getLong(index);
    }

    public Integer getIntegerOrNull(String column) {
        int index = indexOrNull(column);
        return index < 0 ? null : getInt(index);
    }

    public Boolean getBooleanOrNull(String column) {
        int index = indexOrNull(column);
        // Any nonzero integer reads as true, and zero as false.
        return index < 0 ? null : getInt(index) != 0;
    }
}
