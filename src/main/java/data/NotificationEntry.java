/*
 * Immutable value that pairs a notification row's event, time and reader with the person it
 * concerns, as a DeviceEntry.
 */
package data;

import entry.DeviceEntry;

/**
 * An entry (event 0) or exit (event 1) of a person, with its time and reader.
 */
public class NotificationEntry {
    private final DeviceEntry device;
    private final int event;
    private final long time;
    private final String reader;

    public NotificationEntry(DeviceEntry device, int event, long time, String reader) {
        this.device = device;
        this.event = event;
        this.time = time;
        this.reader = reader;
    }

    public DeviceEntry getDevice() {
        return device;
    }

    /**
     * 0 and 1 are the codes the person triggers write for entry and exit.
     */
    public int getEvent() {
        return event;
    }

    public long getTime() {
        return time;
    }
}
