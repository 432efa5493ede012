/*
 * Immutable, serializable snapshot of one person row, so it can travel as an intent extra; the
 * settings activity reads it under this class's name. Each field mirrors a person column, with the
 * table's integer flags held as booleans.
 */
package entry;

import java.io.Serializable;

import me.lam.bluetoothchat.model.Advertiser;

/**
 * One person row: the MAC address is kept as stored, in Base64.
 */
public class DeviceEntry implements Serializable {
    /**
     * Used as is in whereMacAddress filters, so it must keep the same Base64 form the rows were
     * written with.
     */
    private final String macAddress;
    private final String alias;
    private final Advertiser advertiser;
    /**
     * -2147483648 and -2147483647 are the values the person triggers treat as out of range.
     */
    private final int rssi;
    private final long currentTimeMillis;
    private final boolean favorite;
    private final boolean block;
    private final boolean notifyOnEntry;
    /**
     * Stored in the person row, these flags decide whether an rssi update writes an entry or exit
     * notification.
     */
    private final boolean notifyOnExit;

    public DeviceEntry(String macAddress, String alias, Advertiser advertiser, int rssi, long currentTimeMillis,
                       boolean favorite, boolean block, boolean notifyOnEntry, boolean notifyOnExit) {
        this.macAddress = macAddress;
        this.alias = alias;
        this.advertiser = advertiser;
        this.rssi = rssi;
        this.currentTimeMillis = currentTimeMillis;
        this.favorite = favorite;
        this.block = block;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getAlias() {
        return alias;
    }

    public Advertiser getAdvertiser() {
        return advertiser;
    }

    public int getRssi() {
        return rssi;
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean isNotifyOnExit() {
        return notifyOnExit;
    }
}
