/*
 * Robolectric tests for ProfileActivity, showing someone else's profile or one's own, and the
 * screens it opens. For someone else, the tests check the shown details, the menu actions that
 * flip favourite and block in the person row, chat removal and the alias/notification settings.
 * For one's own profile, the edits made through MaterialDialogs and the avatar picker must reach
 * the stored advertiser read back through MainService.readStoredAdvertiser. profile seeds a person
 * row and opens the activity on a DeviceEntry for the same MAC; stored re-reads that row after
 * each action.
 */
package me.lam.bluetoothchat;

import static me.lam.bluetoothchat.AppTestSupport.app;
import static me.lam.bluetoothchat.AppTestSupport.encoded;
import static me.lam.bluetoothchat.AppTestSupport.grantAll;
import static me.lam.bluetoothchat.AppTestSupport.person;
import static me.lam.bluetoothchat.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.chat.db.ChatSelection;
import app.chat.db.ChatValuesBuilder;
import app.person.db.PersonCursor;
import app.person.db.PersonSelection;
import entry.DeviceEntry;
import me.lam.bluetoothchat.model.Advertiser;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final String MAC = "11:11:11:11:11:11";

    @Before
    public void setUp() {
        grantAll();
    }

    /**
     * The same RSSI goes into the database row and the DeviceEntry, so the activity and the table
     * agree on whether the person is in range.
     */
    private static ProfileActivity profile(int rssi) {
        person(MAC, "Alice", rssi, 1000, false, false);
        DeviceEntry entry = new DeviceEntry(encoded(MAC), "Alice", AppTestSupport.advertiser(MAC, "hi Alice"), rssi, 1000, false, false, false, false);
        return Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra(DeviceEntry.class.getName(), entry)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PersonCursor stored() {
        // A null projection reads every column. The caller gets the cursor already moved to the
        // first row.
        PersonCursor cursor = new PersonSelection().whereMacAddress(encoded(MAC)).query(app().getContentResolver(), null, null);
        cursor.moveToNext();
        return cursor;
    }

    /**
     * Clicks a menu item and waits for the profile to reload and the menu to follow it.
     */
    private static void click(ProfileActivity activity, int item, int icon, boolean iconShown, int shownAfter) {
        shadowOf(activity).clickMenuItem(item);
        // Waits until the row change shows in the icon, then idles 300 ms so the menu is rebuilt
        // before the replacement item is checked.
        waitFor(() -> (activity.findViewById(icon).getVisibility() == View.VISIBLE) == iconShown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(menu(activity).findItem(shownAfter).isVisible());
    }

    private static Menu menu(ProfileActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void someonesProfileShowsTheDetailsAndTheMenuChangesTheRow() {
        ProfileActivity activity = profile(-50);
        assertEquals("Alice", text(activity, R.id.tv_alias));
        // The expected values ("Male", "30", "Law", "Single") are the fields of the
        // AppTestSupport.advertiser profile.
        assertEquals("Male", text(activity, R.id.tv_gender_text));
        assertEquals("30", text(activity, R.id.tv_age_text));
        assertEquals("Law", text(activity, R.id.tv_occupation_text));
        assertEquals("Single", text(activity, R.id.tv_marital_status_text));
        assertEquals("hi Alice", text(activity, R.id.tv_personal_description));
        // Remove chats is hidden while the person is in range (-50); the next test shows it at
        // Integer.MIN_VALUE.
        assertFalse(menu(activity).findItem(R.id.action_remove_chats).isVisible());

        // Each action must flip its column and swap the menu item to its opposite, for favourite
        // then block.
        click(activity, R.id.action_add_to_favorite, R.id.iv_favorite_icon, true, R.id.action_remove_from_favorite);
        assertTrue(stored().isFavorite());
        click(activity, R.id.action_remove_from_favorite, R.id.iv_favorite_icon, false, R.id.action_add_to_favorite);
        assertFalse(stored().isFavorite());
        click(activity, R.id.action_block, R.id.iv_block_icon, true, R.id.action_unblock);
        assertTrue(stored().isBlock());
        click(activity, R.id.action_unblock, R.id.iv_block_icon, false, R.id.action_block);
        assertFalse(stored().isBlock());

        activity.findViewById(R.id.btn_chat).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the plain MAC under mac_address.
        assertEquals(MAC, chat.getStringExtra("mac_address"));
    }

    @Test
    public void removeChatsDeletesThePersonAndTheirChatsWhenOutOfRange() {
        // Out of range, so remove chats is offered; it deletes the person and the chat row, then
        // finishes the activity, and the checks run with no wait.
        ProfileActivity activity = profile(Integer.MIN_VALUE);
        new ChatValuesBuilder().setTargetMacAddress(encoded(MAC)).setMessage(encoded("hi")).setReceived(true)
                .setCurrentTimeMillis(1).insert(app().getContentResolver());
        assertTrue(menu(activity).findItem(R.id.action_remove_chats).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_remove_chats);
        assertEquals(0, new PersonSelection().query(app().getContentResolver(), new String[]{"_id"}, null).getCount());
        assertEquals(0, new ChatSelection().query(app().getContentResolver(), new String[]{"_id"}, null).getCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aliasAndNotificationSettingsAreSavedAndShown() {
        ProfileActivity activity = profile(-50);
        shadowOf(activity).clickMenuItem(R.id.action_alias_setting);
        // The settings screen is started for a result; it is built from that intent, and its save
        // writes the row before returning RESULT_OK.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AliasAndNotificationsSettingsActivity settings = Robolectric.buildActivity(AliasAndNotificationsSettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.et_alias)).setText("Ally");
        // The notification switches start off here, since the DeviceEntry's flags are false, so
        // one click turns each on.
        settings.findViewById(R.id.sw_notify_on_entry).performClick();
        settings.findViewById(R.id.sw_notify_on_exit).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        PersonCursor cursor = stored();
        assertEquals("Ally", cursor.getAlias());
        assertTrue(cursor.isNotifyOnEntry() && cursor.isNotifyOnExit());
        // Delivering the result makes the profile reload, and the new alias appears after waitFor.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, R.id.tv_alias).equals("Ally"));
    }

    private static ProfileActivity ownProfile() {
        // Opening the profile through the menu is what marks it as one's own.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_profile_settings);
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Opens the row's choice dialog, selects an index and confirms with the positive button, which
     * stores the choice.
     */
    private static void choose(ProfileActivity activity, int row, int choice) {
        activity.findViewById(row).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(choice);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theOwnProfileStoresWhatItsDialogsChoose() {
        ProfileActivity activity = ownProfile();
        int[] rows = {R.id.item_gender, R.id.item_age, R.id.item_occupation, R.id.item_marital_status};
        // Indices in dialog order: gender 2 is FEMALE, age 42 is 42, occupation 4 is BUSINESS and
        // marital status 3 is MARRIED.
        int[] choices = {2, 42, 4, 3};
        for (int i = 0; i < rows.length; i++) {
            choose(activity, rows[i], choices[i]);
        }
        Advertiser stored = MainService.readStoredAdvertiser(app());
        assertEquals(Advertiser.Gender.FEMALE, stored.getGender());
        assertEquals(42, stored.getAge());
        assertEquals(Advertiser.Occupation.BUSINESS, stored.getOccupation());
        assertEquals(Advertiser.MaritalStatus.MARRIED, stored.getMaritalStatus());
        assertEquals("Female", text(activity, R.id.tv_gender_text));

        activity.findViewById(R.id.item_personal_description).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.getInputEditText();
        // "Hello!" uses 6 bytes and leaves 9 of a 15-byte limit.
        assertEquals("Hello!", input.getText().toString());
        assertEquals("9 byte", dialog.getContentView().getText().toString());
        // Appending 10 bytes would go over the 9 left, so the input is refused and the text stays
        // "Hello!".
        input.append(" 123456789");
        assertEquals("Hello!", input.getText().toString());
        // Appending 8 bytes fits and leaves 1 byte, so the stored description is 14 bytes.
        input.append(" 1234567");
        assertEquals("1 byte", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Hello! 1234567", MainService.readStoredAdvertiser(app()).getPersonalDescription());
    }

    @Test
    public void anOwnProfileEditStartsFromTheProfileAsStored() {
        ProfileActivity activity = ownProfile();
        Advertiser.Occupation first = MainService.readStoredAdvertiser(app()).getOccupation();
        // Changing occupation and then changing it back before an age edit checks that each edit
        // starts from the profile as stored: the final profile has the first occupation and age
        // 44.
        choose(activity, R.id.item_occupation, Advertiser.Occupation.STUDENT.ordinal());
        choose(activity, R.id.item_occupation, first.ordinal());
        choose(activity, R.id.item_age, 44);

        Advertiser stored = MainService.readStoredAdvertiser(app());
        assertEquals(first, stored.getOccupation());
        assertEquals(44, stored.getAge());
    }

    @Test
    public void theAvatarPickerReturnsTheChosenAvatarAndTheOwnProfileStoresIt() {
        Advertiser own = MainService.readStoredAdvertiser(app());
        // Builds an entry for one's own stored profile; key_is_myself on the intent marks the
        // profile as one's own.
        DeviceEntry entry = new DeviceEntry(Base64.encodeToString(own.getMacAddress().getBytes(), Base64.DEFAULT), null, own,
                Integer.MAX_VALUE, 0, false, false, false, false);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent(app(), ProfileActivity.class)
                .putExtra("key_is_myself", true).putExtra(DeviceEntry.class.getName(), entry)).setup().get();
        activity.findViewById(R.id.acv_main_avatar).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;

        AvatarsActivity avatars = Robolectric.buildActivity(AvatarsActivity.class, intent).setup().get();
        GridView grid = avatars.findViewById(R.id.grid);
        // Grid position 5 maps to AVATAR_6, since the avatars are numbered from 1.
        grid.performItemClick(null, 5, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(avatars).getResultCode());
        Intent result = shadowOf(avatars).getResultIntent();
        assertEquals(Advertiser.Avatar.AVATAR_6, result.getSerializableExtra(Advertiser.Avatar.class.getName()));

        // Passing the picker's result back must store the chosen avatar in one's own profile right
        // away.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(Advertiser.Avatar.AVATAR_6, MainService.readStoredAdvertiser(app()).getAvatar());
    }
}
