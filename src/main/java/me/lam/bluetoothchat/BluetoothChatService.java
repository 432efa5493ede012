/*
 * Runs as a foreground service that holds at most one Bluetooth chat socket. While idle, a server
 * socket waits for an incoming peer, and connect() closes everything and dials out instead. Both
 * paths end in connected(), which keeps the socket, reads messages until the stream ends, then
 * restarts listening. state is 0 idle, 1 connecting or 2 connected, and each change is posted to
 * the main thread for the MessageListener. Every message sent or received goes into the chat
 * table, with address and text in Base64.
 */
package me.lam.bluetoothchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.chat.db.ChatValuesBuilder;
import app.person.db.PersonCursor;
import app.person.db.PersonSelection;

/**
 * Keeps one Bluetooth RFCOMM chat connection: listens for incoming ones, connects to a peer, and
 * stores every message written and read.
 */
public class BluetoothChatService extends Service {
    /**
     * Used for new-message notices; since the id never changes, each notice replaces the last.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "BluetoothChatService";

    public interface MessageListener {
        void onConnecting();

        void onConnected(String address);

        void onDisconnected();

        void onMessageWritten(String address, String message);

        void onMessageRead(String address, String message);
    }

    public class LocalBinder extends Binder {
        public BluetoothChatService getService() {
            return BluetoothChatService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Carries listener callbacks and message notices to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private MessageListener listener;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    /**
     * 0 idle or listening, 1 connecting, 2 connected. It is volatile because reader and connect
     * threads write it and sendMessage and getState read it without the lock.
     */
    private volatile int state;
    private String deviceAddress;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter off closes every socket; adapter on starts listening again.
            int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (adapterState == BluetoothAdapter.STATE_OFF) {
                stop();
            } else if (adapterState == BluetoothAdapter.STATE_ON) {
                listen();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        startForeground(BluetoothChatService.class.getSimpleName().hashCode(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.notification_chat_service))
                .build());
        // Null on a device without Bluetooth; listen() returns early in that case.
        adapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        listen();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called. Clearing listener stops callbacks to a
        // client that has gone.
        listener = null;
        return false;
    }

    @Override
    public void onDestroy() {
        // Unregistered first so an adapter change cannot call listen() after stop() has closed
        // everything.
        unregisterReceiver(stateReceiver);
        stop();
        super.onDestroy();
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Waits for one incoming connection, unless one is open already.
     */
    private synchronized void listen() {
        // Proceeds only when Bluetooth is on, no server socket is open and state is 0, so repeated
        // calls from the receiver and restartConnection open at most one.
        if (adapter == null || !adapter.isEnabled() || serverSocket != null || state != 0) {
            return;
        }
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name),
                    UUID.fromString(Native.getCachedServiceUuid(false)));
        } catch (IOException | SecurityException e) {
            // A failure leaves serverSocket null and state 0, so a later listen() tries again.
            return;
        }
        // Captured so the thread keeps its own socket after the field is cleared.
        BluetoothServerSocket listening = serverSocket;
        new Thread(() -> {
            try {
                BluetoothSocket accepted = listening.accept();
                // Closing the server socket after one accept means no second peer can connect
                // while this one is open.
                closeServerSocket();
                // connected() then runs its read loop on this same thread.
                connected(accepted, accepted.getRemoteDevice().getAddress());
            } catch (IOException e) {
                // Closed by stop() or restartConnection().
            }
        }).start();
    }

    public synchronized void connect(String address, boolean secure) {
        // Closing first makes a pending accept() throw, which ends the listening thread, and ends
        // any open connection's read loop.
        closeAll();
        setState(1);
        new Thread(() -> {
            try {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                UUID uuid = UUID.fromString(Native.getCachedServiceUuid(!secure));
                BluetoothSocket connecting = secure ? device.createRfcommSocketToServiceRecord(uuid)
                        : device.createInsecureRfcommSocketToServiceRecord(uuid);
                connecting.connect();
                connected(connecting, device.getAddress());
            } catch (IOException | RuntimeException e) {
                // Any failure, including an invalid address, returns to idle and listens again.
                setState(0);
                listen();
            }
        }).start();
    }

    private void connected(BluetoothSocket connected, String address) {
        synchronized (this) {
            socket = connected;
            deviceAddress = address;
            setState(2);
        }
        try {
            InputStream input = connected.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read blocks until data arrives. It returns -1 at end of stream and throws when the
            // socket is closed, and both end the loop. Each read of up to 1024 bytes is stored and
            // shown as one message.
            while ((count = input.read(buffer)) > 0) {
                String message = new String(buffer, 0, count, StandardCharsets.UTF_8);
                // Stored on this thread before the main-thread callback is posted.
                store(address, message, true);
                handler.post(() -> onRead(address, message));
            }
        } catch (IOException e) {
            // The connection was lost or closed.
        }
        synchronized (this) {
            // Restarts only if this socket is still the current one. When connect() or stop() has
            // already replaced or cleared it, the old reader exits without tearing down the newer
            // state.
            if (socket == connected) {
                restartConnection();
            }
        }
    }

    private void onRead(String address, String message) {
        if (listener != null) {
            listener.onMessageRead(address, message);
        }
        // A notice is posted only while the application reports being in the background; in the
        // foreground only the listener sees the message.
        if (((BluetoothChatApplication) getApplication()).isInBackground()) {
            Intent chat = new Intent(this, BluetoothChatActivity.class).putExtra("target_mac_address", address);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(getString(R.string.notification_new_message, address))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, chat,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Writes the message to the connected peer, stores it and clears the field.
     */
    public void sendMessage(String message, TextView view) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Read once into a local so a concurrent closeAll() clearing the field cannot change it
        // between the check and the write.
        BluetoothSocket connected = socket;
        if (state != 2 || connected == null) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            connected.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a failed write nothing is stored and the text field keeps its text.
            return;
        }
        // Stored as sent, with received false.
        store(deviceAddress, message, false);
        view.setText("");
        if (listener != null) {
            listener.onMessageWritten(deviceAddress, message);
        }
    }

    public synchronized void restartConnection() {
        // stop() resets state to 0 first, which listen() needs to pass its guard.
        stop();
        listen();
    }

    private synchronized void stop() {
        closeAll();
        setState(0);
    }

    private void store(String address, String message, boolean received) {
        // Uses Base64.DEFAULT, the same flags LogFragment filters with, so both produce identical
        // text for one address.
        String encodedAddress = Base64.encodeToString(address.getBytes(), Base64.DEFAULT);
        Long personId = null;
        // Looks up the person synchronously on the calling thread; the first match's _id is used.
        PersonCursor person = new PersonSelection().whereMacAddress(encodedAddress)
                .query(getContentResolver(), new String[]{"_id"}, null);
        if (person.moveToNext()) {
            personId = person.getId();
        }
        person.close();
        new ChatValuesBuilder()
                .setTargetMacAddress(encodedAddress)
                .setPersonId(personId)
                .setMessage(Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))
                .setReceived(received)
                .setCurrentTimeMillis(System.currentTimeMillis())
                .insert(getContentResolver());
    }

    private void setState(int newState) {
        // The old state, new state and address are captured now, so the posted callback reports
        // this change even if later ones follow.
        int oldState = state;
        state = newState;
        String address = deviceAddress;
        handler.post(() -> {
            // An unchanged state sends nothing, so stop() on an idle service does not call
            // onDisconnected. The listener is checked inside the post because it may be cleared
            // before the post runs.
            if (listener == null || oldState == newState) {
                return;
            }
            if (newState == 1) {
                listener.onConnecting();
            } else if (newState == 2) {
                listener.onConnected(address);
            } else {
                listener.onDisconnected();
            }
        });
    }

    private synchronized void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // Already closed.
            }
            // Cleared so listen()'s guard allows a new server socket.
            serverSocket = null;
        }
    }

    private synchronized void closeAll() {
        closeServerSocket();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
            // Cleared so sendMessage and the reader's identity check see no connection.
            socket = null;
        }
    }
}
