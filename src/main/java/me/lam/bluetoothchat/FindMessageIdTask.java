package me.lam.bluetoothchat;

import android.content.Context;
import android.util.Base64;

import app.chat.db.ChatCursor;
import app.chat.db.ChatSelection;

import task.BackgroundTask;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Deletes the chat row behind a long-pressed list entry. It walks the stored rows for the peer
 * address in the same ascending time order that loadHistory uses, counting until the index equals
 * the listener's position, and deletes that row by id. After the background step, the transcript
 * is reloaded only if a row was removed, and the dialog is dismissed in either case.
 */
class FindMessageIdTask extends BackgroundTask {

    final ItemLongClickListener listener;
    final MaterialDialog dialog;

    FindMessageIdTask(ItemLongClickListener listener, Context context, MaterialDialog dialog) {
        super(context);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    protected Object doInBackground(Object context, Object[] params) {
        return deleteMessage((Context) context, (String[]) params);
    }

    @Override
    protected void onPostExecute(Object context, Object result) {
        onDeleted((Context) context, (Integer) result);
    }

    protected Integer deleteMessage(Context context, String... strings) {
        int affected = 0;

        ChatSelection chatSelection = new ChatSelection();
        // The address is Base64-encoded exactly as in loadHistory, so the query matches the rows
        // the list shows.
        chatSelection.whereTargetMacAddress(new String[]{Base64.encodeToString(strings[0].getBytes(), Base64.DEFAULT)});
        ChatCursor chatCursor = chatSelection.query(context.getContentResolver(), BluetoothChatActivity.getMessageProjection(), "chat__current_time_millis ASC");
        // Starts at -1 so that the first row gets index 0. If the position is past the last row,
        // nothing is deleted and 0 is returned.
        int count = -1;

        // The list position matches the row index in time order
        while (chatCursor.moveToNext()) {
            count++;
            if (this.listener.position == count) {
                affected = new ChatSelection().whereId(chatCursor.getId()).delete(context.getContentResolver());
                break;
            }
        }

        chatCursor.close();
        return affected;
    }

    protected void onDeleted(Context context, Integer affected) {

        // A failed or empty delete leaves the list as it is, and the dialog closes either way.
        if (affected != 0)
            BluetoothChatActivity.reloadIntentHistory(this.listener.activity);
        this.dialog.dismiss();
    }
}
