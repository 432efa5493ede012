package me.lam.bluetoothchat;

import static me.lam.bluetoothchat.AppTestSupport.app;
import static me.lam.bluetoothchat.AppTestSupport.encoded;
import static me.lam.bluetoothchat.AppTestSupport.grantAll;
import static me.lam.bluetoothchat.AppTestSupport.person;
import static me.lam.bluetoothchat.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;


import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.chat.db.ChatCursor;
import app.chat.db.ChatSelection;
import app.chat.db.ChatValuesBuilder;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String MAC = "11:22:33:44:55:66";
    private ServiceController<BluetoothChatService> service;

    @Before
    public void setUp() {
        grantAll();
        service = Robolectric.buildService(BluetoothChatService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothChatService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static ActivityController<BluetoothChatActivity> chat(String extra, String address) {
        return Robolectric.buildActivity(BluetoothChatActivity.class,
                new Intent(app(), BluetoothChatActivity.class).putExtra(extra, address)).setup();
    }

    private static List<String> lines(BluetoothChatActivity activity) {
        ListView list = activity.findViewById(R.id.message_list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            String line = list.getItemAtPosition(i).toString();
            lines.add(line.substring(0, line.lastIndexOf(" (")));
        }
        return lines;
    }

    private BluetoothSocket connectedSocket() {
        waitFor(() -> service.get().getState() == 2);
        // Lets the history that onConnected loads arrive before the test writes.
        AppTestSupport.settle();
        return ReflectionHelpers.getField(service.get(), "socket");
    }

    private static List<String> stored() {
        List<String> rows = new ArrayList<>();
        ChatCursor cursor = new ChatSelection().whereTargetMacAddress(encoded(MAC))
                .query(app().getContentResolver(), BluetoothChatActivity.getMessageProjection(), "chat__current_time_millis");
        while (cursor.moveToNext()) {
            rows.add((cursor.isReceived() ? "<" : ">") + new String(android.util.Base64.decode(cursor.getMessage(), 0)));
        }
        cursor.close();
        return rows;
    }

    private static void send(BluetoothChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_text_out)).setText(text);
        activity.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void connectsSendsReceivesStoresAndShowsTheHistoryAgain() throws Exception {
        person(MAC, "Alice", -50, 1000, false, false);
        ActivityController<BluetoothChatActivity> controller = chat("mac_address", MAC);
        BluetoothChatActivity activity = controller.get();
        BluetoothSocket socket = connectedSocket();
        assertEquals(MAC, service.get().getDeviceAddress());

        send(activity, "hi there");
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] buffer = new byte[64];
        assertEquals("hi there", new String(buffer, 0, sink.read(buffer)));
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_text_out)).getText().toString());

        shadowOf(socket).getInputStreamFeeder().write("hello".getBytes());
        waitFor(() -> lines(activity).size() == 2);
        assertEquals(List.of("Me: hi there", "Alice: hello"), lines(activity));
        assertEquals(List.of(">hi there", "<hello"), stored());

        controller.pause();
        shadowOf(socket).getInputStreamFeeder().write("later".getBytes());
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getNotification(BluetoothChatService.NOTIFICATION_ID) != null);

        BluetoothChatActivity again = chat("mac_address", MAC).get();
        waitFor(() -> lines(again).size() == 3);
        assertEquals(List.of("Me: hi there", "Alice: hello", "Alice: later"), lines(again));
    }

    @Test
    public void anIncomingConnectionFromAnUnknownAddressIsAStranger() throws Exception {
        BluetoothChatActivity activity = chat("target_mac_address", MAC).get();
        BluetoothServerSocket server = ReflectionHelpers.getField(service.get(), "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        waitFor(() -> "Chatting with Stranger".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));

        shadowOf(socket).getInputStreamFeeder().write("who am I".getBytes());
        waitFor(() -> lines(activity).contains("Stranger: who am I"));
    }

    @Test
    public void sendingWhileNotConnectedWritesNothing() {
        BluetoothChatActivity activity = chat("target_mac_address", MAC).get();
        send(activity, "anyone?");
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), stored());
        assertEquals(List.of(), lines(activity));
    }

    @Test
    public void aLongPressCopiesOrDeletesAMessage() {
        for (String text : new String[]{"first", "second"}) {
            new ChatValuesBuilder().setTargetMacAddress(encoded(MAC)).setMessage(encoded(text)).setReceived(false)
                    .setCurrentTimeMillis(text.length()).insert(app().getContentResolver());
        }
        BluetoothChatActivity activity = chat("target_mac_address", MAC).get();
        waitFor(() -> lines(activity).size() == 2);
        ListView list = activity.findViewById(R.id.message_list);

        choose(activity, list, 1, 0);
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Me: second"));

        choose(activity, list, 0, 1);
        waitFor(() -> lines(activity).size() == 1);
        assertEquals(List.of("Me: second"), lines(activity));
        assertEquals(List.of(">second"), stored());
    }

    private static void choose(BluetoothChatActivity activity, ListView list, int position, int choice) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        android.view.ViewGroup items = dialog.getRecyclerView();
        assertNotNull(items);
        items.measure(0, 0);
        items.layout(0, 0, 400, 400);
        items.getChildAt(choice).performClick();
    }

    @Test
    public void bluetoothTurnedOffClosesTheChat() {
        BluetoothChatActivity activity = chat("target_mac_address", MAC).get();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
