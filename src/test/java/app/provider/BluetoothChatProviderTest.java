package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.chat.db.ChatCursor;
import app.chat.db.ChatSelection;
import app.chat.db.ChatValuesBuilder;
import app.notification.db.NotificationCursor;
import app.notification.db.NotificationSelection;
import app.person.db.PersonCursor;
import app.person.db.PersonSelection;
import app.person.db.PersonValuesBuilder;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatProviderTest {
    private static final String[] PERSON = {"_id", "mac_address", "alias", "rssi", "person__current_time_millis", "favorite"};
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private long person(String mac, String alias, int rssi, long time, boolean notify) {
        return ContentUris.parseId(new PersonValuesBuilder().setMacAddress(mac).setAlias(alias).setAdvertiser("AQ==")
                .setRssi(rssi).setPersonCurrentTimeMillis(time).setFavorite(false).setBlock(false)
                .setNotifyOnEntry(notify).setNotifyOnExit(notify).insert(resolver));
    }

    private List<String> aliases(PersonSelection selection) {
        List<String> aliases = new ArrayList<>();
        PersonCursor cursor = selection.query(resolver, PERSON, "_id");
        while (cursor.moveToNext()) aliases.add(cursor.getAlias());
        cursor.close();
        return aliases;
    }

    @Test
    public void aPersonReadsBackThroughTheSelections() {
        person("A", "Alice Smith", -50, 1000, false);
        person("B", "Bob", -60, 2000, false);
        person("C", null, -70, 3000, false);

        PersonCursor cursor = new PersonSelection().whereMacAddress("A").query(resolver, PERSON, null);
        assertTrue(cursor.moveToNext());
        assertEquals("A", cursor.getMacAddress());
        assertEquals(-50, cursor.getRssi());
        assertEquals(1000, cursor.getPersonCurrentTimeMillis());
        assertFalse(cursor.isFavorite());
        cursor.close();

        assertEquals(List.of("Alice Smith", "Bob"), aliases(new PersonSelection().whereMacAddress("A", "B")));
        assertEquals(List.of("Alice Smith"), aliases(new PersonSelection().whereAlias("ce Sm")));
        assertEquals(List.of("Alice Smith", "Bob"), aliases(new PersonSelection().wherePersonCurrentTimeMillis(3000)));
        assertEquals(List.of("Bob"), aliases(((PersonSelection) new PersonSelection().whereRssi(-60).and()).whereBlock(false)));
    }

    @Test
    public void chatAndNotificationQueriesJoinThePerson() {
        long id = person("A", "Alice", Integer.MIN_VALUE, 1000, true);
        new ChatValuesBuilder().setTargetMacAddress("A").setPersonId(id).setMessage("aGk=").setReceived(true)
                .setCurrentTimeMillis(5).insert(resolver);
        new ChatValuesBuilder().setTargetMacAddress("X").setMessage("eW8=").setReceived(false)
                .setCurrentTimeMillis(6).insert(resolver);

        ChatCursor chats = new ChatSelection().query(resolver, new String[]{"_id", "alias", "person_id", "message"}, "chat__current_time_millis");
        assertTrue(chats.moveToNext());
        assertEquals("Alice", chats.getAlias());
        assertTrue(chats.moveToNext());
        assertNull(chats.getAlias());
        assertNull(chats.getPersonId());
        long strangerChat = chats.getId();
        chats.close();

        assertEquals(1, new ChatSelection().whereId(strangerChat).delete(resolver));
        chats = new ChatSelection().query(resolver, new String[]{"_id", "message"}, null);
        assertEquals(1, chats.getCount());
        chats.close();

        new PersonValuesBuilder().setRssi(-40).update(resolver, new PersonSelection().whereMacAddress("A"));
        NotificationCursor notifications = new NotificationSelection().whereReader(new String[]{null})
                .query(resolver, new String[]{"_id", "mac_address", "alias", "event", "notification__current_time_millis"}, null);
        assertTrue(notifications.moveToNext());
        assertEquals("Alice", notifications.getAlias());
        assertEquals("A", notifications.getMacAddress());
        assertEquals(0, notifications.getEvent());
        assertEquals(1000, notifications.getCurrentTimeMillis());
        notifications.close();
    }

    @Test
    public void triggersWriteEntryAndExitRowsOnlyForPeopleWithTheFlags() {
        person("A", "Watched", Integer.MIN_VALUE, 1000, true);
        person("B", "Unwatched", Integer.MIN_VALUE, 1000, false);

        new PersonValuesBuilder().setRssi(-50).update(resolver, null);
        new PersonValuesBuilder().setRssi(-55).update(resolver, null);
        new PersonValuesBuilder().setRssi(-Integer.MAX_VALUE).update(resolver, null);
        new PersonValuesBuilder().setRssi(Integer.MIN_VALUE).update(resolver, null);

        NotificationCursor cursor = new NotificationSelection().query(resolver, new String[]{"_id", "alias", "event"}, "_id");
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) rows.add(cursor.getAlias() + cursor.getEvent());
        cursor.close();
        assertEquals(List.of("Watched0", "Watched1"), rows);
    }
}
