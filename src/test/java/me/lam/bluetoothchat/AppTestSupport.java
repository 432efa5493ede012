package me.lam.bluetoothchat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.person.db.PersonValuesBuilder;
import me.lam.bluetoothchat.model.Advertiser;

/**
 * Helpers for the app's tests: the granted start, seeding people through the app's own builders,
 * and waiting for background tasks.
 */
final class AppTestSupport {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.POST_NOTIFICATIONS};

    private AppTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Runs the main looper until the condition holds, letting background tasks finish.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String encoded(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    static Advertiser advertiser(String mac, String description) {
        Advertiser advertiser = new Advertiser();
        advertiser.setMacAddress(mac);
        advertiser.setConnectible(true);
        advertiser.setPersonalDescription(description);
        advertiser.setAvatar(Advertiser.Avatar.AVATAR_2);
        advertiser.setGender(Advertiser.Gender.MALE);
        advertiser.setAge((byte) 30);
        advertiser.setOccupation(Advertiser.Occupation.LAW);
        advertiser.setMaritalStatus(Advertiser.MaritalStatus.SINGLE);
        return advertiser;
    }

    /**
     * Stores a person the way MainService does, with the given flags.
     */
    static long person(String mac, String alias, int rssi, long time, boolean favorite, boolean block) {
        return ContentUris.parseId(new PersonValuesBuilder()
                .setMacAddress(encoded(mac))
                .setAlias(alias)
                .setAdvertiser(Base64.encodeToString(Native.encodeAdvertiser(app(), advertiser(mac, "hi " + alias), true), Base64.DEFAULT))
                .setRssi(rssi)
                .setPersonCurrentTimeMillis(time)
                .setFavorite(favorite)
                .setBlock(block)
                .setNotifyOnEntry(false)
                .setNotifyOnExit(false)
                .insert(app().getContentResolver()));
    }
}
