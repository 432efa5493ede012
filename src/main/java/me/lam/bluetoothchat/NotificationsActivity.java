/*
 * Shows stored notification events, newest first, in a list with an empty-state view, and opens a
 * device's profile when a row is tapped. Each row read from the notification provider is rebuilt
 * into a DeviceEntry whose advertiser is recovered through Native.getAdvertiser, then wrapped in a
 * NotificationEntry. A content observer reloads the list when the provider's notification URI
 * changes; each load unregisters it before querying and registers it again once results are
 * applied. Both load paths finish by cancelling the watchdog's status-bar notification, and each
 * query marks rows left by the watchdog as read by this screen.
 */
package me.lam.bluetoothchat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.notification.db.NotificationContract;
import app.notification.db.NotificationCursor;
import app.notification.db.NotificationSelection;
import app.notification.db.NotificationValuesBuilder;
import app.recycler.animation.AlphaAnimationAdapter;
import data.NotificationEntry;
import entry.DeviceEntry;
import me.lam.bluetoothchat.model.Advertiser;
import me.lam.bluetoothchat.widget.EmptyRecyclerView;
import task.BackgroundTask;

public class NotificationsActivity extends AppCompatActivity {
    /**
     * Requests the device columns as well as the notification's own columns, because each row
     * rebuilds a full DeviceEntry plus its event, time and reader.
     */
    private static final String[] PROJECTION = {"_id", "mac_address", "alias", "advertiser", "rssi", "person__current_time_millis", "favorite", "block", "notify_on_entry", "notify_on_exit", "event", "notification__current_time_millis", "reader"};
    private ContentChangeObserver observer;
    private NotificationsAdapter adapter;
    private ProgressWheel progressWheel;
    private EmptyRecyclerView recyclerView;
    private AlphaAnimationAdapter wrapperAdapter;

    /**
     * Returns an empty list when the context is already gone. The weak reference is re-read for
     * every row, so if the activity is collected mid-query the remaining rows are skipped and the
     * reader update does not run.
     */
    private List<NotificationEntry> queryNotifications(WeakReference<Context> reference) {
        Context context = reference.get();
        List<NotificationEntry> notifications = new ArrayList<>();
        NotificationSelection selection = new NotificationSelection();
        if (context != null) {
            NotificationCursor cursor = selection.query(context.getContentResolver(), PROJECTION, "notification__current_time_millis DESC");

            while (cursor.moveToNext()) {
                context = reference.get();
                if (context != null) {
                    // The advertiser column holds Base64 text; it is decoded to bytes here, and
                    // Native.getAdvertiser turns those bytes back into the same Base64 form as its
                    // cache key.
                    DeviceEntry device = new DeviceEntry(cursor.getMacAddress(), cursor.getAlias(), Native.getAdvertiser(context.getApplicationContext(), Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT)), cursor.getRssi(), cursor.getPersonCurrentTimeMillis(), cursor.isFavorite(), cursor.isBlock(), cursor.isNotifyOnEntry(), cursor.isNotifyOnExit());
                    notifications.add(new NotificationEntry(device, cursor.getEvent(), cursor.getCurrentTimeMillis(), cursor.getReader()));
                }
            }

            cursor.close();
            context = reference.get();
            if (context != null) {
                selection = new NotificationSelection();
                // Rows whose reader is "WatchDog" are rewritten to "NotificationsActivity"; the
                // returned list was read before this update, so it still carries their old reader
                // value.
                new NotificationValuesBuilder().setReader("NotificationsActivity").update(context.getContentResolver(), selection.whereReader("WatchDog"));
            }
        }

