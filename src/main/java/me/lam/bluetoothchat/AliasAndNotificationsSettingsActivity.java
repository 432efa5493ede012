/*
 * Edits one person's alias and entry and exit flags. The DeviceEntry passed in fills the form.
 * Save writes the three columns to every person row with that entry's MAC address, then returns
 * RESULT_OK.
 */
package me.lam.bluetoothchat;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.person.db.PersonSelection;
import app.person.db.PersonValuesBuilder;
import entry.DeviceEntry;

/**
 * The alias of one person and whether to be told when they come or go.
 */
public class AliasAndNotificationsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alias_and_notifications_settings);
        setTitle(R.string.action_alias_setting);
        // The caller must put a DeviceEntry under this class's name; the form reads from it
        // directly.
        DeviceEntry entry = (DeviceEntry) getIntent().getSerializableExtra(DeviceEntry.class.getName());
        EditText alias = findViewById(R.id.et_alias);
        CompoundButton notifyOnEntry = findViewById(R.id.sw_notify_on_entry);
        CompoundButton notifyOnExit = findViewById(R.id.sw_notify_on_exit);
        alias.setText(entry.getAlias());
        notifyOnEntry.setChecked(entry.isNotifyOnEntry());
        notifyOnExit.setChecked(entry.isNotifyOnExit());
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            String text = alias.getText().toString().trim();
            new PersonValuesBuilder()
                    .setAlias(TextUtils.isEmpty(text) ? null : text)
                    .setNotifyOnEntry(notifyOnEntry.isChecked())
                    .setNotifyOnExit(notifyOnExit.isChecked())
                    .update(getContentResolver(), new PersonSelection().whereMacAddress(entry.getMacAddress()));
            setResult(RESULT_OK);
            finish();
        });
    }
}
