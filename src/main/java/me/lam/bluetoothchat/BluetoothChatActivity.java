/*
 * Shows the chat transcript with one Bluetooth peer and forwards typed text to
 * BluetoothChatService, which it binds to and listens to as its MessageListener. Connection events
 * update the action bar title, subtitle and options menu, and read or written messages are added
 * to a list adapter. The peer comes from the launching intent: "mac_address" is preferred, with
 * "target_mac_address" as the fallback, and one of the two is passed through
 * Native.getToggledMacAddress depending on whether history is loaded or a connection is made.
 * Database lookups run in BackgroundTask subclasses and are applied in their post-execute step.
 * The chatService field is null until binding completes and again after the service disconnects,
 * so each use in this class checks it first.
 */
package me.lam.bluetoothchat;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import app.chat.db.ChatCursor;
import app.chat.db.ChatSelection;
import app.person.db.PersonCursor;
import app.person.db.PersonSelection;
import task.BackgroundTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class BluetoothChatActivity extends AppCompatActivity implements BluetoothChatService.MessageListener, AdapterView.OnItemLongClickListener {

    /**
     * Column list for chat-row queries, exposed through getMessageProjection so that
     * FindMessageIdTask queries the same rows, in the same time order, that loadHistory lists.
     */
    private static final String[] MESSAGE_PROJECTION = {
            "_id",
            "alias",
            "person_id",
            "target_mac_address",
            "message",
            "received",
            "chat__current_time_millis",
    };

    /**
     * Member object for the chat services
     */
    private BluetoothChatService chatService;
    /**
     * Local Bluetooth adapter
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Array adapter for the conversation thread
     */
    private ArrayAdapter messageAdapter;
    /**
     * On binding, registers this activity as the service's listener and sets the title from the
     * state the service already has. A state of 2 also loads the subtitle and history, because no
     * onConnected callback will arrive for a link that existed before binding.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatService = ((BluetoothChatService.LocalBinder) service).getService();
            if (chatService != null) {
                chatService.setListener(BluetoothChatActivity.this);

                // 0: not connected, 1: connecting, 2: connected
                switch (chatService.getState()) {
                    case 0: {
                        setTitleResource(R.string.title_chat_not_connected);
                        break;
                    }
                    case 1: {
                        setTitleResource(R.string.title_chat_connecting);
                        break;
                    }
                    case 2: {
                        updateSubtitleForDevice(chatService.getDeviceAddress());
                        loadHistoryForIntentTarget();
                        break;
                    }
                }

                invalidateOptionsMenu();

                // A connection is started here only when the intent has no "target_mac_address".
                // In that case connectToTarget can use only "mac_address", and it closes the
                // activity if that extra is also missing or invalid.
                if (TextUtils.isEmpty(getIntent().getStringExtra("target_mac_address")))
                    connectToTarget();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that later callbacks and menu code skip service calls until the service
            // binds again.
            chatService = null;
        }
    };
    /**
     * Follows the adapter's power state: the activity closes when Bluetooth turns off, and it
     * tries to reconnect to the intent's peer one second after Bluetooth turns on.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        private void reconnect() {
            connectToTarget();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default of 0 matches neither case, so a broadcast without a state extra is
                // ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_OFF: {
                        BluetoothChatActivity.this.finish();
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        // Handler() with no arguments posts to the current thread's looper, and
                        // onReceive runs on the main thread here, so the reconnect also runs there
                        // after 1000 ms.
                        new Handler().postDelayed(() -> {
                            reconnect();
                        }, 1000L);
                        break;
                    }
                }
            }
        }
    };
    /*
     * The action listener for the EditText widget, to listen for the return key
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) || actionId == EditorInfo.IME_ACTION_DONE) {
                String message = view.getText().toString();
                if (chatService != null)
                    chatService.sendMessage(message, view);
            }
            log("END onEditorAction");
            return true;
        }
    };

    /**
     * Static accessors for package helpers: ItemLongClickListener reads list rows through this
     * one, and FindMessageIdTask uses the two below.
     */
    static ArrayAdapter getMessageAdapter(BluetoothChatActivity activity) {
        return activity.messageAdapter;
    }

    static void reloadIntentHistory(BluetoothChatActivity activity) {
        activity.loadHistoryForIntentTarget();
    }

    static String[] getMessageProjection() {
        return MESSAGE_PROJECTION;
    }

    /**
     * Own messages are formatted and appended at once. Received messages first need an alias
     * lookup in the person table, so they are added only when the background task finishes. Both
     * carry the current time in SHORT date and time format.
     */
    private void appendMessage(final String address, final String message, final boolean fromRead) {

        if (fromRead) {
            new BackgroundTask(this) {

                @Override
                protected Object doInBackground(Object context, Object[] params) {
                    return resolveAlias((Context) context, (Void[]) params);
                }

                @Override
                protected void onPostExecute(Object context, Object result) {
                    showMessage((Context) context, (String) result);
                }

                protected String resolveAlias(Context context, Void... voids) {
                    PersonSelection personSelection = new PersonSelection();
                    // The person table is keyed by the Base64 (DEFAULT flags) encoding of the
                    // address, so stored keys must be encoded the same way to match.
                    personSelection.whereMacAddress(Base64.encodeToString(address.getBytes(), Base64.DEFAULT));
                    PersonCursor personCursor = personSelection.query(context.getContentResolver(), new String[]{"alias"}, null);
                    String alias;

                    if (personCursor.moveToNext()) {
                        // A known contact with an empty alias is shown as the upper-cased address,
                        // and an address with no person row is shown with the stranger label.
                        alias = TextUtils.isEmpty(personCursor.getAlias()) ? address.toUpperCase() : personCursor.getAlias();
                    } else {
                        alias = context.getString(R.string.label_stranger);
                    }

                    personCursor.close();
                    return alias;
                }

                protected void showMessage(Context context, String alias) {
                    // The connection state is checked again after the lookup, so a message whose
                    // lookup finishes after the link has dropped is never shown.
                    if (chatService != null && chatService.getState() == 2)
                        messageAdapter.add(getString(R.string.template_message_received, alias, message, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(System.currentTimeMillis())));
                }
            }.execute();
        } else {
            messageAdapter.add(getString(R.string.template_message_written, message, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(System.currentTimeMillis())));
        }
    }

    /**
     * Follows the same path as the editor action: the field's text and the field itself are handed
     * to the service.
     */
    private void sendMessage(EditText view, View sender) {
        String message = view.getText().toString();

        // Tell the BluetoothChatService to write
        if (chatService != null) {
            chatService.sendMessage(message, view);
        }
    }

    /**
     * Uses "mac_address" first, lower-cased and toggled through Native, and falls back to
     * "target_mac_address" as given. checkBluetoothAddress accepts only upper-case hex, so each
     * value is upper-cased for the check: "aa:bb:cc:dd:ee:ff" passes only as "AA:BB:CC:DD:EE:FF".
     * If neither extra is valid, the list is left as it is.
     */
    private void loadHistoryForIntentTarget() {
        String address = getIntent().getStringExtra("target_mac_address");
        String macAddress = getIntent().getStringExtra("mac_address");
        if (!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase()))
            loadHistory(Native.getToggledMacAddress(getApplicationContext(), macAddress.toLowerCase()));
        else if (!TextUtils.isEmpty(address) && BluetoothAdapter.checkBluetoothAddress(address.toUpperCase()))
            loadHistory(address);
    }

    /**
     * Replaces the list with every stored chat row for the Base64-encoded address, oldest first.
     * Each message is Base64-decoded and formatted with the received or written template and its
     * stored timestamp.
     */
    private void loadHistory(String address) {

        new BackgroundTask(this) {

            @Override
            protected Object doInBackground(Object context, Object[] params) {
                return loadMessages((Context) context, (Void[]) params);
            }

            @Override
            protected void onPostExecute(Object context, Object result) {
                showMessages((Context) context, (String[]) result);
            }

            protected String[] loadMessages(Context context, Void... voids) {
                List<String> messageList = new ArrayList<>();
                String message;
                String alias;

                ChatSelection chatSelection = new ChatSelection();
                chatSelection.whereTargetMacAddress(Base64.encodeToString(address.getBytes(), Base64.DEFAULT));
                // Ascending time order is required: FindMessageIdTask maps a list position to the
                // row at that index in this same order.
                ChatCursor chatCursor = chatSelection.query(context.getContentResolver(), getMessageProjection(), "chat__current_time_millis ASC");

                while (chatCursor.moveToNext()) {
                    // An empty stored message becomes "" instead of being decoded.
                    message = TextUtils.isEmpty(chatCursor.getMessage()) ? "" : new String(Base64.decode(chatCursor.getMessage(), Base64.DEFAULT));

                    if (chatCursor.isReceived()) {
                        // A row with no person id uses the stranger label, a linked person with an
                        // empty alias shows the upper-cased address, and otherwise the stored
                        // alias is shown.
                        alias = chatCursor.getPersonId() == null ? context.getString(R.string.label_stranger) : TextUtils.isEmpty(chatCursor.getAlias()) ? address.toUpperCase() : chatCursor.getAlias();
                        messageList.add(getString(R.string.template_message_received, alias, message, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(chatCursor.getCurrentTimeMillis())));
                    } else {
                        messageList.add(getString(R.string.template_message_written, message, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(chatCursor.getCurrentTimeMillis())));
                    }
                }

                chatCursor.close();
                return messageList.toArray(new String[0]);
            }

            protected void showMessages(Context context, String[] messages) {
                // Clearing before adding means a reload after a delete or a reconnect does not
                // duplicate rows.
                messageAdapter.clear();
                messageAdapter.addAll(messages);
            }
        }.execute();
    }

    /**
     * Has an empty body, so every log call in this class produces no output.
     */
    private void log(String message) {
    }

    /**
     * Resolves the alias the same way appendMessage does and shows it in the subtitle. The
     * subtitle is set only if the service is still connected when the lookup finishes.
     */
    private void updateSubtitleForDevice(final String address) {

        new BackgroundTask(this) {

            @Override
            protected Object doInBackground(Object context, Object[] params) {
                return resolveAlias((Context) context, (Void[]) params);
            }

            @Override
            protected void onPostExecute(Object context, Object result) {
                showSubtitle((Context) context, (String) result);
            }

            protected String resolveAlias(Context context, Void... voids) {
                PersonSelection personSelection = new PersonSelection();
                personSelection.whereMacAddress(Base64.encodeToString(address.getBytes(), Base64.DEFAULT));
                PersonCursor personCursor = personSelection.query(context.getContentResolver(), new String[]{"alias"}, null);
                String alias;

                if (personCursor.moveToNext()) {
                    alias = TextUtils.isEmpty(personCursor.getAlias()) ? address.toUpperCase() : personCursor.getAlias();
                } else {
                    alias = context.getString(R.string.label_stranger);
                }

                personCursor.close();
                return alias;
            }

            protected void showSubtitle(Context context, String alias) {
                if (chatService != null && chatService.getState() == 2)
                    setSubtitle(getString(R.string.label_chat_with_alias, alias));
            }
        }.execute();
    }

    /**
     * "mac_address" is connected to exactly as given, while "target_mac_address" is first toggled
     * through Native and upper-cased. This is the reverse of loadHistoryForIntentTarget, which
     * toggles "mac_address" instead.
     */
    private void connectToTarget() {
        String address = getIntent().getStringExtra("target_mac_address");
        String macAddress = getIntent().getStringExtra("mac_address");

        // fix mock
        if ("08:00:00:46:DA:87".equalsIgnoreCase(macAddress)) {
            macAddress = "18:59:36:12:EE:D0";
        }

        if (!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase())) {
            if (chatService != null)
                chatService.connect(macAddress, true);
        } else if (!TextUtils.isEmpty(address) && BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
            if (chatService != null)
                chatService.connect(Native.getToggledMacAddress(getApplicationContext(), address).toUpperCase(), true);
        } else {
            // With no usable address there is no peer to chat with, so the activity closes.
            finish();
        }
    }

    /**
     * Uses the address reported by the service rather than the intent extras, for both the
     * subtitle and the history.
     */
    @Override
    public void onConnected(String deviceAddress) {
        invalidateOptionsMenu();
        updateSubtitleForDevice(deviceAddress);
        loadHistory(deviceAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("+++ ON CREATE +++");

        // Set up the window layout
        setContentView(R.layout.bluetooth_chat_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Binding and receiver registration happen before the adapter check and its early return,
        // so the unconditional unbind and unregister calls in onDestroy always have something to
        // release.
        bindService(new Intent(this, BluetoothChatService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setupViews();
    }

    private void setTitleResource(int title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    private void setSubtitle(CharSequence subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setSubtitle(subtitle);
    }

    /**
     * The send button starts disabled and is enabled only while the field holds text. History is
     * loaded right away, so the transcript appears even before the asynchronous service binding
     * completes or a connection exists.
     */
    private void setupViews() {
        log("setupViews()");

        // Initialize the array adapter for the conversation thread
        messageAdapter = new ArrayAdapter(this, R.layout.message_list_item);
        ListView messageListView = findViewById(R.id.message_list);
        messageListView.setOnItemLongClickListener(this);
        messageListView.setAdapter(messageAdapter);

        // Initialize the compose field with a listener for the return key
        final EditText editText = findViewById(R.id.edit_text_out);
        editText.setOnEditorActionListener(editorActionListener);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                findViewById(R.id.button_send).setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });

        // Initialize the send button with a listener that for click events
        Button sendButton = findViewById(R.id.button_send);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener((v) -> sendMessage(editText, v));

        loadHistoryForIntentTarget();
    }

    @Override
    public void onMessageWritten(String address, String message) {
        appendMessage(address, message, false);
    }

    /**
     * Vibration and sound play only while the activity is in the foreground: onResume clears the
     * application's background flag and onPause sets it. Both preferences default to true when
     * they are unset.
     */
    @Override
    public void onMessageRead(String address, String message) {
        appendMessage(address, message, true);

        if (!((BluetoothChatApplication) getApplication()).isInBackground()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (sharedPreferences.getBoolean(getString(R.string.key_pref_vibrate_message_enable), true)) {
                // FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even if haptic feedback is
                // turned off in system settings.
                this.findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }

            if (sharedPreferences.getBoolean(getString(R.string.key_pref_sound_message_enable), true)) {
                // Ringtone errors are caught and printed, so a failing sound never interrupts
                // handling of the received message.
                try {
                    RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConnecting() {
        invalidateOptionsMenu();
        setTitleResource(R.string.title_chat_connecting);
    }

    @Override
    public void onDisconnected() {
        invalidateOptionsMenu();
        setTitleResource(R.string.title_chat_not_connected);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult " + resultCode);
        // Request code 1 is the one onStart uses for the enable-Bluetooth request. If the user
        // refuses, the activity closes.
        switch (requestCode) {
            case 1: {
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    invalidateOptionsMenu();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    log("BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        log("++ ON START ++");

        // If BT is not on, request that it be enabled.
        if (!bluetoothAdapter.isEnabled()) {
            // On Android 12 and later, without BLUETOOTH_CONNECT the enable request is skipped and
            // the adapter is left off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((BluetoothChatApplication) getApplication()).setInBackground(false);

        // Removes the service's message notification, since the conversation is now on screen.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(BluetoothChatService.NOTIFICATION_ID);
    }

    @Override
    protected void onPause() {
        ((BluetoothChatApplication) getApplication()).setInBackground(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        unbindService(serviceConnection);
        unregisterReceiver(stateReceiver);
        super.onDestroy();
        log("--- ON DESTROY ---");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth_chat_activity_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Connect is shown only when the intent holds a valid address, the service state is 0 and
        // the adapter is on. Disconnect is shown only in state 2. Until the service binds, both
        // items keep their visibility from the menu resource.
        if (chatService != null) {
            String address = getIntent().getStringExtra("target_mac_address");
            String macAddress = getIntent().getStringExtra("mac_address");

            menu.findItem(R.id.action_connect)
                    .setVisible((!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase()) || !TextUtils.isEmpty(address) && BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) && chatService.getState() == 0 && bluetoothAdapter.isEnabled());
            menu.findItem(R.id.action_disconnect).setVisible(chatService.getState() == 2);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_connect) {
            connectToTarget();
        } else if (id == R.id.action_disconnect) {
            // Disconnecting restarts the service's connection handling and then closes the chat
            // screen.
            if (chatService != null)
                chatService.restartConnection();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // The dialog's callback receives the long-pressed position, and the handler returns false
        // so the long click is not reported as consumed.
        new MaterialDialog.Builder(this)
                .items(getString(R.string.label_copy), getString(R.string.label_delete_message))
                .itemsCallback(new ItemLongClickListener(this, position))
                .show();

        return false;
    }
}
