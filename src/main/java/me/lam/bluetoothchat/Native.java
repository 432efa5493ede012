/*
 * Wraps six native routines behind per-purpose caches so each distinct input reaches native code
 * only while no entry for it is held. Byte arrays compare by identity as map keys, so byte-array
 * inputs are keyed by their Base64 text, letting arrays with equal contents share one entry. Every
 * lookup and store runs while holding the monitor of the cache it touches, so concurrent callers
 * of one method reach the native call one at a time. The maps are WeakHashMaps, so an entry can
 * disappear once nothing else references its key, and the next call then recomputes it.
 */
package me.lam.bluetoothchat;

import android.content.Context;
import android.util.Base64;

import java.util.Map;
import java.util.WeakHashMap;

import me.lam.bluetoothchat.bluetooth.le.ScanRecord;
import me.lam.bluetoothchat.model.Advertiser;

public abstract class Native {

    static {
        // Runs once when the class is first initialized; every native method below depends on this
        // library being loaded.
        System.loadLibrary("native");
    }

    private static final Map<String, Advertiser> advertiserCache = new WeakHashMap<>();
    private static final Map<Advertiser, String> encodedCache = new WeakHashMap<>();
    private static final Map<String, String> macCache = new WeakHashMap<>();
    private static final Map<String, Integer> serviceIdCache = new WeakHashMap<>();
    /**
     * Only two keys are possible, and autoboxing yields the shared Boolean.TRUE and Boolean.FALSE
     * objects, which stay referenced, so these two entries persist.
     */
    private static final Map<Boolean, String> uuidCache = new WeakHashMap<>();

    public static Advertiser getAdvertiser(Context context, byte[] bytes) {
        String key = Base64.encodeToString(bytes, Base64.DEFAULT);
        synchronized (advertiserCache) {
            Advertiser advertiser = advertiserCache.get(key);
            // A null decode result is stored but reads back as a miss, so the native call repeats
            // for that input.
            if (advertiser == null) {
                advertiser = decode(context, bytes);
                advertiserCache.put(key, advertiser);
            }
            return advertiser;
        }
    }

    public static byte[] encodeAdvertiser(Context context, Advertiser advertiser, boolean noCache) {
        synchronized (encodedCache) {
            // Bypasses the cache in both directions: nothing is read or stored, and true is passed
            // on to encode.
            if (noCache) {
                return encode(context, advertiser, true);
            }
            // Entries are keyed by the advertiser itself, so two advertisers with equal hash codes
            // keep apart.
            String cached = encodedCache.get(advertiser);
            if (cached == null) {
                byte[] encoded = encode(context, advertiser, false);
                // Stored as Base64 text and decoded on each hit, so every caller receives a newly
                // built array.
                encodedCache.put(advertiser, Base64.encodeToString(encoded, Base64.DEFAULT));
                return encoded;
            }
            return Base64.decode(cached, Base64.DEFAULT);
        }
    }

    public static int getServiceIdFromBytes(Context context, byte[] bytes) {
        String key = Base64.encodeToString(bytes, Base64.DEFAULT);
        // Shares serviceIdCache with getServiceIdFromScanRecord and keys it the same way, so a
        // scan record whose bytes match an earlier byte array gets that array's cached id without
        // calling getServiceByScanRecord, and the reverse.
        synchronized (serviceIdCache) {
            Integer cached = serviceIdCache.get(key);
            if (cached == null) {
                int serviceId = getServiceByByteArray(context, bytes);
                serviceIdCache.put(key, serviceId);
                return serviceId;
            }
            return cached;
        }
    }

    public static int getServiceIdFromScanRecord(Context context, ScanRecord scanRecord) {
        String key = Base64.encodeToString(scanRecord.getBytes(), Base64.DEFAULT);
        synchronized (serviceIdCache) {
            Integer cached = serviceIdCache.get(key);
            if (cached == null) {
                int serviceId = getServiceByScanRecord(context, scanRecord);
                serviceIdCache.put(key, serviceId);
                return serviceId;
            }
            return cached;
        }
    }

    public static String getCachedServiceUuid(boolean clear) {
        Boolean key = clear;
        synchronized (uuidCache) {
            String cached = uuidCache.get(key);
            if (cached == null) {
                String uuid = getServiceUuid(clear);
                uuidCache.put(key, uuid);
                return uuid;
            }
            return cached;
        }

    }

    public static String getToggledMacAddress(Context context, String macAddress) {
        // The incoming address is the key, so a later call with the same address returns the
        // stored result rather than toggling it again.
        synchronized (macCache) {
            String cached = macCache.get(macAddress);
            if (cached == null) {
                String toggled = toggleMacAddress(context, macAddress);
                macCache.put(macAddress, toggled);
                return toggled;
            }
            return cached;
        }
    }

    private static native Advertiser decode(Context context, byte[] bytes);

    private static native byte[] encode(Context context, Advertiser advertiser, boolean noCache);

    private static native int getServiceByByteArray(Context context, byte[] bytes);

    private static native int getServiceByScanRecord(Context context, ScanRecord scanRecord);

    private static native String getServiceUuid(boolean clear);

    private static native String toggleMacAddress(Context context, String macAddress);
}
