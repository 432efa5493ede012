/*
 * Shows chat rows as text lines and reloads whenever the chat URI reports a change. load() queries
 * in a BackgroundTask, decodes each row's Base64 address and message, and builds pairs of peer
 * address and display line. onPostExecute then refills the adapter and the parallel addresses list
 * together, so a tapped position maps to the right peer. The observer is registered in
 * onCreateView and removed in onDestroyView, matching the view's lifetime.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.chat.db.ChatContract;
import app.chat.db.ChatCursor;
import app.chat.db.ChatSelection;
import me.lam.bluetoothchat.BluetoothChatActivity;
import me.lam.bluetoothchat.R;
import task.BackgroundTask;

/**
 * The chat log: every stored message, newest first, or only those with one peer. A row opens the
 * chat with that peer.
 */
public class LogFragment extends Fragment {
    private static final String ARG_TARGET_MAC_ADDRESS = "target_mac_address";
    /**
     * alias is not a chat column; it comes from the person table, so asking for it is what makes
     * the provider join chat with person.
     */
    private static final String[] PROJECTION = {"_id", "alias", "person_id", "target_mac_address", "message", "received", "chat__current_time_millis"};

    private ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter: entry i is the decoded peer address of line i, which the click
     * listener uses.
     */
    private final List<String> addresses = new ArrayList<>();
    private ContentObserver observer;

    public static LogFragment newInstance(String targetMacAddress) {
        LogFragment fragment = new LogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET_MAC_ADDRESS, targetMacAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        adapter = new ArrayAdapter<>(inflater.getContext(), R.layout.message_list_item);
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> startActivity(
                new Intent(getContext(), BluetoothChatActivity.class).putExtra("target_mac_address", addresses.get(position))));
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Any change under the chat URI reruns the whole query.
                load();
            }
        };
        requireContext().getContentResolver().registerContentObserver(ChatContract.CONTENT_URI, false, observer);
        load();
        return view;
    }

    @Override
    public void onDestroyView() {
        requireContext().getContentResolver().unregisterContentObserver(observer);
        super.onDestroyView();
    }

    private void load() {
        // A null target lists every chat; otherwise only rows with that peer are listed.
        String target = getArguments() == null ? null : getArguments().getString(ARG_TARGET_MAC_ADDRESS);
        new BackgroundTask<Context, Void, List<String[]>>(requireContext().getApplicationContext()) {
            @Override
            protected List<String[]> doInBackground(Context context, Void[] params) {
                ChatSelection selection = new ChatSelection();
                if (target != null) {
                    // Encoded with the same flags that BluetoothChatService.store uses, because
                    // the column holds Base64 text and the filter compares it for equality. Other
                    // flags, such as NO_WRAP, would drop the trailing newline and match nothing.
                    selection.whereTargetMacAddress(Base64.encodeToString(target.getBytes(), Base64.DEFAULT));
                }
                List<String[]> rows = new ArrayList<>();
                ChatCursor cursor = selection.query(context.getContentResolver(), PROJECTION, "chat__current_time_millis DESC");
                while (cursor.moveToNext()) {
                    String address = new String(Base64.decode(cursor.getStringOrNull("target_mac_address"), Base64.DEFAULT));
                    // Example: a received row with no person_id shows the stranger label, and a
                    // sent row with no person shows its address. A row whose person has alias
                    // "Ann" shows Ann, and an empty alias falls back to the address.
                    String who = cursor.getPersonId() == null && cursor.isReceived() ? context.getString(R.string.label_stranger)
                            : TextUtils.isEmpty(cursor.getAlias()) ? address : cursor.getAlias();
                    // An empty or null message column shows as empty text instead of being
                    // decoded.
                    String message = TextUtils.isEmpty(cursor.getMessage()) ? "" : new String(Base64.decode(cursor.getMessage(), Base64.DEFAULT));
                    String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(cursor.getCurrentTimeMillis());
                    rows.add(new String[]{address, context.getString(R.string.template_log_item, who, message, time)});
                }
                cursor.close();
                return rows;
            }

            @Override
            protected void onPostExecute(Context context, List<String[]> rows) {
                // Both lists are cleared and refilled in one pass, so their positions stay
                // aligned.
                addresses.clear();
                adapter.clear();
                for (String[] row : rows) {
                    addresses.add(row[0]);
                    adapter.add(row[1]);
                }
            }
        }.execute();
    }
}
