/*
 * Collects person column values in the inherited values map, with each setter returning this so
 * calls chain. update then writes those values to the person rows that a PersonSelection matches.
 */
package app.person.db;

import android.content.ContentResolver;
import android.net.Uri;

import base.RecordBuilder;

public class PersonValuesBuilder extends RecordBuilder {
    @Override
    public Uri getContentUri() {
        return PersonContract.CONTENT_URI;
    }

    public PersonValuesBuilder setAdvertiser(String value) {
        // advertiser and mac_address reject null before storing, and these are the same String
        // columns PersonCursor requires; setAlias has no such check.
        if (value == null) throw new IllegalArgumentException("advertiser must not be null");
        values.put("advertiser", value);
        return this;
    }

    public PersonValuesBuilder setAlias(String value) {
        values.put("alias", value);
        return this;
    }

    public PersonValuesBuilder setBlock(boolean value) {
        values.put("block", value);
        return this;
    }

    /**
     * Stored under the prefixed column person__current_time_millis, the same name PersonCursor and
     * PersonSelection use.
     */
    public PersonValuesBuilder setPersonCurrentTimeMillis(long value) {
        values.put("person__current_time_millis", value);
        return this;
    }

    public PersonValuesBuilder setFavorite(boolean value) {
        values.put("favorite", value);
        return this;
    }

    public PersonValuesBuilder setMacAddress(String value) {
        if (value == null) throw new IllegalArgumentException("macAddress must not be null");
        values.put("mac_address", value);
        return this;
    }

    public PersonValuesBuilder setNotifyOnEntry(boolean value) {
        values.put("notify_on_entry", value);
        return this;
    }

    public PersonValuesBuilder setNotifyOnExit(boolean value) {
        values.put("notify_on_exit", value);
        return this;
    }

    public PersonValuesBuilder setRssi(int value) {
        values.put("rssi", value);
        return this;
    }

    public int update(final ContentResolver cr, final PersonSelection where) {
        // A null where passes a null selection and null args, so the update is not filtered; the
        // result is the number of rows updated.
        return cr.update(getContentUri(), getValues(),
                (where == null) ? null : where.getSelection(),
                (where == null) ? null : where.getSelectionArgs()
        );
    }
}
