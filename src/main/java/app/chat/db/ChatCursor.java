/*
 * Wraps a chat query Cursor and reads columns by name into typed values. The required columns
 * (_id, chat__current_time_millis, received) throw NullPointerException when the stored value is
 * null, while message, alias and person_id pass null through.
 */
package app.chat.db;

import android.database.Cursor;

import base.RecordCursor;

/**
 * Cursor giving typed access to chat rows.
 */
public class ChatCursor extends RecordCursor {

    public ChatCursor(Cursor cursor) {
        super(cursor);
    }

	/**
	 * Reads the table-prefixed column chat__current_time_millis, though the error text names it
	 * without the prefix.
	 */
	public long getCurrentTimeMillis() {
		Long aLong = getLongOrNull("chat__current_time_millis");
		if (aLong == null) {
			throw new NullPointerException("The value of 'current_time_millis' in the database was null, which is not allowed according to the model definition");
		} else {
			return aLong;
		}
	}

	public long getId() {
		Long aLong = getLongOrNull("_id");
		if (aLong == null) {
			throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
		} else {
			return aLong;
		}
	}

	public String getMessage() {
		return getStringOrNull("message");
	}

	public String getAlias() {
		return getStringOrNull("alias");
	}

	/**
	 * Returned as a boxed Long, so a null person_id stays null rather than becoming 0.
	 */
	public Long getPersonId() {
		return getLongOrNull("person_id");
	}

	public boolean isReceived() {
		Boolean aBoolean = getBooleanOrNull("received");
		if (aBoolean == null) {
			throw new NullPointerException("The value of 'received' in the database was null, which is not allowed according to the model definition");
		} else {
			return aBoolean;
		}
	}
}
