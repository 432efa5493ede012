/*
 * Shows the devices whose stored person rows have block set to true, and lets the user clear that
 * flag. refreshDevicesAsync and loadDevicesAsync both run readDevices, which queries the person
 * content provider and turns each row into a DeviceEntry. The first builds new adapters and swaps
 * them into the RecyclerView; the second only hands the new list to the existing DeviceAdapter.
 * DeviceAdapter is wrapped by AlphaAnimationAdapter, so rows fade in. Error text from MainService
 * appears in a MessageBar on resume, when the menu becomes visible or when the error_message
 * preference changes, and the bar is dismissed when the menu is hidden or the fragment is
 * destroyed.
 */
package app.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.DividerItemDecoration;
import app.person.db.PersonCursor;
import app.person.db.PersonSelection;
import app.person.db.PersonValuesBuilder;
import app.recycler.animation.AlphaAnimationAdapter;
import me.lam.bluetoothchat.HelpActivity;
import me.lam.bluetoothchat.MainService;
import me.lam.bluetoothchat.Native;
import me.lam.bluetoothchat.NotificationsActivity;
import me.lam.bluetoothchat.R;
import me.lam.bluetoothchat.model.Advertiser;
import me.lam.bluetoothchat.widget.EmptyRecyclerView;
import messagebar.MessageBar;
import messagebar.MessageBarOptions;
import messagebar.MessageStyle;
import entry.DeviceEntry;
import task.BackgroundTask;

