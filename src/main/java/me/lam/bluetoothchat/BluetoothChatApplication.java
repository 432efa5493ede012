/*
 * Holds the foreground/background flag that the chat activity sets and reads, and prepares the app
 * when the process starts. When no advertiser is stored, one is built from resource values,
 * encoded with Native.encodeAdvertiser and saved through MainService if it fits in 24 bytes.
 * Afterwards MainService and BluetoothChatService are started, as foreground services on Android 8
 * and later. On Android 12 and later, neither service is started without the BLUETOOTH_CONNECT
 * permission.
 */
package me.lam.bluetoothchat;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import me.lam.bluetoothchat.model.Advertiser;

public class BluetoothChatApplication extends Application {

    /**
     * Starts as true, so a message read before any activity resumes is treated as arriving in the
     * background.
     */
    private boolean inBackground = true;

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    private void setupAdvertising() {
        if (MainService.readStoredAdvertiser(getApplicationContext()) == null) {
            Advertiser advertiser = new Advertiser();
            advertiser.setConnectible(true);
            advertiser.setPersonalDescription(getString(R.string.personal_description));
            // Each resource integer is used as an index into the enum's values(), so it must lie
            // within the enum's range or the lookup throws.
            advertiser.setAvatar(Advertiser.Avatar.values()[getResources().getInteger(R.integer.avatar)]);
            advertiser.setGender(Advertiser.Gender.values()[getResources().getInteger(R.integer.gender)]);
            // Keeps the low 8 bits before narrowing: a resource value of 300 is stored as 44.
            advertiser.setAge((byte) (getResources().getInteger(R.integer.age) & 0xff));
            advertiser.setOccupation(Advertiser.Occupation.values()[getResources().getInteger(R.integer.occupation)]);
            advertiser.setMaritalStatus(Advertiser.MaritalStatus.values()[getResources().getInteger(R.integer.marital_status)]);

            byte[] advData = Native.encodeAdvertiser(getApplicationContext(), advertiser, true);

            // Encoded data longer than 24 bytes is only logged and not saved.
            if (advData.length > 24) {
                Log.w("BluetoothChat", "Data overflow!");
            } else {
                MainService.saveAdvertiser(getApplicationContext(), advData);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setupAdvertising();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(new Intent(getApplicationContext(), MainService.class));
            getApplicationContext().startForegroundService(new Intent(getApplicationContext(), BluetoothChatService.class));
        } else {
            getApplicationContext().startService(new Intent(getApplicationContext(), MainService.class));
            getApplicationContext().startService(new Intent(getApplicationContext(), BluetoothChatService.class));
        }
    }
}
