/*
 * Robolectric tests for MainService and the Native advertiser payload it uses. They cover the
 * default stored profile, BLE advertising of that profile, storing people from scan results, the
 * watchdog that marks people out of range, and the response to Bluetooth state broadcasts.
 * startService creates the service with the shadow adapter and, except in the watchdog test, stops
 * the watchdog thread. Results are read back through the shadow advertiser and scanner and through
 * PersonSelection queries on the shared content resolver, after idling the main looper so posted
 * work has run.
 */
package me.lam.bluetoothchat;

import static me.lam.bluetoothchat.AppTestSupport.app;
import static me.lam.bluetoothchat.AppTestSupport.encoded;
import static me.lam.bluetoothchat.AppTestSupport.grantAll;
import static me.lam.bluetoothchat.AppTestSupport.settle;
import static me.lam.bluetoothchat.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.person.db.PersonCursor;
import app.person.db.PersonSelection;
import me.lam.bluetoothchat.model.Advertiser;
import util.UuidHelper;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Projection for the person queries; it holds the columns the cursor getters below read.
     */
    private static final String[] COLUMNS = {"_id", "mac_address", "advertiser", "rssi", "person__current_time_millis"};

    /**
     * The default adapter is one shared instance, so the shadow advertiser and scanner reached
     * through it are the ones the service uses.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Robolectric's SystemClock.sleep returns at once, so the watchdog thread would spin; tests that
     * are not about it stop it.
     */
    private MainService startService(boolean watchdog) {
        grantAll();
        // Only create() is run, which is enough for the service to start scanning and advertising
        // in these tests.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        if (!watchdog) {
            // stopWatchDog is called by reflection, and settle then lets the stopped thread finish
            // before assertions.
            ReflectionHelpers.callInstanceMethod(controller.get(), "stopWatchDog");
            settle();
        }
        return controller.get();
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void theApplicationStoresADefaultProfileAndStartsTheServices() {
        // The application stores a default profile before any test runs; each field comes from the
        // app's resource defaults.
        Advertiser stored = MainService.readStoredAdvertiser(app());
        assertEquals(Advertiser.Avatar.values()[app().getResources().getInteger(R.integer.avatar)], stored.getAvatar());
        assertEquals(Advertiser.Occupation.values()[app().getResources().getInteger(R.integer.occupation)], stored.getOccupation());
        assertEquals(app().getResources().getInteger(R.integer.age), stored.getAge());
        assertEquals(app().getString(R.string.personal_description), stored.getPersonalDescription());
        assertTrue(stored.isConnectible());

        grantAll();
        // After grantAll, running onCreate again must start MainService first and then
        // BluetoothChatService, in that order.
        app().onCreate();
        assertEquals(MainService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(BluetoothChatService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void advertisesTheStoredProfileUntilAdvertisingIsTurnedOff() {
        startService(false);
        // The advertiser preference holds the payload in Base64 (flag 0 is DEFAULT).
        byte[] payload = Base64.decode(PreferenceManager.getDefaultSharedPreferences(app()).getString("advertiser", ""), 0);
        int id = Native.getServiceIdFromBytes(app(), payload);
        // The 16-bit service id is turned into UUID bytes low byte first; for example, id 0x29B1
        // gives {0xB1, 0x29}.
        ParcelUuid uuid = UuidHelper.parseUuid(new byte[]{(byte) id, (byte) (id >> 8)});
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        assertArrayEquals(payload, advertiser().getLastAdvertisingData().getServiceData().get(uuid));

        // Saving a new payload must restart advertising with it. The UUID is not looked up because
        // the service id depends on the payload and may have changed.
        byte[] changed = Native.encodeAdvertiser(app(), AppTestSupport.advertiser("11:22:33:44:55:66", "new me"), true);
        MainService.saveAdvertiser(app(), changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(changed, advertiser().getLastAdvertisingData().getServiceData().values().iterator().next());

        // With advertising turned off, no advertisement request remains.
        MainService.setAdvertisingEnabled(app(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void aScanResultWithAProfileInsertsThenUpdatesThePerson() throws Exception {
        startService(false);
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        byte[] payload = Native.encodeAdvertiser(app(), AppTestSupport.advertiser("11:22:33:44:55:66", "scan me"), true);
        int id = Native.getServiceIdFromBytes(app(), payload);
        // Builds one BLE advertising data structure: a length byte, type 0x16 (16-bit UUID service
        // data), the id low byte then high byte, and the payload. The length counts the type and
        // id bytes, hence +3; a 20-byte payload gives record[0] = 23 in a 24-byte record.
        byte[] record = new byte[4 + payload.length];
        record[0] = (byte) (payload.length + 3);
        record[1] = 0x16;
        record[2] = (byte) id;
        record[3] = (byte) (id >> 8);
        System.arraycopy(payload, 0, record, 4, payload.length);

        // Two scans from the same device: the first inserts the person and the second must update
        // that same row, so the count stays 1 while the RSSI follows the scan.
        for (int rssi : new int[]{-70, -40}) {
            callback.onScanResult(1, new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("AA:AA:AA:AA:AA:AA"),
                    android.bluetooth.le.ScanRecord.parseFromBytes(record), rssi, 0));
            // Taken after the callback returns; the stored time may be up to 1000 ms earlier and
            // still pass.
            long scannedAt = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            PersonCursor cursor = new PersonSelection().query(app().getContentResolver(), COLUMNS, null);
            assertEquals(1, cursor.getCount());
            cursor.moveToNext();
            // The stored MAC is the one inside the advertised profile, not the scanning device's
            // AA:… address.
            assertEquals(encoded("11:22:33:44:55:66"), cursor.getMacAddress());
            assertEquals("scan me", Native.getAdvertiser(app(), Base64.decode(cursor.getAdvertiser(), 0)).getPersonalDescription());
            assertEquals(rssi, cursor.getRssi());
            assertTrue(cursor.getPersonCurrentTimeMillis() >= scannedAt - 1000);
            cursor.close();
            // Advances the main looper clock by 2 s before the next scan.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void theWatchdogMarksPeopleOutOfRangeAndNotifiesTheirExit() {
        // Last seen 60 s ago, so the watchdog should treat the person as gone.
        long old = System.currentTimeMillis() - 60_000;
        AppTestSupport.person("11:22:33:44:55:66", "Leaving", -50, old, false, false);
        new app.person.db.PersonValuesBuilder().setNotifyOnExit(true).update(app().getContentResolver(), null);
        // The watchdog is left running here; waitFor polls until it has posted the notification.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getNotification(MainService.NotificationWatchdog.NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(MainService.NotificationWatchdog.NOTIFICATION_ID);
        // Destroying the service and settling stops the watchdog thread before the assertions run.
        controller.destroy();
        settle();

        assertEquals(1, notification.number);
        // The notification's content PendingIntent must be immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        PersonCursor cursor = new PersonSelection().query(app().getContentResolver(), COLUMNS, null);
        cursor.moveToNext();
        // Out of range is stored as either Integer.MIN_VALUE or -Integer.MAX_VALUE, and either one
        // passes.
        assertTrue(cursor.getRssi() == Integer.MIN_VALUE || cursor.getRssi() == -Integer.MAX_VALUE);
        cursor.close();
    }

    @Test
    public void bluetoothOffStopsScanningAndAdvertisingAndOnStartsThemAgain() {
        startService(false);
        assertEquals(1, scanner().getScanCallbacks().size());

        // The shadow adapter state is changed to match the broadcast, so the service sees
        // Bluetooth off on both paths.
        shadowOf(adapter).setEnabled(false);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scanner().getScanCallbacks().size());
        assertEquals(0, advertiser().getAdvertisementRequestCount());

        shadowOf(adapter).setEnabled(true);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The clock is advanced 2 s after the ON broadcast before scanning and advertising are
        // checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, scanner().getScanCallbacks().size());
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        assertNotNull(MainService.readStoredAdvertiser(app()));
    }
}
