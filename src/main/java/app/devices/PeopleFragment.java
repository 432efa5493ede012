/*
 * Shows a list of scanned people read from the person content provider, skipping blocked rows and
 * optionally narrowing to favorites or one alias taken from the fragment arguments. onCreateView
 * builds the views and loadAdapterAsync installs the first list. Later loads come from a throttled
 * ContentObserver, pull-to-refresh or an OK result from the profile screen, and each goes through
 * reloadAdvertisers, which swaps the adapter's list in place. The "error_message" preference
 * drives a message bar and the list's top margin through updateListMargin. An "alias" argument
 * switches the screen to a narrower mode: no refresh gesture, no search, notifications or help
 * items, and no dismissing of the message bar.
 */
package app.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.person.db.PersonContract;
import app.person.db.PersonCursor;
import app.person.db.PersonSelection;
import app.recycler.animation.AlphaAnimationAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import messagebar.MessageBar;
import messagebar.MessageBarOptions;
import messagebar.MessageStyle;
import entry.DeviceEntry;
import task.BackgroundTask;
import me.lam.bluetoothchat.HelpActivity;
import me.lam.bluetoothchat.MainService;
import me.lam.bluetoothchat.Native;
import me.lam.bluetoothchat.NotificationsActivity;
import me.lam.bluetoothchat.ProfileActivity;
import me.lam.bluetoothchat.R;
import me.lam.bluetoothchat.SearchResultActivity;
import me.lam.bluetoothchat.model.Advertiser;
import me.lam.bluetoothchat.widget.EmptyRecyclerView;

/**
 * 顯示搜尋到的廣播資訊
 */
