package me.lam.bluetoothchat;

import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Handles the choice made in the long-press dialog for one list position. Copy puts that row's
 * displayed text on the clipboard and closes the dialog. Delete resolves the peer address from the
 * intent with the same priority loadHistoryForIntentTarget uses ("mac_address" toggled through
 * Native, otherwise a valid "target_mac_address"). It then hands the address to FindMessageIdTask,
 * which closes the dialog when it is done, or closes the dialog at once if no valid address
 * exists.
 */
class ItemLongClickListener implements MaterialDialog.ListCallback {

    final BluetoothChatActivity activity;
    final int position;

    ItemLongClickListener(BluetoothChatActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // The choice is identified by comparing the item's text with the string resources, not by
        // its index.
        if (this.activity.getString(R.string.label_copy).equals(text.toString())) {
            ClipboardManager clipboardManager = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                // The clip holds the exact formatted line shown in the list, including the alias
                // and timestamp.
                ClipData clip = ClipData.newPlainText(this.activity.getApplicationInfo().name, (CharSequence) BluetoothChatActivity.getMessageAdapter(this.activity).getItem(position));
                clipboardManager.setPrimaryClip(clip);
            }
            dialog.dismiss();
        } else if (this.activity.getString(R.string.label_delete_message).equals(text.toString())) {

            String address = this.activity.getIntent().getStringExtra("target_mac_address");
            String macAddress = this.activity.getIntent().getStringExtra("mac_address");

            // Choosing the same address as the history loader makes the delete search the same
            // rows the list was built from, so positions line up.
            if (!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase()))
                address = Native.getToggledMacAddress(this.activity.getApplicationContext(), macAddress.toLowerCase());
            else if (TextUtils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase()))
                address = null;

            if (TextUtils.isEmpty(address)) {
                dialog.dismiss();
            } else {
                // The dialog is passed along so that it stays open until the background delete
                // finishes.
                new FindMessageIdTask(this, this.activity, dialog).execute(address);
            }
        }
    }
}
