package util;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class UuidHelper {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private UuidHelper() {
    }

    /**
     * A ParcelUuid from a 16-bit, 32-bit or 128-bit Bluetooth UUID, low byte first.
     */
    public static ParcelUuid parseUuid(byte[] uuidBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
        long shortUuid;
        switch (uuidBytes.length) {
            case 2:
                shortUuid = buffer.getShort() & 0xFFFFL;
                break;
            case 4:
                shortUuid = buffer.getInt() & 0xFFFFFFFFL;
                break;
            case 16:
                long least = buffer.getLong();
                return new ParcelUuid(new UUID(buffer.getLong(), least));
            default:
                throw new IllegalArgumentException("uuidBytes length invalid - " + uuidBytes.length);
        }
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32),
                BASE_UUID.getLeastSignificantBits()));
    }
}
