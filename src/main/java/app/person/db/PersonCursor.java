/*
 * Wraps a person query Cursor and reads each column of PersonContract.PROJECTION by name into a
 * typed value. Every getter except getAlias throws NullPointerException when the stored value is
 * null, so each of those columns must be filled for a row to be read. getAlias returns null as is.
 */
package app.person.db;

import android.database.Cursor;

import base.RecordCursor;

/**
 * Cursor giving typed access to person rows.
 */
public class PersonCursor extends RecordCursor {

    public PersonCursor(Cursor cursor) {
        super(cursor);
    }

	/**
	 * advertiser and mac_address are Strings yet required, matching
	 * PersonValuesBuilder.setAdvertiser and setMacAddress, which reject null.
	 */
	public String getAdvertiser() {
		String aString = getStringOrNull("advertiser");
		if (aString == null) {
			throw new NullPointerException("The value of 'advertiser' in the database was null, which is not allowed according to the model definition");
		} else {
			return aString;
		}
	}

	/**
	 * alias is the one nullable column; PersonValuesBuilder.setAlias stores null without a check.
	 */
	public String getAlias() {
		return getStringOrNull("alias");
	}

	/**
	 * Boolean columns are read through getBooleanOrNull and then unboxed, so a null throws rather
	 * than being read as false.
	 */
	public boolean isBlock() {
		Boolean aBoolean = getBooleanOrNull("block");
		if (aBoolean == null) {
			throw new NullPointerException("The value of 'block' in the database was null, which is not allowed according to the model definition");
		} else {
			return aBoolean;
		}
	}

	/**
	 * The column carries the person__ prefix, while the error text names it without that prefix.
	 */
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

	public long getId() {
		Long aLong = getLongOrNull("_id");
		if (aLong == null) {
			throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
		} else {
			return aLong;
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
	 * rssi is unboxed to int; PersonSelection.whereRssi and PersonValuesBuilder.setRssi also take
	 * int.
	 */
	public int getRssi() {
		Integer anInteger = getIntegerOrNull("rssi");
		if (anInteger == null) {
			throw new NullPointerException("The value of 'rssi' in the database was null, which is not allowed according to the model definition");
		} else {
			return anInteger;
		}
	}
}
