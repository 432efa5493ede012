package me.lam.bluetoothchat.bluetooth.le;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import util.UuidHelper;

/**
 * The raw bytes of a BLE advertisement and the service data found in its AD structures.
 */
public final class ScanRecord {
    private static final int SERVICE_DATA_16_BIT = 0x16;
    private static final int SERVICE_DATA_32_BIT = 0x20;
    private static final int SERVICE_DATA_128_BIT = 0x21;

    private final byte[] bytes;
    private final Map<ParcelUuid, byte[]> serviceData;

    private ScanRecord(byte[] bytes, Map<ParcelUuid, byte[]> serviceData) {
        this.bytes = bytes;
        this.serviceData = serviceData;
    }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        int position = 0;
        while (position < scanRecord.length) {
            int length = scanRecord[position++] & 0xFF;
            if (length == 0 || position + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[position] & 0xFF;
            int uuidLength = type == SERVICE_DATA_16_BIT ? 2 : type == SERVICE_DATA_32_BIT ? 4 : type == SERVICE_DATA_128_BIT ? 16 : 0;
            if (uuidLength > 0 && length - 1 >= uuidLength) {
                int start = position + 1;
                ParcelUuid uuid = UuidHelper.parseUuid(Arrays.copyOfRange(scanRecord, start, start + uuidLength));
                serviceData.put(uuid, Arrays.copyOfRange(scanRecord, start + uuidLength, position + length));
            }
            position += length;
        }
        return new ScanRecord(scanRecord, serviceData);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        return serviceDataUuid == null ? null : serviceData.get(serviceDataUuid);
    }
}
