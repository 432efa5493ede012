/*
 * Builds the filter for queries against the chat URI. Each where method adds a condition through
 * RecordSelection and returns this for chaining, and query runs the collected selection and args
 * through a ContentResolver.
 */
package app.chat.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import base.RecordSelection;

public class ChatSelection extends RecordSelection {

    @Override
    protected Uri getContentUri() {
        return ChatContract.CONTENT_URI;
    }

    public ChatSelection whereId(long... value) {
        addCondition("chat._id", longArgs(value));
        return this;
    }

    /**
     * Convenience method to perform query with this selection on a given {@link ContentResolver}
     */
    public ChatCursor query(ContentResolver cr, String[] projection, String sortOrder) {
        Cursor cursor = cr.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        // ContentResolver.query can return null; that null is passed on rather than wrapped.
        return (cursor == null) ? null : new ChatCursor(cursor);
    }

    public ChatSelection whereTargetMacAddress(String... value) {
        addCondition("target_mac_address", value);
        return this;
    }
}
