/*
 * Collects column values for a chat row in the inherited values map, with each setter returning
 * this for chaining; getContentUri points the builder at the chat URI.
 */
package app.chat.db;

import android.net.Uri;

import base.RecordBuilder;

public class ChatValuesBuilder extends RecordBuilder {
    @Override
    public Uri getContentUri() {
        return ChatContract.CONTENT_URI;
    }

    public ChatValuesBuilder setCurrentTimeMillis(long value) {
        values.put("chat__current_time_millis", value);
        return this;
    }

    public ChatValuesBuilder setMessage(String value) {
        values.put("message", value);
        return this;
    }

    public ChatValuesBuilder setPersonId(Long value) {
        values.put("person_id", value);
        return this;
    }

    public ChatValuesBuilder setReceived(boolean value) {
        values.put("received", value);
        return this;
    }

    public ChatValuesBuilder setTargetMacAddress(String value) {
        // target_mac_address is the only setter here that rejects null, and it fails before
        // anything is stored.
        if (value == null) throw new IllegalArgumentException("targetMacAddress must not be null");
        values.put("target_mac_address", value);
        return this;
    }
}