        return notifications;
    }

    private void registerObserver() {
        // The null check keeps repeated calls from registering a second observer;
        // unregisterObserver clears the field so the next call creates a fresh one. Passing false
        // observes only this exact URI, not its descendants.
        if(observer == null) {
            observer = new ContentChangeObserver(new Handler());
            getContentResolver().registerContentObserver(NotificationContract.CONTENT_URI, false, observer);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered before the first load; that load's onPreExecute unregisters it again until
        // results are shown.
        registerObserver();
        initViews();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one onClick uses when opening a profile; only an OK result
        // triggers a reload, which reuses the existing adapter.
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK)
                loadNotifications();
        }
    }

    @Override protected void onDestroy() {
        // Unregistered first so the provider no longer calls back into this activity once it is
        // destroyed.
        unregisterObserver();
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    private void unregisterObserver() {
        if(observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private static void logMessage(String message) {

    }

    @Override protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        progressWheel = findViewById(R.id.progress);

        recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setEmptyView(findViewById(R.id.empty));

        showNotifications();
    }

    /**
     * First load: shows the progress wheel and builds new adapters; later reloads go through
     * loadNotifications instead.
     */
    private void showNotifications() {
        new BackgroundTask(this) {
            @Override protected void onPreExecute(Object activity) {
                progressWheel.setVisibility(View.VISIBLE);
                // If the provider notifies while the query runs, including for the reader update
                // it makes, the observer is not listening and no second reload starts.
                unregisterObserver();
            }

            @Override protected Object doInBackground(Object activity, Object[] params) {
                return queryNotifications(new WeakReference<>(NotificationsActivity.this));
            }

            @Override protected void onPostExecute(Object activity, Object notifications) {
                // The AlphaAnimationAdapter wraps this adapter; loadNotifications later signals
                // changes through the wrapper.
                adapter = new NotificationsAdapter((List) notifications);
                wrapperAdapter = new AlphaAnimationAdapter(adapter);
                recyclerView.setAdapter(wrapperAdapter);

                progressWheel.setVisibility(View.GONE);
                registerObserver();

                NotificationManager notificationManager =(NotificationManager)((Activity) activity).getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null)
                    notificationManager.cancel(MainService.NotificationWatchdog.NOTIFICATION_ID);
            }
        }.execute(new Void[0]);
    }

    private void loadNotifications() {
        new BackgroundTask(this) {
            @Override protected void onPreExecute(Object activity) {
                unregisterObserver();
            }

            @Override protected Object doInBackground(Object activity, Object[] params) {
                return queryNotifications(new WeakReference<>(NotificationsActivity.this));
            }

            @Override protected void onPostExecute(Object activity, Object notifications) {
                // If the first load has not yet created the adapter, these results are dropped,
                // though the observer is still re-registered below.
                if(adapter != null) {
                    adapter.setItems((List) notifications);
                    wrapperAdapter.notifyDataSetChanged();
                }

                registerObserver();

                NotificationManager notificationManager = (NotificationManager)((Activity) activity).getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null)
                    notificationManager.cancel(MainService.NotificationWatchdog.NOTIFICATION_ID);
            }
        }.execute(new Void[0]);
    }

    private final class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler h) {
            super(h);
        }

        @Override public void onChange(boolean selfChange) {
            logMessage("onChange -- selfChange:" + selfChange);
            loadNotifications();
        }
    }

    private final class NotificationsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<NotificationEntry> items;

        public NotificationsAdapter(List<NotificationEntry> items) {
            this.items = items;
        }

        private void bindAvatar(ImageView view, Advertiser advertiser) {
            // Avatar ordinals start at 0 while drawable names start at 1: ordinal 2 becomes
            // person_avatar_3.
            String resourceName = "person_avatar_" + (advertiser.getAvatar().ordinal() + 1);
            int drawableRes = view.getResources().getIdentifier(resourceName, "drawable", view.getContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so an avatar without a
            // matching drawable falls back to person_avatar_5.
            if(drawableRes == 0)
                drawableRes = R.drawable.person_avatar_5;
            view.setImageDrawable(ContextCompat.getDrawable(view.getContext(), drawableRes));
        }

        private void bindStatus(TextView view, int event) {
            // Any event other than 0 or 1 leaves the text the view already had.
            switch (event) {
                case 0:
                    view.setText(R.string.description_event_entry);
                    break;

                case 1:
                    view.setText(R.string.description_event_exit);
                    break;
            }
        }

        public void bindNotification(ViewHolder viewHolder, int position) {
            String alias;
            // Without an alias, the stored MAC address field is Base64 text; it is decoded and
            // upper-cased for display.
            if(TextUtils.isEmpty(items.get(position).getDevice().getAlias())) {
                alias = new String(Base64.decode(items.get(position).getDevice().getMacAddress().getBytes(), Base64.DEFAULT));
                alias = alias.toUpperCase();
            } else
                alias = items.get(position).getDevice().getAlias();
            // The anonymity check runs on whichever name was chosen, so a name it flags is shown
            // as the default unnamed label.
            if(Advertiser.isAnonymousMacAddress(alias))
                alias = getString(R.string.default_unnamed);

            viewHolder.nameView.setText(alias);
            viewHolder.timeView.setText(DateUtils.getRelativeTimeSpanString(items.get(position).getTime()));
            bindStatus(viewHolder.statusView, items.get(position).getEvent());
            bindAvatar(viewHolder.avatarView, items.get(position).getDevice().getAdvertiser());
        }

        @Override public void onClick(View view) {
            // The position comes from the tapped view itself, since this one adapter is the click
            // listener for every row.
            int adapterPosition = recyclerView.getChildAdapterPosition(view);

            Intent i = new Intent(NotificationsActivity.this, ProfileActivity.class);
            i.putExtra(DeviceEntry.class.getName(), items.get(adapterPosition).getDevice());

            // The profile screen receives the row's DeviceEntry under the class-name key; request
            // code 1 brings its result back to onActivityResult.
            startActivityForResult(i, 1);
        }

        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = View.inflate(parent.getContext(), R.layout.item_person, null);
            itemView.setOnClickListener(this);

            return new ViewHolder(itemView);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            bindNotification((ViewHolder)h, pos);
        }

        public void setItems(List<NotificationEntry> items) {
            this.items = items;
        }

        @Override public int getItemCount() {
            return items.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final CircularImageView avatarView;
            public final TextView nameView;
            public final TextView statusView;
            public final TextView timeView;

            public ViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.avatar);
                timeView = itemView.findViewById(R.id.time);
                nameView = itemView.findViewById(R.id.name);
                statusView = itemView.findViewById(R.id.status);
            }
        }
    }
}