public class PeopleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Projection for every query; PersonCursor's getters in queryAdvertisers read these columns,
     * so a column dropped here breaks building the DeviceEntry rows.
     */
    private static final String[] COLUMNS = new String[]{"_id", "mac_address", "alias", "advertiser", "rssi", "person__current_time_millis", "favorite", "block", "notify_on_entry", "notify_on_exit"};
    /**
     * Both adapters stay null until the first loadAdapterAsync result arrives; reloadAdvertisers
     * checks advertiserAdapter for null and skips the update until then.
     */
    private AlphaAnimationAdapter wrapperAdapter;
    private AdvertiserAdapter advertiserAdapter;
    private ProgressWheel progressWheel;
    private EmptyRecyclerView advertiserList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created once and reused, so the instance registered in onResume is the same one unregistered
     * in onPause.
     */
    private ChangeObserver changeObserver;
    private SharedPreferences preferences;

    /**
     * Called from onResume and paired with unregisterObserver in onPause, so the list only reloads
     * on provider changes while the fragment is resumed.
     */
    private void registerObserver() {

        if (changeObserver == null) {
            changeObserver = new ChangeObserver(new Handler());
        }

        // notifyForDescendants is false, so only notifications on CONTENT_URI itself trigger a
        // reload, not notifications on URIs below it.
        requireActivity().getContentResolver().registerContentObserver(PersonContract.CONTENT_URI, false, changeObserver);
    }

    private void initViews(View v) {
        progressWheel = v.findViewById(R.id.pw_progress);
        refreshLayout = v.findViewById(R.id.sr_refresh);
        refreshLayout.setColorSchemeResources(R.color.green_500);
        refreshLayout.setOnRefreshListener(this);
        // Refresh stays off until a load returns a non-empty list with no alias argument.
        refreshLayout.setEnabled(false);

        advertiserList = v.findViewById(R.id.rv_advertisers);
        advertiserList.setHasFixedSize(true);
        advertiserList.setLayoutManager(new LinearLayoutManager(getContext()));
        advertiserList.addItemDecoration(new DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL));
        // The empty view is shown in place of the list when the adapter reports no items.
        advertiserList.setEmptyView(v.findViewById(R.id.empty_view));

        // Called after advertiserList is set up, because the result is handed to
        // advertiserList.setAdapter.
        loadAdapterAsync();
    }


    private void registerPreferenceListener() {
        log("registerOnSharedPreferenceChangeListener");

        // Built from the application context once, so the same instance is used for unregistering
        // and for the identity check in onSharedPreferenceChanged.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext());
        }

        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * True only when getArguments() is non-null and holds an "alias" key, even if that value is empty.
     */
    private boolean isAliasSet() {
        return (getArguments() != null) && (getArguments().containsKey("alias"));
    }

    /**
     * Builds the WHERE clause step by step: favorite filter if the "favorite" argument is true,
     * alias filter only for a non-empty alias, and always block = false. The and() after each
     * optional filter joins it to the block filter. Rows come back newest first, with stronger
     * RSSI first among equal times. If the Context is gone before the query, an empty list is
     * returned.
     */
    private List<DeviceEntry> queryAdvertisers(final WeakReference<Context> reference) {
        Context context = reference.get();
        List<DeviceEntry> list = new ArrayList<>();
        PersonSelection selection = new PersonSelection();

        if ((getArguments() != null) && (getArguments().getBoolean("favorite"))) {
            selection.whereFavorite(true).and();
        }

        // An "alias" key holding an empty string adds no filter here, but isAliasSet still counts
        // it as set, so the screen behaves as the alias view while listing everyone.
        if ((getArguments() != null) && (getArguments().containsKey("alias")) && (!TextUtils.isEmpty(getArguments().getString("alias")))) {
            selection.whereAlias(getArguments().getString("alias")).and();
        }

        selection.whereBlock(false);

        if (context != null) {
            PersonCursor cursor = selection.query(context.getContentResolver(), COLUMNS, "person__current_time_millis DESC, rssi DESC");

            while (cursor.moveToNext()) {
                // The reference is read again for each row; once the Context is collected, the
                // remaining rows are skipped and a partial list is returned.
                context = reference.get();

                if (context != null) {
                    // The advertiser column holds Base64 text; its decoded bytes go to
                    // Native.getAdvertiser, which builds the Advertiser shown in each row.
                    list.add(new DeviceEntry(cursor.getMacAddress(), cursor.getAlias(), Native.getAdvertiser(context.getApplicationContext(), Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT)), cursor.getRssi(), cursor.getPersonCurrentTimeMillis(), cursor.isFavorite(), cursor.isBlock(), cursor.isNotifyOnEntry(), cursor.isNotifyOnExit()));
                }
            }

            // Closed after the loop so the cursor is released even when rows were skipped.
            cursor.close();
        }

        return list;
    }

    /**
     * While the search field has focus, the tab content container is hidden; losing focus
     * collapses the search view back to its icon and shows the container again.
     */
    private void onSearchFocusChange(final SearchView searchView, View v, boolean hasFocus) {
        log("onFocusChange -- v:" + v + ", hasFocus:" + hasFocus);

        if (!hasFocus) {
            searchView.setIconified(true);
        }

        View view = requireActivity().findViewById(R.id.fl_tab_content);

        if (view != null) {
            view.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Re-runs the same query as loadAdapterAsync but keeps the existing adapters and only swaps
     * their list, so no spinner is shown and scroll position is kept.
     */
    private void reloadAdvertisers() {
        new BackgroundTask(getContext()) {

            // Left empty so periodic reloads do not flash the progress wheel.
            protected void showProgress(final Context context) {
            }

            @Override
            protected void onPreExecute(final Object context) {
                showProgress((Context) context);
            }

            @Override
            protected Object doInBackground(final Object context, final Object[] params) {
                return queryAdvertisers(new WeakReference<>((Context) context));
            }

            protected void updateAdvertisers(final Context context, final List list) {

                // Skipped until loadAdapterAsync has built the adapter; a change that arrives
                // before the first load ends is dropped here, and the first load shows the fresh
                // rows anyway.
                if (advertiserAdapter != null) {
                    advertiserAdapter.setAdvertisers(list);
                    // The wrapper, not the inner adapter, is notified because the wrapper is the
                    // adapter attached to the RecyclerView.
                    wrapperAdapter.notifyDataSetChanged();
                    // Ends any pull-to-refresh spinner started by onRefresh.
                    refreshLayout.setRefreshing(false);

                    if ((list == null) || (list.isEmpty())) {
                        refreshLayout.setEnabled(false);
                    } else {
                        refreshLayout.setEnabled(!isAliasSet());
                    }
                }
            }

            @Override
            protected void onPostExecute(final Object context, final Object result) {
                updateAdvertisers((Context) context, (List) result);
            }
        }.execute(new Void[0]);
    }

    /**
     * First load: shows the progress wheel, queries, then creates the adapter pair and attaches
     * it. Later loads go through reloadAdvertisers instead.
     */
    private void loadAdapterAsync() {
        new BackgroundTask(getContext()) {

            protected void showProgress(final Context context) {
                progressWheel.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPreExecute(final Object context) {
                showProgress((Context) context);
            }

            @Override
            protected Object doInBackground(final Object context, final Object[] params) {
                return queryAdvertisers(new WeakReference<>((Context) context));
            }

            protected void showAdvertisers(final Context context, final List list) {
                advertiserAdapter = new AdvertiserAdapter(list);
                // The alpha-animation adapter wraps AdvertiserAdapter and is the one attached to
                // the list, so item changes must be reported on it.
                wrapperAdapter = new AlphaAnimationAdapter(advertiserAdapter);
                advertiserList.setAdapter(wrapperAdapter);
                progressWheel.setVisibility(View.GONE);

                // Same rule as in reloadAdvertisers: refresh is off for an empty list, and off
                // whenever an alias argument exists.
                if ((list == null) || (list.isEmpty())) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(!isAliasSet());
                }
            }

            @Override
            protected void onPostExecute(final Object context, final Object result) {
                showAdvertisers((Context) context, (List) result);
            }
        }.execute(new Void[0]);
    }

    /**
     * Moves refreshLayout by removing it and adding it back at index 0 with fresh FrameLayout
     * parameters. The top margin is 0 when there is no error or an alias is set, and the status
     * bar height while the error bar is shown. isAdded guards requireActivity, since this also
     * runs from preference callbacks.
     */
    private void updateListMargin() {

        if (isAdded()) {
            // The error text comes from MainService; an empty or null value counts as no error.
            String errorMessage = MainService.readErrorMessage(requireActivity().getApplicationContext());

            if ((TextUtils.isEmpty(errorMessage)) || (isAliasSet())) {
                // The bar goes with the message; with an alias set, this screen leaves any bar alone.
                if (!isAliasSet()) {
                    MessageBar.dismiss();
                }

                ViewGroup g = (ViewGroup) refreshLayout.getParent();
                g.removeView(refreshLayout);
                ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                g.addView(refreshLayout, 0, params);
            } else {
                // Any current bar is dismissed first so a changed message replaces the old one
                // instead of stacking.
                MessageBar.dismiss();
                // The bar is placed in the activity's message_container with white text in the
                // error style.
                MessageBar.make(requireActivity(), errorMessage, MessageStyle.ERROR, R.id.message_container).setOptions(new MessageBarOptions.Builder().setTextColor(Color.WHITE).build()).show();
                // Leave room for the status bar while the message is shown
                ViewGroup g = (ViewGroup) refreshLayout.getParent();
                g.removeView(refreshLayout);
                ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, getStatusBarHeight(), 0, 0);
                g.addView(refreshLayout, 0, params);
            }
        }
    }

    // Logging is disabled
    private void log(String msg) {
    }

    /**
     * Paired with registerPreferenceListener from onCreate; it is called from onDestroy.
     */
    private void unregisterPreferenceListener() {
        log("unregisterOnSharedPreferenceChangeListener");

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private void unregisterObserver() {

        // Guarded because onPause can run without a matching registration having created the
        // observer.
        if (changeObserver != null) {
            requireActivity().getContentResolver().unregisterContentObserver(changeObserver);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        log("onCreateView -- inflater:" + inflater + ", container:" + container + ", savedInstanceState:" + savedInstanceState);
        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_devices_people, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        log("onDestroy");

        // In alias mode the bar belongs to another screen, so it is left showing.
        if (!isAliasSet()) {
            MessageBar.dismiss();
        }

        unregisterPreferenceListener();
        // Scanning is switched back on as this fragment goes away, matching the state set in
        // onCreate.
        MainService.setScanEnabled(requireActivity().getApplicationContext(), true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Both items open plain activities; the call still goes to super, whose result is
        // returned.
        if (id == R.id.action_notifications) {
            Intent intent = new Intent(getActivity(), NotificationsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        log("onPause");
        unregisterObserver();

        // refreshLayout is null if the view was never created.
        if (refreshLayout != null) {
            // Clears any running spinner so it is not left spinning when the screen comes back.
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_search);

        if (item != null) {
            // In alias mode the search, notifications and help items are hidden;
            // onCreateOptionsMenu still inflates them.
            item.setVisible(!isAliasSet());
        }

        item = menu.findItem(R.id.action_notifications);

        if (item != null) {
            item.setVisible(!isAliasSet());
        }

        item = menu.findItem(R.id.action_help);

        if (item != null) {
            item.setVisible(!isAliasSet());
        }
    }

    /**
     * Called when the fragment's menu is shown or hidden. Becoming visible re-applies the error
     * bar and margin. Becoming hidden removes the bar unless an alias is set. Both branches need
     * the view, so nothing happens before onCreateView.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        if (getView() != null) {

            if (visible) {
                updateListMargin();
            } else if (!isAliasSet()) {
                MessageBar.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // The observer is registered before updateListMargin so changes during the resumed period
        // are not missed.
        registerObserver();
        updateListMargin();
    }

    /**
     * Looks up the system "status_bar_height" dimension by name; if the lookup fails (identifier
     * 0), the result is 0 and the list gets no top margin.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onRefresh() {
        // Turning scanning off and back on restarts it, then the list is re-queried from the
        // provider at once, without waiting for new scan data.
        MainService.setScanEnabled(requireActivity().getApplicationContext(), false);
        MainService.setScanEnabled(requireActivity().getApplicationContext(), true);
        reloadAdvertisers();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        log("onSharedPreferenceChanged -- sharedPreferences:" + sharedPreferences + ", key:" + key);

        // Only the instance this fragment registered on is handled, and only the "error_message"
        // key changes the margin and bar.
        if (sharedPreferences == preferences) {

            if ("error_message".equals(key)) {
                updateListMargin();
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        log("onActivityCreated -- savedInstanceState:" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one AdvertiserAdapter.onClick uses when opening a profile; an OK
        // result reloads the list, since that screen may have changed the row's favorite, block or
        // notify flags.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            reloadAdvertisers();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        log("onCreate -- savedInstanceState:" + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
        registerPreferenceListener();
        // Scanning is enabled as soon as the fragment is created, before any view exists.
        MainService.setScanEnabled(requireActivity().getApplicationContext(), true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_people, menu);
        MenuItem item = menu.findItem(R.id.action_search);

        if (item != null) {
            final SearchView searchView = (SearchView) item.getActionView();

            // Without an action view the listeners cannot be attached, so the menu is left without
            // search handling.
            if (searchView == null) {
                return;
            }

            searchView.setQueryHint(searchView.getResources().getString(R.string.abc_search_hint));

            searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                onSearchFocusChange(searchView, v, hasFocus);
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(final String newText) {
                    log("onQueryTextChange -- text:" + newText);
                    // Returning false leaves typing to the default behavior; only submit starts a
                    // search.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    log("onQueryTextSubmit -- text:" + query);
                    // The view is collapsed and unfocused before the new activity starts, which
                    // also triggers onSearchFocusChange to show the tab content again.
                    searchView.setIconified(true);
                    searchView.clearFocus();

                    // An empty query only collapses the view; otherwise the current favorite
                    // filter and the query as alias go to the result screen.
                    if (!TextUtils.isEmpty(query)) {
                        Intent intent = new Intent(getContext(), SearchResultActivity.class);
                        intent.putExtra("favorite", (getArguments() != null) && (getArguments().getBoolean("favorite")));
                        intent.putExtra("alias", query);
                        startActivity(intent);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Binds each DeviceEntry to one row and opens the profile on a tap. Its list reference is
     * replaced by setAdvertisers during reloads, and the caller must notify the wrapping adapter
     * afterwards.
     */
    private final class AdvertiserAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<DeviceEntry> advertisers;

        public AdvertiserAdapter(final List<DeviceEntry> advertisers) {
            this.advertisers = advertisers;
        }

        /**
         * Decodes the resource, draws it with saturation set to 0 into a new ARGB_8888 bitmap of
         * the same size, then recycles the source; the returned drawable holds only the gray copy.
         */
        private Drawable createGrayscaleDrawable(final int resId) {
            Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
            Bitmap grayscale = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(grayscale);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(filter);
            canvas.drawBitmap(source, 0, 0, paint);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), grayscale);
            source.recycle();
            return drawable;
        }

        private void bindAvatar(final ImageView imageView, final int rssi, final Advertiser advertiser) {
            // Drawable names are one-based from the avatar enum ordinal: ordinal 2 gives
            // "person_avatar_3". getIdentifier returns 0 for a missing name, which falls back to
            // person_avatar_1.
            int id = imageView.getResources().getIdentifier("person_avatar_" + (advertiser.getAvatar().ordinal() + 1), "drawable", imageView.getContext().getPackageName());

            if (id == 0) {
                id = R.drawable.person_avatar_1;
            }

            Drawable drawable;

            // Sentinel RSSI values get a grayscale avatar
            if ((rssi == Integer.MIN_VALUE) || (rssi == -Integer.MAX_VALUE)) {
                // A new gray bitmap is decoded and drawn on every bind of such a row, while the
                // color path uses ContextCompat.getDrawable.
                drawable = createGrayscaleDrawable(id);
            } else {
                drawable = ContextCompat.getDrawable(imageView.getContext(), id);
            }

            imageView.setImageDrawable(drawable);
        }

        private void bindGender(final TextView textView, final Advertiser advertiser) {
            StringBuilder builder = new StringBuilder();

            if (advertiser.getGender() == Advertiser.Gender.FEMALE) {
                builder.append("\u2640");
                textView.setBackgroundResource(R.drawable.ic_female_badge);
            } else if (advertiser.getGender() == Advertiser.Gender.MALE) {
                builder.append("\u2642");
                textView.setBackgroundResource(R.drawable.ic_male_badge);
            }

            // The age is appended after the symbol, e.g. a female aged 25 shows the female symbol
            // followed by "25"; any other gender shows the age alone.
            textView.setText(builder.append(advertiser.getAge()).toString());
        }

        private void bindMaritalStatus(final TextView textView, final Advertiser advertiser) {
            Advertiser.MaritalStatus status = advertiser.getMaritalStatus();
            // Reset to visible first because rows are recycled, and a row last bound to SECRECY
            // would otherwise stay hidden.
            textView.setVisibility(View.VISIBLE);

            switch (status) {
                case SECRECY:
                    textView.setVisibility(View.GONE);
                    break;
                case SINGLE:
                    textView.setText(R.string.marital_single);
                    break;
                case FALL_IN_LOVE:
                    textView.setText(R.string.marital_fall_in_love);
                    break;
                case MARRIED:
                    textView.setText(R.string.marital_married);
                    break;
                case GAY:
                    textView.setText(R.string.marital_gay);
                    break;
            }
        }

        private void bindOccupation(final TextView textView, final Advertiser advertiser) {
            Advertiser.Occupation occupation = advertiser.getOccupation();
            // Same reset as for marital status: OTHERS hides the view, and every other value must
            // show it again on a recycled row.
            textView.setVisibility(View.VISIBLE);

            switch (occupation) {
                case IT:
                    textView.setText(R.string.occupation_it);
                    textView.setBackgroundResource(R.drawable.ic_orange_badge);
                    break;
                case MANUFACTURING:
                    textView.setText(R.string.occupation_manufacturing);
                    textView.setBackgroundResource(R.drawable.ic_orange_badge);
                    break;
                case MEDICAL:
                    textView.setText(R.string.occupation_medical);
                    textView.setBackgroundResource(R.drawable.ic_orange_badge);
                    break;
                case FINANCIAL:
                    textView.setText(R.string.occupation_financial);
                    textView.setBackgroundResource(R.drawable.ic_green_badge);
                    break;
                case BUSINESS:
                    textView.setText(R.string.occupation_business);
                    textView.setBackgroundResource(R.drawable.ic_green_badge);
                    break;
                case CULTURE:
                    textView.setText(R.string.occupation_culture);
                    textView.setBackgroundResource(R.drawable.ic_cyan_badge);
                    break;
                case ART:
                    textView.setText(R.string.occupation_art);
                    textView.setBackgroundResource(R.drawable.ic_cyan_badge);
                    break;
                case LAW:
                    textView.setText(R.string.occupation_law);
                    textView.setBackgroundResource(R.drawable.ic_blue_badge);
                    break;
                case EDUCATION:
                    textView.setText(R.string.occupation_education);
                    textView.setBackgroundResource(R.drawable.ic_blue_badge);
                    break;
                case ADMINISTRATION:
                    textView.setText(R.string.occupation_administration);
                    textView.setBackgroundResource(R.drawable.ic_blue_badge);
                    break;
                case MODEL:
                    textView.setText(R.string.occupation_model);
                    textView.setBackgroundResource(R.drawable.ic_purple_badge);
                    break;
                case STEWARDESS:
                    textView.setText(R.string.occupation_stewardess);
                    textView.setBackgroundResource(R.drawable.ic_purple_badge);
                    break;
                case STUDENT:
                    textView.setText(R.string.occupation_student);
                    textView.setBackgroundResource(R.drawable.ic_gray_badge);
                    break;
                case OTHERS:
                    textView.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Maps RSSI in dBm to five image levels with strict bounds, e.g. -65 fails > -60 and
         * passes > -70, so it gets level 3; exactly -60 also gets 3, and -90 or lower gets 0.
         */
        private void bindSignalLevel(final ImageView imageView, final int rssi) {

            if (rssi > -60) {
                imageView.setImageLevel(4);
            } else if (rssi > -70) {
                imageView.setImageLevel(3);
            } else if (rssi > -80) {
                imageView.setImageLevel(2);
            } else if (rssi > -90) {
                imageView.setImageLevel(1);
            } else {
                imageView.setImageLevel(0);
            }
        }

        public void bindViewHolder(final AdvertiserViewHolder holder, final int index) {
            String alias;

            // With no alias the stored MAC address is Base64-decoded and upper-cased for display.
            // If that text, or a real alias, passes isAnonymousMacAddress, the anonymous name is
            // shown instead.
            if (TextUtils.isEmpty(advertisers.get(index).getAlias())) {
                alias = new String(Base64.decode(advertisers.get(index).getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase();
            } else {
                alias = advertisers.get(index).getAlias();
            }

            if (Advertiser.isAnonymousMacAddress(alias)) {
                alias = getString(R.string.anonymous_name);
            }

            holder.aliasText.setText(alias);
            holder.relativeTime.setText(DateUtils.getRelativeTimeSpanString(advertisers.get(index).getCurrentTimeMillis()));
            holder.descriptionText.setText(advertisers.get(index).getAdvertiser().getPersonalDescription());
            // The star shows only for a favorite that is not blocked.
            holder.favoriteIcon.setVisibility((!advertisers.get(index).isFavorite()) || (advertisers.get(index).isBlock()) ? View.GONE : View.VISIBLE);
            // The bell is hidden for favorites; otherwise it shows when either notify flag is set,
            // e.g. not favorite with only notify-on-exit gives VISIBLE.
            holder.notifyIcon.setVisibility((advertisers.get(index).isFavorite()) ? View.GONE : ((advertisers.get(index).isNotifyOnEntry()) || (advertisers.get(index).isNotifyOnExit()) ? View.VISIBLE : View.GONE));
            bindAvatar(holder.avatar, advertisers.get(index).getRssi(), advertisers.get(index).getAdvertiser());
            bindSignalLevel(holder.signalIcon, advertisers.get(index).getRssi());
            bindGender(holder.genderText, advertisers.get(index).getAdvertiser());
            bindMaritalStatus(holder.maritalText, advertisers.get(index).getAdvertiser());
            bindOccupation(holder.occupationText, advertisers.get(index).getAdvertiser());
        }

        @Override
        public AdvertiserViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Inflated without a parent, and the adapter itself is the click listener, so onClick
            // must find the row's position from the view.
            View v = View.inflate(parent.getContext(), R.layout.rv_advertiser, null);
            v.setOnClickListener(this);
            return new AdvertiserViewHolder(v);
        }

        public void setAdvertisers(final List<DeviceEntry> advertisers) {
            this.advertisers = advertisers;
        }

        @Override
        public int getItemCount() {
            return advertisers.size();
        }

        @Override
        public void onClick(View v) {
            // getChildAdapterPosition gives a negative value for a view with no adapter position,
            // and the list may have been swapped since binding, hence the range check.
            final int index = advertiserList.getChildAdapterPosition(v);

            if ((index >= 0) && (index < advertisers.size())) {
                Intent intent = new Intent(PeopleFragment.this.getContext(), ProfileActivity.class);
                // The whole DeviceEntry goes as an extra keyed by its class name; onActivityResult
                // reloads on an OK result for request code 1.
                intent.putExtra(DeviceEntry.class.getName(), advertisers.get(index));
                startActivityForResult(intent, 1);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindViewHolder((AdvertiserViewHolder) holder, position);
        }

        /**
         * Looks up each child view once so binding does not call findViewById per row.
         */
        public static class AdvertiserViewHolder extends RecyclerView.ViewHolder {
            public final CircularImageView avatar;
            public final ImageView signalIcon;
            public final ImageView favoriteIcon;
            public final ImageView notifyIcon;
            public final TextView relativeTime;
            public final TextView aliasText;
            public final TextView descriptionText;
            public final TextView genderText;
            public final TextView maritalText;
            public final TextView occupationText;

            public AdvertiserViewHolder(final View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.civ_avatar);
                signalIcon = itemView.findViewById(R.id.iv_signal);
                favoriteIcon = itemView.findViewById(R.id.iv_favorite);
                notifyIcon = itemView.findViewById(R.id.iv_notify);
                relativeTime = itemView.findViewById(R.id.tv_time);
                aliasText = itemView.findViewById(R.id.tv_alias);
                descriptionText = itemView.findViewById(R.id.tv_description);
                genderText = itemView.findViewById(R.id.tv_gender);
                maritalText = itemView.findViewById(R.id.tv_marital);
                occupationText = itemView.findViewById(R.id.tv_occupation);
            }
        }
    }

    /**
     * Reloads the list when the person provider reports a change, at most once per second.
     * lastChangeTime starts at 0, so the first change always reloads. A change 400 ms after the
     * last reload is dropped, not deferred, so a final change inside the window shows only at the
     * next trigger.
     */
    private final class ChangeObserver extends ContentObserver {
        private long lastChangeTime;

        public ChangeObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            long currentTimeMillis = System.currentTimeMillis();
            // Reload at most once per second
            if (currentTimeMillis - lastChangeTime > 1000) {
                lastChangeTime = currentTimeMillis;
                reloadAdvertisers();
            }
        }
    }
}