public class DevicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Projection for the person query in readDevices; it must include every column that
     * readDevices reads from the cursor, as well as person__current_time_millis and rssi, which
     * the sort order uses.
     */
    private static final String[] COLUMNS = {"_id", "mac_address", "alias", "advertiser", "rssi", "person__current_time_millis", "favorite", "block", "notify_on_entry", "notify_on_exit"};
    /**
     * Wrapper set as the RecyclerView adapter; it and deviceAdapter stay null until the first
     * refreshDevicesAsync result arrives, and each refresh replaces both together.
     */
    private AlphaAnimationAdapter animatedAdapter;
    private DeviceAdapter deviceAdapter;
    private EmptyRecyclerView recyclerView;
    private ProgressWheel progressWheel;
    /**
     * Default shared preferences, fetched lazily in registerPreferenceListener;
     * onSharedPreferenceChanged compares incoming callbacks against this instance.
     */
    private SharedPreferences preferences;

    /**
     * Binds blocked DeviceEntry rows to item views; setDevices swaps its list for a new one rather
     * than changing it, and each row's remove button clears the block flag through the content
     * resolver.
     */
    private final class DeviceAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<DeviceEntry> devices;

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final CircularImageView avatar;
            public final TextView nameView;
            public final TextView removeButton;

            public ViewHolder(View view) {
                super(view);
                this.avatar = view.findViewById(R.id.avatar);
                this.nameView = view.findViewById(R.id.name);
                this.removeButton = view.findViewById(R.id.btn_remove);
            }
        }

        public DeviceAdapter(List<DeviceEntry> list) {
            this.devices = list;
        }

        /**
         * Decodes the drawable resource, draws it with a zero-saturation color matrix into a new
         * ARGB_8888 bitmap of the same size, and wraps that copy; the decoded source is recycled
         * afterwards because only the gray copy is kept.
         */
        private Drawable createGrayscaleDrawable(int resId) {
            Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
            Bitmap grayscale = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(grayscale);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            canvas.drawBitmap(source, 0.0f, 0.0f, paint);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), grayscale);
            source.recycle();
            return bitmapDrawable;
        }

        private void loadAvatar(ImageView imageView, Advertiser advertiser) {
            Resources resources = imageView.getResources();
            // Avatar enum ordinals map to one-based resource names: ordinal 0 looks up
            // person_avatar_1, ordinal 2 looks up person_avatar_3.
            int identifier = resources.getIdentifier("person_avatar_" + (advertiser.getAvatar().ordinal() + 1), "drawable", imageView.getContext().getPackageName());
            // getIdentifier returns 0 when no such drawable exists, so an unmatched avatar falls
            // back to person_avatar_unknown.
            if (identifier == 0) {
                identifier = R.drawable.person_avatar_unknown;
            }
            imageView.setImageDrawable(createGrayscaleDrawable(identifier));
        }

        /**
         * The adapter itself is the click listener for every row, so the row's position has to
         * travel in the remove button's tag.
         */
        public void bindItem(ViewHolder viewHolder, int position) {
            String name;
            loadAvatar(viewHolder.avatar, this.devices.get(position).getAdvertiser());
            // Without an alias the Base64-encoded MAC address is shown
            if (TextUtils.isEmpty(this.devices.get(position).getAlias())) {
                // The stored value is Base64-decoded, turned into a String with the platform
                // charset and upper-cased before display.
                name = new String(Base64.decode(this.devices.get(position).getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase();
            } else {
                name = this.devices.get(position).getAlias();
            }
            // The check runs on the final name, so an alias that isAnonymousMacAddress accepts is
            // also replaced by the anonymous label.
            if (Advertiser.isAnonymousMacAddress(name)) {
                name = getString(R.string.anonymous);
            }
            viewHolder.nameView.setText(name);
            // The tag holds the position at bind time; onClick parses it back to index the list
            // that was current when this row was bound.
            viewHolder.removeButton.setTag(position);
            viewHolder.removeButton.setOnClickListener(this);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with a null parent, so the layout_ attributes of the item layout's root are
            // not applied.
            return new ViewHolder(View.inflate(viewGroup.getContext(), R.layout.view_item_device_entry, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((ViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            return this.devices.size();
        }

        public void setDevices(List<DeviceEntry> list) {
            this.devices = list;
        }

        @Override
        public void onClick(View view) {
            // Reads back the Integer tag set in bindItem; toString followed by parseInt turns it
            // into an int index.
            int position = Integer.parseInt(view.getTag().toString());
            // Clears block on every person row with this MAC address, then reloads; because
            // readDevices selects only blocked rows, the entry drops out of the list.
            new PersonValuesBuilder().setBlock(false).update(requireActivity().getContentResolver(), new PersonSelection().whereMacAddress(this.devices.get(position).getMacAddress()));
            loadDevicesAsync();
        }
    }

    /**
     * Reloads into the existing adapters without replacing them, so the AnimationAdapter keeps its
     * lastPosition and rows already shown do not fade in again. Used by swipe refresh, the remove
     * button and a successful activity result.
     */
    private void loadDevicesAsync() {
        new BackgroundTask(getContext()) {

            protected List<DeviceEntry> loadDevices(Context context, Void... params) {
                return readDevices(new WeakReference<>(context));
            }

            protected void showDevices(Context context, List list) {
                // Skips the update if no refreshDevicesAsync result has created the adapters yet.
                if (deviceAdapter != null) {
                    deviceAdapter.setDevices(list);
                    // Notifying the wrapper reaches the RecyclerView, which observes
                    // animatedAdapter; AnimationAdapter also registers that observer on
                    // deviceAdapter.
                    animatedAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected List doInBackground(Object context, Object[] params) {
                return loadDevices((Context) context, (Void[]) params);
            }

            @Override
            protected void onPostExecute(Object context, Object result) {
                showDevices((Context) context, (List) result);
            }
        }.execute(new Void[0]);
    }

    /**
     * Returns blocked devices, newest first and then by stronger rssi, or an empty list if the
     * context is already gone. The context is re-read from the weak reference for each row, and
     * rows read after it has been cleared are skipped instead of ending the loop.
     */
    private List<DeviceEntry> readDevices(WeakReference<Context> weakReference) {
        Context context = weakReference.get();
        List<DeviceEntry> devices = new ArrayList<>();
        PersonSelection selection = new PersonSelection();
        selection.whereBlock(true);
        if (context != null) {
            PersonCursor cursor = selection.query(context.getContentResolver(), COLUMNS, "person__current_time_millis DESC, rssi DESC");
            while (cursor.moveToNext()) {
                Context currentContext = weakReference.get();
                if (currentContext != null) {
                    // The advertiser column holds Base64 text; Native.getAdvertiser turns the
                    // decoded bytes into an Advertiser using the application context.
                    devices.add(new DeviceEntry(cursor.getMacAddress(), cursor.getAlias(), Native.getAdvertiser(currentContext.getApplicationContext(), Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT)), cursor.getRssi(), cursor.getPersonCurrentTimeMillis(), cursor.isFavorite(), cursor.isBlock(), cursor.isNotifyOnEntry(), cursor.isNotifyOnExit()));
                }
            }
            cursor.close();
        }
        return devices;
    }

    private void logCall(String message) {
    }

    /**
     * Fetches the default preferences once from the application context and registers this
     * fragment; paired with unregisterPreferenceListener in onDestroy.
     */
    private void registerPreferenceListener() {
        logCall("registerOnSharedPreferenceChangeListener");
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        }
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Builds fresh adapters and replaces the RecyclerView adapter. The progress wheel is visible
     * while loading and gone afterwards.
     */
    private void refreshDevicesAsync() {
        new BackgroundTask(getContext()) {

            protected List<DeviceEntry> loadDevices(Context context, Void... params) {
                return readDevices(new WeakReference<>(context));
            }

            // Each refresh builds a new AlphaAnimationAdapter whose lastPosition starts at -1, so
            // every row fades in again on its next bind.
            protected void showDevices(Context context, List<DeviceEntry> list) {
                deviceAdapter = new DeviceAdapter(list);
                animatedAdapter = new AlphaAnimationAdapter(deviceAdapter);
                recyclerView.setAdapter(animatedAdapter);
                progressWheel.setVisibility(View.GONE);
            }

            protected void showProgressWheel(Context context) {
                progressWheel.setVisibility(View.VISIBLE);
            }

            @Override
            protected List doInBackground(Object context, Object[] params) {
                return loadDevices((Context) context, (Void[]) params);
            }

            @Override
            protected void onPostExecute(Object context, Object result) {
                showDevices((Context) context, (List) result);
            }

            @Override
            protected void onPreExecute(Object context) {
                showProgressWheel((Context) context);
            }
        }.execute(new Void[0]);
    }

    /**
     * Sets up a vertical list with dividers and an empty view, which EmptyRecyclerView shows when
     * there are no rows, then starts the first load.
     */
    private void initViews(View view) {
        progressWheel = view.findViewById(R.id.progressWheel);
        view.findViewById(R.id.motion_spinner).setEnabled(false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        refreshDevicesAsync();
    }

    /**
     * isAdded guards the requireActivity calls below, which throw when the fragment is not
     * attached to an activity.
     */
    private void showErrorMessage() {
        if (isAdded()) {
            String errorMessage = MainService.readErrorMessage(requireActivity().getApplicationContext());
            if (!TextUtils.isEmpty(errorMessage)) {
                // Any bar already on screen is dismissed first, so each call replaces the previous
                // bar.
                MessageBar.dismiss();
                MessageBar.make(requireActivity(), errorMessage, MessageStyle.ERROR, R.id.message_container).setOptions(new MessageBarOptions.Builder().setTextColor(Color.WHITE).build()).show();
                // Adds top padding of getStatusBarHeight() pixels to the list, which is 0 when the
                // platform dimen is missing.
                recyclerView.setPadding(0, getStatusBarHeight(), 0, 0);
            }
        }
    }

    private void unregisterPreferenceListener() {
        logCall("unregisterOnSharedPreferenceChangeListener");
        // Only unregisters if registerPreferenceListener ran and set preferences.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        logCall("onCreateView -- inflater:" + layoutInflater + ", container:" + viewGroup + ", savedInstanceState:" + bundle);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_devices, viewGroup, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        logCall("onDestroy");
        // Removes any error bar and stops preference callbacks before the fragment goes away.
        MessageBar.dismiss();
        unregisterPreferenceListener();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Both items open a separate activity; the value from super is returned in every case.
        if (itemId == R.id.action_notifications) {
            startActivity(new Intent(getActivity(), NotificationsActivity.class));
        } else if (itemId == R.id.action_help) {
            startActivity(new Intent(getActivity(), HelpActivity.class));
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        logCall("onPause");
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the entry for this same screen and shows notifications and help; each lookup is
        // null-checked because the menu may lack the item.
        MenuItem devicesItem = menu.findItem(R.id.action_devices);
        if (devicesItem != null) {
            devicesItem.setVisible(false);
        }
        MenuItem notificationsItem = menu.findItem(R.id.action_notifications);
        if (notificationsItem != null) {
            notificationsItem.setVisible(true);
        }
        MenuItem helpItem = menu.findItem(R.id.action_help);
        if (helpItem != null) {
            helpItem.setVisible(true);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // setMenuVisibility can be called before the view exists, so the error bar is only touched
        // once getView is non-null.
        if (getView() != null) {
            if (menuVisible) {
                showErrorMessage();
            } else {
                MessageBar.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        logCall("onResume");
        super.onResume();
        showErrorMessage();
    }

    public int getStatusBarHeight() {
        // Looks up the platform status_bar_height dimen by name; returns 0 pixels when the
        // identifier is not found.
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            return getResources().getDimensionPixelSize(identifier);
        }
        return 0;
    }

    @Override
    public void onRefresh() {
        // Swipe refresh reloads into the current adapters instead of rebuilding them.
        loadDevicesAsync();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        logCall("onSharedPreferenceChanged -- sharedPreferences:" + sharedPreferences + ", key:" + key);
        // Reacts only to the error_message key, and only on the instance registered in
        // registerPreferenceListener.
        if (sharedPreferences == preferences && "error_message".equals(key)) {
            showErrorMessage();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        logCall("onActivityCreated -- savedInstanceState:" + bundle);
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1 with RESULT_OK triggers a reload; cancelled or other results leave
        // the list unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadDevicesAsync();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        logCall("onCreate -- savedInstanceState:" + bundle);
        super.onCreate(bundle);
        // Without this, the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        // Registered in onCreate rather than onResume, so error changes are still handled while
        // paused; unregistered in onDestroy.
        registerPreferenceListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.general, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
}
