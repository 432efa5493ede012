/*
 * Robolectric tests for the list screens: the four pager pages of MainActivity, the search
 * results, the notifications list and the help screen. Each test first seeds the app's content
 * provider through AppTestSupport.person or the generated ValuesBuilders, and sometimes sets the
 * error_message preference. It then builds an activity and waits with filledList or waitFor until
 * the adapter, which fills asynchronously, holds the expected count. Only after that does rows
 * force a layout and read the rendered texts. The content resolver and default shared preferences
 * are shared with the app, so each test seeds only the rows it asserts on.
 */
package me.lam.bluetoothchat;

import static me.lam.bluetoothchat.AppTestSupport.app;
import static me.lam.bluetoothchat.AppTestSupport.encoded;
import static me.lam.bluetoothchat.AppTestSupport.grantAll;
import static me.lam.bluetoothchat.AppTestSupport.person;
import static me.lam.bluetoothchat.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.chat.db.ChatValuesBuilder;
import app.notification.db.NotificationCursor;
import app.notification.db.NotificationSelection;
import app.notification.db.NotificationValuesBuilder;
import app.person.db.PersonSelection;
import app.person.db.PersonValuesBuilder;
import entry.DeviceEntry;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void setUp() {
        // Grants the app's runtime permissions before every test, so the activities built below do
        // not stop at a permission request.
        grantAll();
    }

    private static MainActivity main() {
        // setup() drives the activity through create, start and resume, so the pager and its
        // fragment views exist when the tests query them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Position indexes the pager's pages as these tests use them: 0 people, 1 favorites, 2
     * devices, 3 log.
     */
    private static View page(MainActivity activity, int position) {
        Fragment fragment = ((FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(position);
        return fragment.getView();
    }

    /**
     * The texts of the views with the given id in the list's rows, top to bottom.
     */
    static List<String> rows(ViewGroup list, int textId) {
        // A list has no child rows until it is laid out, so a single exact 480x800 pass is forced
        // here; only the rows that fit into 800 px are read, which is enough for the few rows each
        // test seeds.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A textId of 0 means each row is itself the TextView, as in the log list and the
            // error bar.
            View text = textId == 0 ? list.getChildAt(i) : list.getChildAt(i).findViewById(textId);
            texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    private static RecyclerView filledList(View page, int id, int count) {
        RecyclerView list = page.findViewById(id);
        // Waits for the exact count rather than any non-empty list, so a stale or partial load
        // cannot pass; a count of 0 also waits until the adapter is set.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    @Test
    public void peopleListsTheUnblockedNewestFirstAndFavoritesOnlyTheFavourite() {
        // The two booleans mark a favourite (Older) and a blocked person (Blocked), and the times
        // 1000, 2000 and 3000 set the newest-first order.
        person("11:11:11:11:11:11", "Older", -50, 1000, true, false);
        person("22:22:22:22:22:22", "Newer", -50, 2000, false, false);
        person("33:33:33:33:33:33", "Blocked", -50, 3000, false, true);
        // A non-empty error_message preference is shown as a text row in message_container.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("error_message", "Radio trouble").commit();
        MainActivity activity = main();

        RecyclerView people = filledList(page(activity, 0), R.id.rv_advertisers, 2);
        // Newer (time 2000) comes before Older (1000), and Blocked is left out even though it is
        // the newest.
        assertEquals(List.of("Newer", "Older"), rows(people, R.id.tv_alias));
        // A width above zero shows that each alias view really took part in the forced layout.
        for (int i = 0; i < people.getChildCount(); i++) {
            assertTrue(people.getChildAt(i).findViewById(R.id.tv_alias).getWidth() > 0);
        }
        // The favourite star shows only on row 1, the favourite Older.
        assertEquals(View.GONE, people.getChildAt(0).findViewById(R.id.iv_favorite).getVisibility());
        assertEquals(View.VISIBLE, people.getChildAt(1).findViewById(R.id.iv_favorite).getVisibility());
        assertEquals(List.of("Older"), rows(filledList(page(activity, 1), R.id.rv_advertisers, 1), R.id.tv_alias));
        assertEquals(List.of("Radio trouble"), rows(activity.findViewById(R.id.message_container), 0));

        // Setting the message to empty must clear the bar at once: the next line checks it without
        // waiting.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("error_message", "").commit();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.message_container)).getChildCount());
    }

    @Test
    public void aSearchOpensTheResultsOfThatAliasOnly() {
        person("11:11:11:11:11:11", "Alice", -50, 1000, false, false);
        person("22:22:22:22:22:22", "Bob", -50, 2000, false, false);
        MainActivity activity = main();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting "lic" (submit = true) must start SearchResultActivity; the query matches
        // Alice's alias only.
        search.setQuery("lic", true);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        // The results activity is built from the captured intent, so it receives the query that
        // the search put into it.
        Activity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        assertEquals(List.of("Alice"), rows(filledList(results.findViewById(R.id.fragment_container), R.id.rv_advertisers, 1), R.id.tv_alias));
    }

    @Test
    public void devicesListsTheBlockedAndItsButtonUnblocks() {
        person("33:33:33:33:33:33", "Blocked", -50, 3000, false, true);
        // Page 2 (devices) lists only blocked people, so one row is expected.
        RecyclerView list = filledList(page(main(), 2), R.id.recycler_view, 1);
        assertEquals(List.of("Blocked"), rows(list, R.id.name));

        // The row's remove button unblocks the person rather than deleting them: the list empties
        // while one unblocked row stays in the table.
        list.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(1, new PersonSelection().whereBlock(false).query(app().getContentResolver(), new String[]{"_id"}, null).getCount());
    }

    @Test
    public void closingTheTabsLeavesNoErrorBar() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("error_message", "Radio trouble").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup bar = controller.get().findViewById(R.id.message_container);
        // Waiting for the devices page (empty here) ensures the pages were created before the
        // activity is torn down.
        filledList(page(controller.get(), 2), R.id.recycler_view, 0);

        // The bar view was fetched before teardown, so this checks that destroy removes the error
        // row rather than leaving it attached.
        controller.pause().stop().destroy();
        assertEquals(0, bar.getChildCount());
    }

    @Test
    public void theLogListsMessagesAndARowOpensTheChat() {
        long id = person("11:11:11:11:11:11", "Alice", -50, 1000, false, false);
        // This chat is linked to Alice's person id, so the log shows her alias.
        new ChatValuesBuilder().setTargetMacAddress(encoded("11:11:11:11:11:11")).setPersonId(id).setMessage(encoded("hello"))
                .setReceived(true).setCurrentTimeMillis(1000).insert(app().getContentResolver());
        // This chat has no person id and an unknown MAC, so the log names the sender "Stranger".
        new ChatValuesBuilder().setTargetMacAddress(encoded("99:99:99:99:99:99")).setMessage(encoded("who?"))
                .setReceived(true).setCurrentTimeMillis(2000).insert(app().getContentResolver());
        MainActivity activity = main();
        ListView list = page(activity, 3).findViewById(R.id.list);
        // Log rows are newest first: the 2000 message comes before the 1000 one, so Alice's row is
        // at index 1.
        waitFor(() -> list.getCount() == 2);
        List<String> texts = rows(list, 0);
        assertEquals(true, texts.get(0).startsWith("Stranger: who?"));
        assertEquals(true, texts.get(1).startsWith("Alice: hello"));

        // Clicking Alice's row must open the chat with her MAC in plain form under
        // target_mac_address.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("11:11:11:11:11:11", intent.getStringExtra("target_mac_address"));
    }

    @Test
    public void notificationsListEntryAndExitNewestFirstMarkThemReadAndOpenTheProfile() {
        // An RSSI of Integer.MIN_VALUE starts Alice out of range, so the next two updates read as
        // an entry followed by an exit.
        person("11:11:11:11:11:11", "Alice", Integer.MIN_VALUE, 1000, false, false);
        // A null selection updates every person row; only Alice exists.
        new PersonValuesBuilder().setNotifyOnEntry(true).setNotifyOnExit(true).update(app().getContentResolver(), null);
        // Going to -50 at 2000 is an entry, and going to -Integer.MAX_VALUE at 3000 is an exit, so
        // two notifications are expected.
        new PersonValuesBuilder().setRssi(-50).setPersonCurrentTimeMillis(2000).update(app().getContentResolver(), null);
        new PersonValuesBuilder().setRssi(-Integer.MAX_VALUE).setPersonCurrentTimeMillis(3000).update(app().getContentResolver(), null);
        // Selects the notifications whose reader is null and gives them another reader, so the
        // later count proves that opening the list overwrote the reader.
        new NotificationValuesBuilder().setReader("WatchDog").update(app().getContentResolver(), new NotificationSelection().whereReader(new String[]{null}));

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = filledList(activity.getWindow().getDecorView(), R.id.list, 2);
        // Newest first: the exit (3000) is listed above the entry (2000).
        assertEquals(List.of("Went out of range", "Came in range"), rows(list, R.id.status));
        // Both rows must now carry the activity's own reader name, which is how they are marked
        // read.
        NotificationCursor cursor = new NotificationSelection().whereReader("NotificationsActivity").query(app().getContentResolver(), new String[]{"_id"}, null);
        assertEquals(2, cursor.getCount());
        cursor.close();

        // Tapping a notification opens ProfileActivity with the person's DeviceEntry as a
        // serializable extra.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Alice", ((DeviceEntry) intent.getSerializableExtra(DeviceEntry.class.getName())).getAlias());
    }

    @Test
    public void helpOpensFromTheMenu() {
        MainActivity activity = main();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Building HelpActivity from the intent checks that it starts without error.
        Robolectric.buildActivity(HelpActivity.class, intent).setup();
    }
}
