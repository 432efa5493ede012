/*
 * Wraps a notification query Cursor and reads each column by name into a typed value. Besides the
 * notification columns, it reads person columns such as mac_address, rssi and favorite, which are
 * outside NotificationContract.PROJECTION and return data only when the query result includes
 * them. Every getter except getAlias and getReader throws NullPointerException on a stored null;
 * those two return null as is.
 */
package app.notification.db;

import android.database.Cursor;

import base.RecordCursor;

/**
 * Cursor giving typed access to notification rows.
 */
public class NotificationCursor extends RecordCursor {

    public NotificationCursor(Cursor cursor) {
        super(cursor);
    }

	public long getCurrentTimeMillis() {
		// Reads notification__current_time_millis, which is a separate column from the
		// person__current_time_millis read by getPersonCurrentTimeMillis; both error texts use the
		// unprefixed name.
		Long aLong = getLongOrNull("notification__current_time_millis");
		if (aLong == null) {
			throw new NullPointerException("The value of 'current_time_millis' in the database was null, which is not allowed according to the model definition");
		} else {
			return aLong;
		}
	}

	public int getEvent() {
		// event is unboxed to int, so a stored null has no default value and throws instead.
		Integer anInteger = getIntegerOrNull("event");
		if (anInteger == null) {
			throw new NullPointerException("The value of 'event' in the database was null, which is not allowed according to the model definition");
		} else {
			return anInteger;
		}
	}

	/**
	 * advertiser is a String yet still required: a null here throws rather than being returned as
	 * getAlias would do.
	 */
	public String getAdvertiser() {
		String aString = getStringOrNull("advertiser");
		if (aString == null) {
			throw new NullPointerException("The value of 'advertiser' in the database was null, which is not allowed according to the model definition");
		} else {
			return aString;
		}
	}

	public String getAlias() {
		return getStringOrNull("alias");
	}

	public boolean isBlock() {
		Boolean aBoolean = getBooleanOrNull("block");
		if (aBoolean == null) {
			throw new NullPointerException("The value of 'block' in the database was null, which is not allowed according to the model definition");
		} else {
			return aBoolean;
		}
	}

	public long getPersonCurrentTimeMillis() {
		Long aLong = getLongOrNull("person__current_time_millis");
		if (aLong == null) {
			throw new NullPointerException("The value of 'current_time_millis' in the database was null, which is not allowed according to the model definition");
		} else {
			return aLong;
		}
	}

	public boolean isFavorite() {
		Boolean aBoolean = getBooleanOrNull("favorite");
		if (aBoolean == null) {
			throw new NullPointerException("The value of 'favorite' in the database was null, which is not allowed according to the model definition");
		} else {
			return aBoolean;
		}
	}

	public String getMacAddress() {
		String aString = getStringOrNull("mac_address");
		if (aString == null) {
			throw new NullPointerException("The value of 'mac_address' in the database was null, which is not allowed according to the model definition");
		} else {
			return aString;
		}
	}

	public boolean isNotifyOnEntry() {
		Boolean aBoolean = getBooleanOrNull("notify_on_entry");
		if (aBoolean == null) {
			throw new NullPointerException("The value of 'notify_on_entry' in the database was null, which is not allowed according to the model definition");
		} else {
			return aBoolean;
		}
	}

	public boolean isNotifyOnExit() {
		Boolean aBoolean = getBooleanOrNull("notify_on_exit");
		if (aBoolean == null) {
			throw new NullPointerException("The value of 'notify_on_exit' in the database was null, which is not allowed according to the model definition");
		} else {
			return aBoolean;
		}
	}

	/**
	 * rssi is required and unboxed, so a row without it throws instead of returning 0.
	 */
	public int getRssi() {
		Integer anInteger = getIntegerOrNull("rssi");
		if (anInteger == null) {
			throw new NullPointerException("The value of 'rssi' in the database was null, which is not allowed according to the model definition");
		} else {
			return anInteger;
		}
	}

	/**
	 * reader is nullable, matching NotificationValuesBuilder.setReader, which stores null without
	 * a check.
	 */
	public String getReader() {
		return getStringOrNull("reader");
	}
}
