/*
 * Tests for the Native codec of advertiser profiles: an encode/decode round trip with a payload
 * limit of 24 bytes, the adapter's MAC used when the profile has none, and null for short or
 * invalid payloads. They also cover finding a payload's 16-bit service id in a raw scan record and
 * toggling the letter case of a MAC. Every test builds its profile through the advertiser helper,
 * which fixes the enum fields so only the arguments vary.
 */
package me.lam.bluetoothchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import me.lam.bluetoothchat.bluetooth.le.ScanRecord;
import me.lam.bluetoothchat.model.Advertiser;
import util.UuidHelper;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Fixes avatar, gender, occupation and marital status so that the round trip also checks those
     * enum fields.
     */
    private static Advertiser advertiser(String mac, String description, int age, boolean connectible) {
        Advertiser advertiser = new Advertiser();
        advertiser.setMacAddress(mac);
        advertiser.setPersonalDescription(description);
        advertiser.setAge((byte) age);
        advertiser.setConnectible(connectible);
        advertiser.setAvatar(Advertiser.Avatar.AVATAR_8);
        advertiser.setGender(Advertiser.Gender.FEMALE);
        advertiser.setOccupation(Advertiser.Occupation.OTHERS);
        advertiser.setMaritalStatus(Advertiser.MaritalStatus.GAY);
        return advertiser;
    }

    @Test
    public void aStoredProfileReadsBackWithTheSameFields() {
        // Two edge cases: a lower-case MAC with a non-ASCII description and age 127 that is
        // connectible; and a 15-byte ASCII description with age 0 that is not connectible.
        for (Advertiser original : new Advertiser[]{advertiser("0a:1b:2c:3d:4e:5f", "你好 there", 127, true),
                advertiser("AA:BB:CC:DD:EE:FF", "fifteen bytes!!", 0, false)}) {
            byte[] payload = Native.encodeAdvertiser(context, original, true);
            assertTrue(payload.length <= 24);
            Advertiser decoded = Native.getAdvertiser(context, payload);
            // The MAC is decoded in upper case, whatever case it was encoded in.
            assertEquals(original.getMacAddress().toUpperCase(), decoded.getMacAddress());
            assertEquals(original.getPersonalDescription(), decoded.getPersonalDescription());
            assertEquals(original.getAge(), decoded.getAge());
            assertEquals(original.isConnectible(), decoded.isConnectible());
            assertEquals(original.getAvatar(), decoded.getAvatar());
            assertEquals(original.getGender(), decoded.getGender());
            assertEquals(original.getOccupation(), decoded.getOccupation());
            assertEquals(original.getMaritalStatus(), decoded.getMaritalStatus());
        }
        // With no MAC, a 15-byte description fills the payload to exactly its 24-byte limit.
        assertEquals(24, Native.encodeAdvertiser(context, advertiser(null, "fifteen bytes!!", 1, true), true).length);
    }

    @Test
    public void aProfileWithoutAnAddressTakesTheAdapters() {
        // A null MAC in the profile is replaced by the adapter's address when encoding.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("12:34:56:78:9A:BC");
        byte[] payload = Native.encodeAdvertiser(context, advertiser(null, "", 30, true), true);
        assertEquals("12:34:56:78:9A:BC", Native.getAdvertiser(context, payload).getMacAddress());
    }

    @Test
    public void shortOrOutOfRangePayloadsReadAsNone() {
        // Payloads that are too short, including an empty one, decode to null rather than
        // throwing.
        assertNull(Native.getAdvertiser(context, new byte[8]));
        assertNull(Native.getAdvertiser(context, new byte[0]));
        byte[] payload = Native.encodeAdvertiser(context, advertiser("AA:BB:CC:DD:EE:FF", "", 1, true), true);
        // Overwriting one byte of a valid payload with 0x30 makes the decoder reject it.
        payload[7] = (byte) 0x30;
        assertNull(Native.getAdvertiser(context, payload));
    }

    @Test
    public void theServiceIdOfAPayloadIsFoundInAScanRecord() {
        // A fixed known answer for the nine ASCII digits, to pin down the id function.
        assertEquals(0x29B1, Native.getServiceIdFromBytes(context, "123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] payload = Native.encodeAdvertiser(context, advertiser("AA:BB:CC:DD:EE:FF", "hi", 20, true), true);
        int id = Native.getServiceIdFromBytes(context, payload);
        // The record starts with a flags structure (length 2, type 0x01, value 0x06) ahead of the
        // service data, so the parser has to skip it to find the id.
        byte[] record = new byte[3 + 4 + payload.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (payload.length + 3);
        record[4] = 0x16;
        record[5] = (byte) id;
        record[6] = (byte) (id >> 8);
        System.arraycopy(payload, 0, record, 7, payload.length);

        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);
        assertEquals(id, Native.getServiceIdFromScanRecord(context, scanRecord));
        assertArrayEquals(payload, scanRecord.getServiceData(UuidHelper.parseUuid(new byte[]{(byte) id, (byte) (id >> 8)})));

        // Flipping the low bit of the id's low byte leaves no matching service id, which is
        // reported as -1.
        record[5] ^= 1;
        assertEquals(-1, Native.getServiceIdFromScanRecord(context, ScanRecord.parseFromBytes(record)));
    }

    @Test
    public void toggledMacAddressSwapsTheCaseOfEachLetter() {
        // Only letters change case and digits stay as they are, so applying the toggle twice gives
        // back the input.
        assertEquals("aA:bB:01:Cc:DD:ee", Native.getToggledMacAddress(context, "Aa:Bb:01:cC:dd:EE"));
        assertEquals("Aa:Bb:01:cC:dd:EE", Native.getToggledMacAddress(context, "aA:bB:01:Cc:DD:ee"));
        // The cached service UUID differs between the true and false arguments.
        assertFalse(Native.getCachedServiceUuid(true).equals(Native.getCachedServiceUuid(false)));
    }
}
