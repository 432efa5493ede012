/*
 * Runs as a foreground service that keeps Bluetooth LE scanning and advertising going and records
 * nearby devices through the person content provider. onCreate posts the ongoing notification,
 * starts a NotificationWatchdog thread, listens for adapter state broadcasts and calls
 * startListening. startListening builds the scan and advertise callbacks, applies the "scan" and
 * "advertising" preferences and starts a main-thread poll that re-applies both radios every 8
 * seconds. Scan results flow through processScanResult, which decodes an Advertiser from service
 * data and posts a database upsert to the main thread. cleanup undoes this setup and nulls the
 * fields so a later startListening can rebuild them, and the static helpers read and write the
 * default preferences that drive the service.
 */
package me.lam.bluetoothchat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.CursorWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import java.util.List;

import app.notification.db.NotificationSelection;
import app.notification.db.NotificationValuesBuilder;
import app.person.db.PersonSelection;
import app.person.db.PersonValuesBuilder;

import me.lam.bluetoothchat.model.Advertiser;

import util.UuidHelper;

import task.BackgroundTask;

public class MainService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Obtained lazily in startListening and reset to null by cleanup; the radio helpers check it
     * for null, so a null adapter makes them do nothing.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null from startWatchDog until stopWatchDog; startWatchDog relies on this to avoid
     * launching a second thread.
     */
    private NotificationWatchdog watchDog;
    /**
     * Built once and passed to both startScan and stopScan; stopScan needs the same instance that
     * started the scan, so cleanup stops scanning before nulling it.
     */
    private ScanCallback scanCallback;
    /**
     * The same instance is used for every start and stop of advertising, so stopAdvertising can
     * cancel whatever startAdvertising began.
     */
    private AdvertiseCallback advertiseCallback;
    /**
     * Main-looper handler that runs the database writes for scan results; cleanup clears its
     * queue, which drops any writes still pending.
     */
    private Handler uiHandler;
    /**
     * Cached default preferences; onSharedPreferenceChanged compares the incoming instance against
     * this field by reference.
     */
    private SharedPreferences preferences;
    /**
     * Main-looper handler for the 8-second restart cycle; cleanup removes its callbacks and nulls
     * it together with pollTask, so startListening creates both again.
     */
    private Handler pollHandler;
    private Runnable pollTask;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Reacts to adapter power changes. Turning on re-runs startListening after a delay, and
     * turning off tears down the radios and the cached state.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra yields 0, which matches neither case, and intermediate states
                // such as turning on or turning off also fall through unhandled.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_ON:
                        // The no-argument Handler binds to the looper of the thread running
                        // onReceive, which for a receiver registered without a handler is the main
                        // thread; startListening runs 1000 ms after STATE_ON is delivered.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> restartListening(), 1000);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // cleanup nulls the adapter and callbacks, so the next STATE_ON rebuilds
                        // them from scratch; purgeOldEntries then re-marks stored people on a
                        // background task.
                        cleanup();
                        purgeOldEntries(getApplicationContext());
                        break;
                }
            }
        }

        private void restartListening() {
            startListening();
        }
    };
    

    @Override
    public IBinder onBind(Intent intent) {
        // Any bindService call fails here with an exception; the service is driven by being
        // started and by the preferences it listens to.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clearing the task means tapping the ongoing notification opens MainActivity fresh, on
        // top of the parent stack that addNextIntentWithParentStack builds for it.
        final Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent pendingIntent =
            taskStackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        Notification notification;
        // From API 26 a notification needs a channel; this one is keyed by the package name and
        // created with IMPORTANCE_NONE, the lowest level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName();
            NotificationChannel channel =
                new NotificationChannel(
                    channelId, getString(getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_NONE
                );
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            notification =
                new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.notification_connected))
                    .build();
        } else {
            // Below API 26 the channel id is ignored, so the class name passed here has no effect.
            notification =
                new NotificationCompat.Builder(this, MainService.class.getSimpleName())
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.notification_connected))
                    .build();
        }
        // The id is the hash code of the string "MainService"; String.hashCode depends only on the
        // characters, so the id stays the same on every run.
        startForeground(MainService.class.getSimpleName().hashCode(), notification);
        // The watchdog starts before the receiver and startListening, so it is already running
        // even when Bluetooth is off or unsupported.
        startWatchDog();
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        startListening();
    }

    @Override
    public void onDestroy() {
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Only the watchdog's count notification is cancelled here; the foreground
            // notification is removed together with the service.
            notificationManager.cancel(NotificationWatchdog.NOTIFICATION_ID);
        }
        unregisterReceiver(stateReceiver);
        // stop only clears a flag; the watchdog thread exits at its next loop check, which can be
        // about 31 seconds later.
        stopWatchDog();
        // Runs while the callbacks are still set, so the scan and the advertisement can be stopped
        // with the instances that started them.
        cleanup();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The reference check ignores changes coming from any other SharedPreferences instance.
        // The "advertiser" branch also requires an adapter, while the "advertising" branch relies
        // on the helpers' own null checks. Writes to "error_message" match no branch, so
        // saveErrorMessage never re-triggers the radios.
        if (sharedPreferences == preferences
            && "advertiser".equals(key)
            && bluetoothAdapter != null) {
            updateAdvertising(sharedPreferences);
        } else if (sharedPreferences == preferences && "scan".equals(key)) {
            updateScanning(sharedPreferences);
        } else if (sharedPreferences == preferences && "advertising".equals(key)) {
            updateAdvertising(sharedPreferences);
        }
    }

    /**
     * Reads the stored Base64 profile and advertises only when the adapter and the callback exist
     * and the decoded payload is between 1 and 24 bytes long; a longer payload is skipped.
     */
    private void restoreAdvertising(
        BluetoothAdapter bluetoothAdapter,
        AdvertiseCallback advertiseCallback,
        SharedPreferences sharedPreferences
    ) {
        if (sharedPreferences != null) {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, and this call
            // is not inside a try block.
            byte[] advertiser = Base64.decode(sharedPreferences.getString("advertiser", ""), Base64.DEFAULT);
            if (bluetoothAdapter != null
                && advertiseCallback != null
                && advertiser.length > 0
                && advertiser.length <= 24) {
                startAdvertising(bluetoothAdapter, advertiseCallback, advertiser);
            }
        }
    }

    /**
     * Derives a service id from the payload, turns it into a UUID, and advertises the payload as
     * service data under that UUID as connectable, in balanced mode, at high transmit power.
     */
    private void startAdvertising(
        BluetoothAdapter bluetoothAdapter, AdvertiseCallback advertiseCallback, byte[] advertiser
    ) {
        if (bluetoothAdapter != null && advertiser != null && advertiser.length != 0) {
            int id = Native.getServiceIdFromBytes(getApplicationContext(), advertiser);
            logDebug("startAdvertising -- service:" + id);
            // Only the low 16 bits of id are used, low byte first: id 0x1234 gives the bytes
            // {0x34, 0x12}. processScanResult builds its UUID the same way, so scanner and
            // advertiser must keep this byte order.
            final ParcelUuid uuid = UuidHelper.parseUuid(new byte[]{(byte) id, (byte) (id >> 8)});
            BluetoothLeAdvertiser bluetoothLeAdvertiser =
                bluetoothAdapter.getBluetoothLeAdvertiser();
            if (bluetoothLeAdvertiser == null) {
                logDebug("Bluetooth is turned off or if Bluetooth LE Advertising is not supported on this device.");
            } else {
                try {
                    AdvertiseData data =
                        new AdvertiseData.Builder().addServiceData(uuid, advertiser).build();
                    AdvertiseSettings settings =
                        new AdvertiseSettings.Builder()
                            .setConnectable(true)
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                            .build();
                    // Without BLUETOOTH_ADVERTISE on API 31 and above the method returns silently;
                    // any current advertisement keeps running and no error message is stored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        int result =
                            ContextCompat.checkSelfPermission(
                                this, Manifest.permission.BLUETOOTH_ADVERTISE
                            );
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // Stopping with the same callback first lets a new payload replace a running
                    // advertisement; starting on an already active callback fails with
                    // ADVERTISE_FAILED_ALREADY_STARTED.
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the flag that updateAdvertising reads, so a running service reacts through its
     * preference listener; when the key is absent, advertising counts as on.
     */
    public static void setAdvertisingEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("advertising", enabled).apply();
    }

    /**
     * Called from onCreate and after the adapter turns on. Handlers, preferences and callbacks are
     * each created only when still null, so a repeat call reuses what cleanup has not cleared.
     */
    private void startListening() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // NotificationWatchdog posts its counts on the "MainService" channel id. Its first
                // post comes at least 31 seconds after the thread starts, by which time onCreate
                // has already run this method.
                NotificationChannel channel =
                    new NotificationChannel(
                        "MainService", getString(R.string.connected_devices),
                        NotificationManager.IMPORTANCE_DEFAULT
                    );
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
        if (uiHandler == null) {
            uiHandler = new Handler(getMainLooper());
        }
        if (preferences == null) {
            preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // The message is set to empty when the hardware is ready, so a failure saved earlier is
        // replaced; readErrorMessage returns whatever was saved last.
        if (!isBluetoothReady(getApplicationContext())) {
            saveErrorMessage(
                getApplicationContext(), getString(R.string.device_has_no_compatible_bluetooth)
            );
        } else {
            saveErrorMessage(getApplicationContext(), "");
        }
        // The listener is registered even when Bluetooth is off; the callbacks are still null
        // then, so the helpers it triggers do nothing.
        preferences.registerOnSharedPreferenceChangeListener(this);
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        // The callbacks, the immediate radio update and the poll cycle are all skipped when the
        // adapter is missing or off; the STATE_ON receiver calls this method again later.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (scanCallback == null) {
                scanCallback =
                    new ScanCallback() {
                        @Override
                        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> list) {
                            super.onBatchScanResults(list);
                            logDebug("onBatchScanResults -- results:" + list);
                            // Each platform result is re-parsed from its raw advertisement bytes
                            // into the app's own ScanResult and ScanRecord types, timestamped with
                            // the wall clock; null entries and missing records are skipped.
                            for (android.bluetooth.le.ScanResult nativeResult : list) {
                                if (nativeResult != null && nativeResult.getScanRecord() != null) {
                                    processScanResult(
                                        new me.lam.bluetoothchat.bluetooth.le.ScanResult(
                                            nativeResult.getDevice(),
                                            me.lam.bluetoothchat.bluetooth.le.ScanRecord.parseFromBytes(
                                                nativeResult.getScanRecord().getBytes()
                                            ),
                                            nativeResult.getRssi(), System.currentTimeMillis()
                                        )
                                    );
                                }
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                            logDebug("onScanFailed -- errorCode:" + errorCode);
                            // SCAN_FAILED_ALREADY_STARTED is not stored as an error, because a
                            // "scan" preference change can call startScan while this callback is
                            // already scanning.
                            if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                                saveErrorMessage(
                                    getApplicationContext(),
                                    getString(R.string.cannot_start_bluetooth_scanning, errorCode)
                                );
                            }
                        }

                        @Override
                        public void onScanResult(
                            int callbackType, android.bluetooth.le.ScanResult nativeResult
                        ) {
                            super.onScanResult(callbackType, nativeResult);
                            logDebug(
                                "onScanResult -- callbackType:"
                                    + callbackType
                                    + ", result:"
                                    + nativeResult
                            );
                            if (nativeResult.getScanRecord() != null) {
                                processScanResult(
                                    new me.lam.bluetoothchat.bluetooth.le.ScanResult(
                                        nativeResult.getDevice(),
                                        me.lam.bluetoothchat.bluetooth.le.ScanRecord.parseFromBytes(
                                            nativeResult.getScanRecord().getBytes()
                                        ),
                                        nativeResult.getRssi(), System.currentTimeMillis()
                                    )
                                );
                            }
                        }
                    };
            }

            if (advertiseCallback == null) {
                advertiseCallback =
                    new AdvertiseCallback() {
                        @Override
                        public void onStartFailure(int errorCode) {
                            super.onStartFailure(errorCode);
                            logDebug("onStartFailure -- errorCode:" + errorCode);
                            // Advertising failures reach the UI through the stored error message,
                            // together with the platform error code.
                            saveErrorMessage(
                                getApplicationContext(),
                                getString(
                                    R.string.cannot_start_bluetooth_advertising, errorCode
                                )
                            );
                        }

                        @Override
                        public void onStartSuccess(AdvertiseSettings advertiseSettings) {
                            super.onStartSuccess(advertiseSettings);
                            logDebug("onStartSuccess -- :" + advertiseSettings);
                        }
                    };
            }
            // Both preferences are applied now; the first poll restart follows 8000 ms later.
            updateScanning(preferences);
            updateAdvertising(preferences);

            if (pollHandler == null) {
                pollHandler = new Handler(Looper.getMainLooper());
            }

            // Periodically restarts scanning and advertising.
            if (pollTask == null) {
                pollTask =
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each cycle stops both radios and then re-applies them from the
                            // preferences; the null check covers the adapter being cleared by
                            // cleanup.
                            if (bluetoothAdapter != null) {
                                setScanningActive(false);
                                stopAdvertising(bluetoothAdapter, advertiseCallback);
                                updateScanning(preferences);
                                updateAdvertising(preferences);
                            }

                            // The task reposts itself, so the cycle continues until cleanup
                            // removes all of pollHandler's callbacks.
                            pollHandler.postDelayed(this, 8000);
                        }
                    };
            }

            // Each call to this method posts pollTask with an 8000 ms delay.
            pollHandler.postDelayed(pollTask, 8000);
        }
    }

    /**
     * Keeps only records that carry service data under the UUID derived from the record's service
     * id and that decode to an Advertiser with a non-empty MAC address; the database write is then
     * posted to the main thread.
     */
    private void processScanResult(final me.lam.bluetoothchat.bluetooth.le.ScanResult result) {
        me.lam.bluetoothchat.bluetooth.le.ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            int service =
                Native.getServiceIdFromScanRecord(getApplicationContext(), scanRecord);
            logDebug("insertOrUpdateNearbyScanResult -- service:" + service);
            final ParcelUuid uuid = UuidHelper.parseUuid(new byte[]{(byte) service, (byte) (service >> 8)});
            if (scanRecord.getServiceData(uuid) != null) {
                final Advertiser advertiser =
                    Native.getAdvertiser(getApplication(), scanRecord.getServiceData(uuid));
                if (advertiser != null) {
                    if (!TextUtils.isEmpty(advertiser.getMacAddress())
                        && uiHandler != null) {
                        // uiHandler is null after cleanup, so results that arrive during teardown
                        // are dropped instead of written.
                        uiHandler.post(() -> saveNearbyDevice(advertiser, result));
                    }
                }
            }
        }
    }

    /**
     * A missing "advertising" key counts as enabled, so advertising starts as soon as a usable
     * profile is stored.
     */
    private void updateAdvertising(SharedPreferences prefs) {
        if (prefs != null) {
            boolean useAdvertising =
                prefs.getBoolean(
                    "advertising",
                    true
                );
            if (useAdvertising) {
                restoreAdvertising(
                    bluetoothAdapter, advertiseCallback, prefs
                );
            } else {
                stopAdvertising(bluetoothAdapter, advertiseCallback);
            }
        }
    }

    /**
     * Starts an unfiltered scan with default settings; without BLUETOOTH_SCAN on API 31 and above
     * it returns silently.
     */
    private void startScanning(BluetoothAdapter bluetoothAdapter, ScanCallback scanCallback) {
        if (bluetoothAdapter != null && scanCallback != null) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    int result =
                        ContextCompat.checkSelfPermission(
                            this, Manifest.permission.BLUETOOTH_SCAN
                        );
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                bluetoothLeScanner.startScan(scanCallback);
            }
        }
    }

    /**
     * Stores the flag that updateScanning reads; a running service applies it at once through its
     * preference listener.
     */
    public static void setScanEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("scan", enabled).apply();
    }

    private void updateScanning(SharedPreferences prefs) {
        if (prefs != null) {
            // A missing "scan" key counts as enabled.
            boolean scanEnabled = prefs.getBoolean("scan", true);
            setScanningActive(scanEnabled);
        }
    }

    /**
     * The catch covers both directions, so a platform exception from the scanner is printed
     * instead of reaching the poll task or the preference listener.
     */
    private void setScanningActive(boolean enable) {
        try {
            if (enable) {
                startScanning(bluetoothAdapter, scanCallback);
            } else {
                stopScanning(bluetoothAdapter, scanCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The thread reference is not kept; stopWatchDog can only signal the runnable held in
     * watchDog.
     */
    private void startWatchDog() {
        if (watchDog == null) {
            watchDog = new NotificationWatchdog(getApplicationContext());
            Thread watchdogThread = new Thread(watchDog);
            watchdogThread.start();
        }
    }

    /**
     * Returns silently without BLUETOOTH_ADVERTISE on API 31 and above, and does nothing when the
     * adapter has no LE advertiser, for example while Bluetooth is off.
     */
    private void stopAdvertising(BluetoothAdapter bluetoothAdapter, AdvertiseCallback callback) {
        if (bluetoothAdapter != null) {
            BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (bluetoothLeAdvertiser == null) {
                logDebug("Bluetooth is turned off or if Bluetooth LE Advertising is not supported on this device.");
            } else {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        int result =
                            ContextCompat.checkSelfPermission(
                                this, Manifest.permission.BLUETOOTH_ADVERTISE
                            );
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    bluetoothLeAdvertiser.stopAdvertising(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The callback must be the instance given to startScan; a null callback or a missing scanner
     * makes this a no-op.
     */
    private void stopScanning(BluetoothAdapter bluetoothAdapter, ScanCallback callback) {
        if (bluetoothAdapter != null && callback != null) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    int result =
                        ContextCompat.checkSelfPermission(
                            this, Manifest.permission.BLUETOOTH_SCAN
                        );
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                bluetoothLeScanner.stopScan(callback);
            }
        }
    }

    /**
     * Nulling the field lets a later startWatchDog start a new thread even while the old one is
     * still sleeping before its final check.
     */
    private void stopWatchDog() {
        if (watchDog != null) {
            watchDog.stop();
            watchDog = null;
        }
    }

       /**
        * Runs a one-off database update on a BackgroundTask with the same selection and sentinel
        * that the watchdog applies when its thread starts.
        */
       private void purgeOldEntries(Context context) {
           BackgroundTask task = new BackgroundTask(context) {
               @Override
               protected Object doInBackground(Object param, Object[] params) {
                   // The param and params handed in by the task are cast here to a Context and a
                   // Void array.
                   return purgeOutOfRange((Context) param, (Void[]) params);
               }

               protected Integer purgeOutOfRange(Context context, Void... param) {
                   // The conditions are joined with or(): a timestamp 30000 ms before now, and
                   // each of two rssi sentinels, -2147483647 and Integer.MIN_VALUE (-2147483648),
                   // which differ by one and so stay distinct.
                   PersonSelection selection =
                           ((PersonSelection) ((PersonSelection) new PersonSelection()
                                   .wherePersonCurrentTimeMillis(System.currentTimeMillis() - 30000L)
                                   .or())
                                   .whereRssi(-2147483647)
                                   .or())
                                   .whereRssi(Integer.MIN_VALUE);

                   PersonValuesBuilder builder = new PersonValuesBuilder();
                   // Matching rows get the sentinel -2147483647; the watchdog loop later writes
                   // Integer.MIN_VALUE instead.
                   builder.setRssi(-2147483647);
                   builder.update(context.getContentResolver(), selection);

                   // The returned count comes from the second update, made through the service's
                   // own content resolver with the same selection and values.
                   return builder.update(getContentResolver(), selection);
               }
           };
           task.execute(new Void[0]);
       }

    /**
     * Decodes the stored "advertiser" preference through Native.getAdvertiser and returns null
     * when that yields no advertiser.
     */
    public static Advertiser readStoredAdvertiser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Advertiser advertiser = Native.getAdvertiser(
            context, Base64.decode(prefs.getString("advertiser", ""), Base64.DEFAULT));
        // Native hands every caller the cached object; callers change what they read, so each
        // gets its own copy of the profile as stored.
        return advertiser == null ? null : advertiser.clone();
    }

    /**
     * Returns the last message the service saved, or an empty string when none has been saved.
     */
    public static String readErrorMessage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("error_message", "");
    }

    /**
     * Returns true only when the ID is exactly the empty string; TextUtils.equals treats a null ID
     * as different from it.
     */
    private boolean hasNoAndroidId(Context context) {
        String androidId =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.equals(androidId, "");
    }

    /**
     * Saving is skipped when hasNoAndroidId is true, so on such a device the stored message never
     * changes.
     */
    private void saveErrorMessage(Context context, String message) {
        if (hasNoAndroidId(context)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("error_message", message).apply();
    }

    // Logging is disabled.
    private static void logDebug(String message) {
    }

    /**
     * Returns false when there is no BluetoothManager or adapter, or when the adapter is on but
     * offers no LE advertiser. An adapter that is off counts as ready, because
     * getBluetoothLeAdvertiser returns null whenever Bluetooth is off and the check cannot be made
     * yet.
     */
    public static boolean isBluetoothReady(Context context) {
        BluetoothManager bluetoothManager =
            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = null;
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        }
        boolean isBluetoothAdvertiserReady = false;
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                isBluetoothAdvertiserReady = true;
            } else {
                isBluetoothAdvertiserReady = adapter.getBluetoothLeAdvertiser() != null;
            }
        }
        return isBluetoothAdvertiserReady;
    }

    /**
     * Upserts by MAC address: it updates the row keyed by the Base64 of the MAC string's bytes and
     * inserts a new row only when the update changed nothing.
     */
    private void saveNearbyDevice(Advertiser advertiser, me.lam.bluetoothchat.bluetooth.le.ScanResult result) {
        PersonValuesBuilder builder = new PersonValuesBuilder();
        // The set value and the where clause use the same encoding, including the newline that
        // Base64.DEFAULT appends, so the key matches the stored row.
        builder.setMacAddress(
                   Base64.encodeToString(advertiser.getMacAddress().getBytes(), Base64.DEFAULT));
        builder.setAdvertiser(
                Base64.encodeToString(
                        Native.encodeAdvertiser(getApplication(), advertiser, false),
                        Base64.DEFAULT));
        // Signal strength and scan timestamp are refreshed on every sighting, which is what the
        // watchdog's 30-second timestamp condition later compares against.
        builder.setRssi(result.getRssi());
        builder.setPersonCurrentTimeMillis(result.getTimestampMillis());
        int updated =
            builder.update(
                getContentResolver(),
                new PersonSelection()
                    .whereMacAddress(
                        Base64.encodeToString(
                            advertiser.getMacAddress().getBytes(), Base64.DEFAULT)));
        // Only new rows get favorite, block and both notify flags set to false; an update leaves
        // those columns as they were, because the builder sets them only after the update.
        if (updated == 0) {
            builder.setFavorite(false);
            builder.setBlock(false);
            builder.setNotifyOnEntry(false);
            builder.setNotifyOnExit(false);
            builder.insert(getContentResolver());
        }
    }

    /**
     * Tears down in a fixed order: posted work first, then the listener, then the radios, and
     * finally the fields, so startListening rebuilds all of them next time.
     */
    private void cleanup() {
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
            pollTask = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        // Scanning and advertising are stopped before the callbacks are nulled below, because
        // stopScan and stopAdvertising need the instances that started them.
        if (bluetoothAdapter != null) {
            setScanningActive(false);
            stopAdvertising(bluetoothAdapter, advertiseCallback);
        }

        bluetoothAdapter = null;
        leScanCallback = null;
        scanCallback = null;
        advertiseCallback = null;
        preferences = null;
    }

    /**
     * Stores the payload as Base64 under "advertiser"; a running service with an adapter
     * re-advertises at once through its listener, but payloads longer than 24 bytes are stored and
     * never advertised.
     */
    public static void saveAdvertiser(Context context, byte[] advertiserData) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("advertiser", Base64.encodeToString(advertiserData, Base64.DEFAULT))
            .apply();
    }

    /**
     * Background loop that marks people with rssi sentinels from timestamp and rssi conditions,
     * sets the reader of notification rows selected by a null reader to "WatchDog", and shows a
     * count notification whenever a round changes at least one notification row.
     */
    public static final class NotificationWatchdog implements Runnable {

        /**
         * A fixed id means each count notification replaces the previous one, and onDestroy can
         * cancel it.
         */
        public static final int NOTIFICATION_ID = 609764877;

        private final Context context;

        /**
         * Columns requested by checkAndNotify, which uses only the number of rows returned.
         */
        private static final String[] projection = new String[] {
                "_id",
                "person_id",
                "event",
                "notification__current_time_millis",
                "reader"
        };
        /**
         * volatile so that the value written by stop on another thread is seen by the loop.
         */
        private volatile boolean running;

        public NotificationWatchdog(Context context) {
            this.context = context;
            running = true;
        }

        /**
         * Builds the notification defaults from two preferences, both on when unset, and posts the
         * count on the "MainService" channel.
         */
        private static void showNotificationCount(Context context, int newInteractions) {
            final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
            int defaults;
            // With LED off and vibrate on, DEFAULT_ALL & ~DEFAULT_LIGHTS clears the lights bit (4)
            // and the OR below keeps vibrate (2). With both on, defaults stays DEFAULT_ALL,
            // because vibrate is already part of it.
            if (prefs.getBoolean(context.getString(R.string.pref_enable_led), true)) {
                defaults = Notification.DEFAULT_ALL;
            } else {
                defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_LIGHTS;
            }

            if (prefs.getBoolean(context.getString(R.string.pref_enable_vibrate), true)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                defaults &= ~Notification.DEFAULT_VIBRATE;
            }

            Intent notificationsIntent = new Intent(context, NotificationsActivity.class);
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            // The parent stack comes from NotificationsActivity's declared parent, so Back from
            // the opened screen leads to its parents rather than out of the app.
            taskStackBuilder.addParentStack(NotificationsActivity.class);
            taskStackBuilder.addNextIntent(notificationsIntent);
            PendingIntent pendingIntent =
                taskStackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder;
            // The channel constructor exists only from API 26; earlier versions use the
            // constructor without a channel, which has no channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, "MainService");
            } else {
                builder = new Notification.Builder(context);
            }
            builder
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                    context.getResources(), context.getApplicationInfo().icon))
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(context.getString(R.string.notification_connected))
                    .setContentText(
                            context.getString(R.string.notification_new_chat, newInteractions))
                    .setTicker(
                            context.getString(R.string.notification_new_chat, newInteractions))
                    .setAutoCancel(true)
                    .setNumber(newInteractions)
                    .setDefaults(defaults)
                    .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("MainService");
            }
            Notification notification = builder.build();
            NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, notification);
            }
        }

        /**
         * Counts every notification row whose reader is "WatchDog" at that moment, so rows marked
         * in earlier rounds still count unless something else changed their reader. The query runs
         * on the watchdog thread and only the display is posted to the main looper.
         */
        private void checkAndNotify(Context context) {
            CursorWrapper cursor =
                new NotificationSelection().whereReader("WatchDog").query(
                    context.getContentResolver(), projection, null);
            int newInteractions = cursor.getCount();
            cursor.close();

            Handler handler = new Handler(context.getMainLooper());
            // newInteractions is effectively final, which lets the lambda capture it for the
            // main-thread post.
            handler.post(() -> showNotificationCount(context, newInteractions));
        }

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            try {
                // The same selection and sentinel as purgeOldEntries, applied once when the thread
                // starts.
                PersonSelection selection =
                        ((PersonSelection) ((PersonSelection) new PersonSelection()
                                .wherePersonCurrentTimeMillis(System.currentTimeMillis() - 30000L)
                                .or())
                                .whereRssi(-2147483647)
                                .or())
                                .whereRssi(Integer.MIN_VALUE);

                PersonValuesBuilder builder = new PersonValuesBuilder();
                builder.setRssi(-2147483647);
                builder.update(context.getContentResolver(), selection);
                // The thread sleeps 30 seconds before its first round, so the first
                // Integer.MIN_VALUE marking and the first notification check come at least 31
                // seconds after start.
                SystemClock.sleep(30000);
                builder = new PersonValuesBuilder();
                builder.setRssi(Integer.MIN_VALUE);

                // The notification selection and builders are created once and reused in every
                // round.
                NotificationSelection notificationSelection =
                    new NotificationSelection().whereReader(new String[] {null});
                NotificationValuesBuilder notificationBuilder =
                    new NotificationValuesBuilder().setReader("WatchDog");

                // One round marks rows matching the timestamp or rssi condition with
                // Integer.MIN_VALUE, waits 1 second, sets the reader on rows selected by a null
                // reader, notifies if any changed, then waits 30 seconds. A round takes about 31
                // seconds, and stop takes effect only at this check.
                while (running) {
                    PersonSelection innerSelection =
                            ((PersonSelection) new PersonSelection()
                                    .wherePersonCurrentTimeMillis(System.currentTimeMillis() - 30000L)
                                    .or())
                                    .whereRssi(Integer.MIN_VALUE);

                    builder.update(context.getContentResolver(), innerSelection);
                    SystemClock.sleep(1000);
                    // updates counts the rows whose reader this round set to "WatchDog"; zero
                    // skips both the query and the notification.
                    int updates =
                        notificationBuilder.update(context.getContentResolver(), notificationSelection);
                    logDebug("notifications:" + updates);
                    if (updates != 0) {
                        checkAndNotify(context);
                    }
                    SystemClock.sleep(30000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
