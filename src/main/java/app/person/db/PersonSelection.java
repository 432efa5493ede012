/*
 * Builds filters for person queries. Each where method adds one condition through RecordSelection
 * and returns this for chaining, and query runs the combined selection through a ContentResolver.
 */
package app.person.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import base.RecordSelection;

public class PersonSelection extends RecordSelection {

    @Override
    protected Uri getContentUri() {
        return PersonContract.CONTENT_URI;
    }

    public PersonSelection whereAlias(String... value) {
        // alias goes through addStringCondition, while mac_address below uses plain addCondition;
        // the base class decides how each form is matched.
        addStringCondition("alias", value);
        return this;
    }

    public PersonSelection whereBlock(boolean value) {
        // Booleans are turned into selection args by booleanArgs, so their stored form is decided
        // there.
        addCondition("block", booleanArgs(value));
        return this;
    }

    public PersonSelection wherePersonCurrentTimeMillis(long value) {
        addLongCondition("person__current_time_millis", value);
        return this;
    }

    public PersonSelection whereFavorite(boolean value) {
        addCondition("favorite", booleanArgs(value));
        return this;
    }

    public PersonSelection whereMacAddress(String... value) {
        addCondition("mac_address", value);
        return this;
    }

    /**
     * Convenience method to perform query with this selection on a given {@link ContentResolver}
     */
    public PersonCursor query(ContentResolver cr, String[] projection, String sortOrder) {
        Cursor cursor = cr.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        // A null cursor from ContentResolver.query is returned as null rather than wrapped.
        return (cursor == null) ? null : new PersonCursor(cursor);
    }

    public PersonSelection whereRssi(int... value) {
        addIntCondition("rssi", intArgs(value));
        return this;
    }
}
