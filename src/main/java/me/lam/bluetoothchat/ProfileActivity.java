/*
 * Shows the profile of one device from a DeviceEntry passed in the launching intent. It has two
 * modes: a read-only view of another person, or, when "key_is_myself" is set, an editor for the
 * user's own advertised data. onCreate binds the views and then calls showProfile, the single
 * render path, which also stores the entry in the profile field and back into the intent extra,
 * where the menu, clicks and reloads read it. For other people, a ContentObserver on the person
 * table re-queries the row by MAC address in the background and re-renders, and menu actions
 * update or delete that row. For the user's own profile, each edit re-reads the stored Advertiser,
 * changes one field, and encodes it. The result is saved and re-rendered only if it fits in 24
 * bytes, and a preference listener re-renders when the "advertiser" key changes. Scrolling slides
 * the toolbar up and down and fades its background.
 */
package me.lam.bluetoothchat;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.pkmmte.view.CircularImageView;

import java.lang.ref.WeakReference;

import app.chat.db.ChatSelection;
import entry.DeviceEntry;
import me.lam.bluetoothchat.model.Advertiser;
import app.person.db.PersonContract;
import app.person.db.PersonCursor;
import app.person.db.PersonSelection;
import app.person.db.PersonValuesBuilder;
import task.BackgroundTask;

/**
 * Registering this object with the scroll view, the preferences or a clicked view routes those
 * events into onScrollChanged, onSharedPreferenceChanged and onClick, because the activity
 * implements all three interfaces.
 */
public class ProfileActivity extends AppCompatActivity implements
        ObservableScrollViewCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Projection for the person query; queryProfile reads each of these columns through the
     * PersonCursor getters, so the names must match the person table.
     */
    private static final String[] columns = new String[]{
            "_id",
            "mac_address",
            "alias",
            "advertiser",
            "rssi",
            "person__current_time_millis",
            "favorite",
            "block",
            "notify_on_entry",
            "notify_on_exit",
    };

    private Toolbar toolbar;
    private ObservableScrollView scrollView;
    /**
     * Height in pixels the toolbar may slide off screen, the lower clamp for its translationY in
     * onScrollChanged; filled once in initViews.
     */
    private int actionBarSize;
    /**
     * Scroll offset from the previous onScrollChanged call, used to turn absolute scroll positions
     * into a per-event delta.
     */
    private int lastScrollY;

    private CircularImageView avatarView;
    private ImageView signalView;
    private ImageView favoriteIcon;
    private ImageView blockIcon;
    private ImageView notifyIcon;
    private TextView aliasView;
    private TextView timeView;
    private TextView genderView;
    private TextView ageView;
    private TextView occupationView;
    private TextView maritalStatusView;
    private TextView descriptionView;
    private Button chatButton;

    /**
     * Chosen once in onCreate from the intent; it decides the toolbar title, which views are
     * clickable, whether a menu exists and which listener is registered in onResume and onPause.
     */
    private boolean isMyself;
    private SharedPreferences preferences;
    /**
     * Entry currently on screen, replaced by every showProfile call; onClick, the options menu and
     * onPrepareOptionsMenu all read its MAC address and flags.
     */
    private DeviceEntry profile;
    /**
     * Created lazily on the first onResume for another person's profile and reused afterwards, so
     * it keeps the entry it was built with.
     */
    private ProfileObserver observer;

    /**
     * Reloads the profile whenever the person table reports a change; only the held entry's MAC
     * address is used, to find the row again.
     */
    private final class ProfileObserver extends ContentObserver {
        private final DeviceEntry profile;

        public ProfileObserver(Handler handler, DeviceEntry profile) {
            super(handler);
            this.profile = profile;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change to the table triggers a full re-query, whatever row changed, since the
            // observer is registered on the whole content URI.
            reloadProfileInBackground(profile);
        }
    }

    /**
     * Fades the toolbar background from the transparent_black color to the same color with alpha
     * 0, interpolating ARGB so the alpha channel moves smoothly.
     */
    private void animateToolbarColor() {
        @ColorInt Integer oldColor = getResources().getColor(R.color.transparent_black);
        @ColorInt Integer newColor = ScrollUtils.getColorWithAlpha(0f, getResources().getColor(R.color.transparent_black));
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
        // Runs over the platform's medium animation time; each frame goes to updateToolbarColor,
        // which applies the interpolated color.
        colorAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        colorAnimation.addUpdateListener(animation -> updateToolbarColor(animation));
        colorAnimation.start();
    }

    /**
     * Runs the query for the row with the entry's MAC address and builds a fresh DeviceEntry from
     * its first row; it returns null when the context has been collected or no row matches.
     */
    private DeviceEntry queryProfile(WeakReference<Context> weakRef, DeviceEntry profile) {
        Context context = weakRef.get();
        DeviceEntry result = null;
        final PersonSelection selection = new PersonSelection().whereMacAddress(profile.getMacAddress());
        // The context comes through a WeakReference, so a destroyed activity skips the query
        // instead of using a stale resolver.
        if (context != null) {
            final PersonCursor personCursor = selection.query(context.getContentResolver(), columns, null);
            if (personCursor.moveToNext()) {
                // The advertiser column holds Base64 text; it is decoded to raw bytes before
                // Native.getAdvertiser turns them into an Advertiser object.
                result = new DeviceEntry(
                        personCursor.getMacAddress(),
                        personCursor.getAlias(),
                        Native.getAdvertiser(context.getApplicationContext(), Base64.decode(personCursor.getAdvertiser(), Base64.DEFAULT)),
                        personCursor.getRssi(),
                        personCursor.getPersonCurrentTimeMillis(),
                        personCursor.isFavorite(),
                        personCursor.isBlock(),
                        personCursor.isNotifyOnEntry(),
                        personCursor.isNotifyOnExit()
                );
            }
            // The cursor is closed whether or not a row was found; only the first row is ever
            // read.
            personCursor.close();
        }
        return result;
    }

    /**
     * Hands the entry to a BackgroundTask whose doInBackground override runs queryProfile and
     * whose onPostExecute override renders the result.
     */
    private void loadProfileInBackground(DeviceEntry entry) {
        new BackgroundTask<Context, DeviceEntry, DeviceEntry>(this) {
            @Override
            protected void onPostExecute(Context ref, DeviceEntry deviceEntry) {
                showResult(ref, deviceEntry);
            }

            @Override
            protected DeviceEntry doInBackground(Context ref, DeviceEntry[] params) {
                return queryInBackground(ref, params);
            }

            // Only the first entry of the varargs array is queried; execute is always given
            // exactly one entry here.
            protected DeviceEntry queryInBackground(Context ref, DeviceEntry... entry) {
                return queryProfile(new WeakReference<>(ref), entry[0]);
            }

            protected void showResult(Context context, DeviceEntry result) {
                // A null result means the context was gone or the row no longer exists, and the
                // screen keeps its current contents.
                if (result != null) {
                    showProfile(result);
                }
            }
        }.execute(entry);
    }

    /**
     * Used by the content observer and by onActivityResult; it repeats the same background load.
     */
    private void reloadProfileInBackground(DeviceEntry profile) {
        loadProfileInBackground(profile);
    }

    /**
     * Resolves the actionBarSize theme attribute to pixels through obtainStyledAttributes,
     * returning -1 when the attribute gives no dimension.
     */
    private int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{androidx.appcompat.R.attr.actionBarSize};
        int indexOfAttrActionBarSize = 0;
        TypedArray typedArray = obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = typedArray.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        // The TypedArray must be recycled after reading so the styled-attribute buffer is
        // released.
        typedArray.recycle();
        return actionBarSize;

    }

    /**
     * The animator was built with Integer start and end values, so the animated value is always an
     * Integer color.
     */
    private void updateToolbarColor(ValueAnimator animation) {
        @ColorInt Integer color = (Integer) animation.getAnimatedValue();
        toolbar.setBackgroundColor(color);
    }

    /**
     * Single-choice callback for the gender dialog; it starts from the stored Advertiser rather
     * than the displayed one, so only the chosen field changes.
     */
    private boolean onGenderSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
        // The dialog's item position maps straight to the enum ordinal, so the gender_items array
        // must list the values in Gender's declaration order.
        advertiser.setGender(Advertiser.Gender.values()[which]);
        saveAdvertiser(advertiser);
        // Returning true lets MaterialDialog accept the selected radio item.
        return true;
    }

    private boolean onAgeSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
        // Items are the strings "0" to "126", so the position is the age itself; for example,
        // choosing position 30 stores age 30, which fits in a byte.
        advertiser.setAge((byte) (which & 0xFF));
        saveAdvertiser(advertiser);
        return true;
    }

    private boolean onOccupationSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
        // As with gender, the occupation_items order must match the Occupation enum order for the
        // position to pick the right value.
        advertiser.setOccupation(Advertiser.Occupation.values()[which]);
        saveAdvertiser(advertiser);
        return true;
    }

    private boolean onMaritalStatusSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
        // The marriage_items array is indexed the same way against MaritalStatus.values().
        advertiser.setMaritalStatus(Advertiser.MaritalStatus.values()[which]);
        saveAdvertiser(advertiser);
        return true;
    }

    /**
     * Called when the description dialog's input is confirmed; the typed text replaces the stored
     * description before the usual encode and size check.
     */
    private void onDescriptionEntered(MaterialDialog dialog, CharSequence input) {
        Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
        advertiser.setPersonalDescription(input.toString());
        saveAdvertiser(advertiser);
    }

    // Debug logging is disabled.
    private void logDebug(String message) {
    }

    /**
     * Encodes the advertiser and saves it only if the encoded payload is at most 24 bytes; the
     * success path marks the result as OK for the caller and redraws the screen as the user's own
     * entry.
     */
    private void saveAdvertiser(Advertiser advertiser) {
        byte[] data = Native.encodeAdvertiser(getApplicationContext(), advertiser, true);
        // For example, an encoded length of 25 logs a warning and discards the change, so the
        // stored advertiser, the screen and the activity result stay as they were.
        if (data.length > 24) {
            Log.w(ProfileActivity.class.getSimpleName(), "Data overflow!");
        } else {
            MainService.saveAdvertiser(getApplicationContext(), data);
            setResult(Activity.RESULT_OK);
            // Builds an entry for the user's own device: the MAC is Base64-encoded to match the
            // stored form that showProfile decodes, the alias is left empty, and RSSI is
            // Integer.MAX_VALUE, which setSignalLevel shows as the strongest level 4.
            showProfile(new DeviceEntry(
                    Base64.encodeToString(advertiser.getMacAddress().getBytes(), Base64.DEFAULT),
                    null,
                    advertiser,
                    Integer.MAX_VALUE,
                    System.currentTimeMillis(),
                    false,
                    false,
                    false,
                    false
            ));
        }
    }

    private void registerPreferenceListener() {
        logDebug("registerOnSharedPreferenceChangeListener");
        // The preference instance is kept so onSharedPreferenceChanged can check that events come
        // from this same object.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // Registered in onResume and removed in onPause, so changes are only heard while the
        // screen is in the foreground.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void registerContentObserver(DeviceEntry profile) {
        // Built with the entry from the first resume only; later resumes re-register the same
        // observer.
        if (observer == null) {
            observer = new ProfileObserver(new Handler(), profile);
        }
        // With notifyForDescendants false, only notifications for the table URI itself reach the
        // observer.
        getContentResolver().registerContentObserver(PersonContract.CONTENT_URI, false, observer);
    }

    private void setAgeText(TextView ageView, Advertiser advertiser) {
        ageView.setText(getString(R.string.person_age, advertiser.getAge()));
    }

    private void setAvatarImage(ImageView avatarView, Advertiser advertiser) {
        // Looks up a drawable named from the one-based avatar ordinal; for example, ordinal 2
        // looks for "person_avatar_3" in this package.
        int resId = avatarView.getResources().getIdentifier("person_avatar_" + (advertiser.getAvatar().ordinal() + 1),
                "drawable", avatarView.getContext().getPackageName());
        // getIdentifier returns 0 when no such drawable exists, and the first avatar image is used
        // instead.
        if (resId == 0) {
            resId = R.drawable.person_avatar_1_normal;
        }
        Drawable drawable = ContextCompat.getDrawable(avatarView.getContext(), resId);
        avatarView.setImageDrawable(drawable);
    }

    private void setGenderText(TextView genderView, Advertiser advertiser) {
        // Only FEMALE and MALE set text; any other gender leaves whatever the view already shows.
        if (advertiser.getGender() == Advertiser.Gender.FEMALE) {
            genderView.setText(R.string.person_gender_female);
        } else if (advertiser.getGender() == Advertiser.Gender.MALE) {
            genderView.setText(R.string.person_gender_male);
        }
    }

    private void setMaritalStatusText(TextView maritalStatusView, Advertiser advertiser) {
        Advertiser.MaritalStatus maritalStatus = advertiser.getMaritalStatus();
        // Each listed status maps to its string; a value not listed leaves the text unchanged.
        switch (maritalStatus) {
            case SECRECY:
                maritalStatusView.setText(R.string.person_marital_status_secrecy);
                break;
            case SINGLE:
                maritalStatusView.setText(R.string.person_marital_status_single);
                break;
            case FALL_IN_LOVE:
                maritalStatusView.setText(R.string.person_marital_status_fall_in_love);
                break;
            case MARRIED:
                maritalStatusView.setText(R.string.person_marital_status_married);
                break;
            case GAY:
                maritalStatusView.setText(R.string.person_marital_status_gay);
                break;
        }
    }

    private void setOccupationText(TextView occupationView, Advertiser advertiser) {
        Advertiser.Occupation occupation = advertiser.getOccupation();
        switch (occupation) {
            case IT:
                occupationView.setText(R.string.person_occupation_it);
                break;
            case MANUFACTURING:
                occupationView.setText(R.string.person_occupation_manufacturing);
                break;
            case MEDICAL:
                occupationView.setText(R.string.person_occupation_medical);
                break;
            case FINANCIAL:
                occupationView.setText(R.string.person_occupation_financial);
                break;
            case BUSINESS:
                occupationView.setText(R.string.person_occupation_business);
                break;
            case CULTURE:
                occupationView.setText(R.string.person_occupation_culture);
                break;
            case ART:
                occupationView.setText(R.string.person_occupation_art);
                break;
            case LAW:
                occupationView.setText(R.string.person_occupation_law);
                break;
            case EDUCATION:
                occupationView.setText(R.string.person_occupation_education);
                break;
            case ADMINISTRATION:
                occupationView.setText(R.string.person_occupation_administration);
                break;
            case MODEL:
                occupationView.setText(R.string.person_occupation_model);
                break;
            case STEWARDESS:
                occupationView.setText(R.string.person_occupation_stewardess);
                break;
            case STUDENT:
                occupationView.setText(R.string.person_occupation_student);
                break;
            case OTHERS:
                occupationView.setText(R.string.person_occupation_others);
                break;
        }
    }

    private void showProfile(DeviceEntry entry) {
        // Writing the entry back into the intent keeps later reads of that extra, in
        // onActivityResult and onResume, in step with what is displayed.
        getIntent().putExtra(DeviceEntry.class.getName(), entry);
        // Callers must pass a non-null entry; a null one stops the activity with a
        // RuntimeException.
        if (entry == null) {
            throw new RuntimeException();
        }
        profile = entry;
        String alias;
        // With no alias, the stored Base64 MAC address is decoded and upper-cased to serve as the
        // displayed name.
        if (TextUtils.isEmpty(entry.getAlias())) {
            alias = new String(Base64.decode(entry.getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase();
        } else {
            alias = entry.getAlias();
        }
        // Addresses that Advertiser reports as anonymous are shown as the anonymous-person string
        // instead of the raw value.
        if (Advertiser.isAnonymousMacAddress(alias)) {
            alias = getString(R.string.person_anonymous);
        }
        aliasView.setText(alias);
        timeView.setText(DateUtils.getRelativeTimeSpanString(entry.getCurrentTimeMillis()));
        descriptionView.setText(entry.getAdvertiser().getPersonalDescription());
        setAvatarImage(avatarView, entry.getAdvertiser());
        setSignalLevel(signalView, entry.getRssi());
        setGenderText(genderView, entry.getAdvertiser());
        setAgeText(ageView, entry.getAdvertiser());
        setMaritalStatusText(maritalStatusView, entry.getAdvertiser());
        setOccupationText(occupationView, entry.getAdvertiser());
        // For the user's own profile, the social controls are hidden and the avatar and each
        // field's parent row become tap targets that open the edit dialogs in onClick.
        if (isMyself) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.action_profile_settings);
            }
            chatButton.setVisibility(View.GONE);
            favoriteIcon.setVisibility(View.GONE);
            blockIcon.setVisibility(View.GONE);
            notifyIcon.setVisibility(View.GONE);
            avatarView.setOnClickListener(this);
            ((View) genderView.getParent()).setOnClickListener(this);
            ((View) ageView.getParent()).setOnClickListener(this);
            ((View) occupationView.getParent()).setOnClickListener(this);
            ((View) maritalStatusView.getParent()).setOnClickListener(this);
            ((View) descriptionView.getParent()).setOnClickListener(this);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.action_profile_title);
            }
            // Chat is offered only when the decoded address is not anonymous, the advertiser
            // reports itself connectible, and the person is not blocked.
            boolean visible = !Advertiser.isAnonymousMacAddress(
                    new String(Base64.decode(entry.getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase()
            ) && entry.getAdvertiser().isConnectible() && !entry.isBlock();
            chatButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            // A blocked person shows only the block icon; the favorite and notify icons are hidden
            // even if those flags are set.
            favoriteIcon.setVisibility(!entry.isBlock() && entry.isFavorite() ? View.VISIBLE : View.GONE);
            blockIcon.setVisibility(entry.isBlock() ? View.VISIBLE : View.GONE);
            notifyIcon.setVisibility(!entry.isBlock() && (entry.isNotifyOnEntry() || entry.isNotifyOnExit()) ? View.VISIBLE : View.GONE);
            // Removes the compound drawables from each field, so another person's profile shows
            // them without icons.
            genderView.setCompoundDrawables(null, null, null, null);
            ageView.setCompoundDrawables(null, null, null, null);
            occupationView.setCompoundDrawables(null, null, null, null);
            maritalStatusView.setCompoundDrawables(null, null, null, null);
            descriptionView.setCompoundDrawables(null, null, null, null);
            chatButton.setOnClickListener(this);
            // Turns off clicks on the rows that are editable in the user's own mode, so tapping
            // another person's fields does nothing.
            avatarView.setClickable(false);
            ((View) genderView.getParent()).setClickable(false);
            ((View) ageView.getParent()).setClickable(false);
            ((View) occupationView.getParent()).setClickable(false);
            ((View) maritalStatusView.getParent()).setClickable(false);
            ((View) descriptionView.getParent()).setClickable(false);
        }
    }

    /**
     * Maps RSSI to five image levels in 10 dBm steps; for example, -65 fails "> -60" but passes ">
     * -70" and gives level 3, while -95 gives level 0.
     */
    private void setSignalLevel(ImageView signalView, int rssi) {
        if (rssi > -60) {
            signalView.setImageLevel(4);
        } else if (rssi > -70) {
            signalView.setImageLevel(3);
        } else if (rssi > -80) {
            signalView.setImageLevel(2);
        } else if (rssi > -90) {
            signalView.setImageLevel(1);
        } else {
            signalView.setImageLevel(0);
        }
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        // The toolbar starts fully transparent over the header; onScrollChanged later switches it
        // to transparent_black and animates it back.
        toolbar.setBackgroundColor(
                ScrollUtils.getColorWithAlpha(0f, getResources().getColor(R.color.transparent_black))
        );
        scrollView = findViewById(R.id.scroll_view);
        scrollView.setScrollViewCallbacks(this);
        // Read before any scrolling, because onScrollChanged clamps the toolbar translation with
        // this value.
        actionBarSize = getActionBarSize();
        // The toolbar becomes the support action bar here, so getSupportActionBar calls in
        // showProfile only work after initViews.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        avatarView = findViewById(R.id.acv_main_avatar);
        signalView = findViewById(R.id.iv_main_signal);
        favoriteIcon = findViewById(R.id.iv_favorite_icon);
        blockIcon = findViewById(R.id.iv_block_icon);
        notifyIcon = findViewById(R.id.iv_notify_icon);
        aliasView = findViewById(R.id.tv_alias);
        timeView = findViewById(R.id.tv_profile_time);
        genderView = findViewById(R.id.tv_gender_text);
        ageView = findViewById(R.id.tv_age_text);
        occupationView = findViewById(R.id.tv_occupation_text);
        maritalStatusView = findViewById(R.id.tv_marital_status_text);
        descriptionView = findViewById(R.id.tv_personal_description);
        chatButton = findViewById(R.id.btn_chat);
    }

    private void unregisterPreferenceListener() {
        logDebug("unregisterOnSharedPreferenceChangeListener");
        // Safe to call before registration, since the preferences object is only created on the
        // first register.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private void unregisterContentObserver() {
        // Skips unregistering when no observer was ever created, such as for the user's own
        // profile.
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        logDebug("onScrollChanged -- scrollY:" + scrollY
                + ", firstScroll:" + firstScroll + ", dragging:" + dragging);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        // The current translation is the starting point; each event moves it by the scroll delta
        // and clamps it between -actionBarSize and 0.
        float toolbarY = toolbar.getTranslationY();
        // Negative offsets are ignored, but lastScrollY is still updated below.
        if (scrollY < 0) {
            // Do nothing
        } else if (scrollY > lastScrollY) {
            // Scrolling down hides the toolbar by the scroll distance; for example, with
            // actionBarSize 56, translation 0, lastScrollY 10 and scrollY 30, it moves to -20, and
            // a later jump to 80 would clamp at -56.
            if (toolbarY > -actionBarSize) {
                float targetToolbarY = toolbarY - (scrollY - lastScrollY);
                if (targetToolbarY <= -actionBarSize) {
                    targetToolbarY = -actionBarSize;
                }
                toolbar.setTranslationY(targetToolbarY);
            }
        } else {
            // Scrolling up near the top (within one action-bar height) reveals the toolbar by the
            // same distance, clamped to the range from -actionBarSize to 0.
            if (toolbarY < 0 && (scrollY <= actionBarSize)) {
                float targetToolbarY = toolbarY - (scrollY - lastScrollY);
                if (targetToolbarY <= -actionBarSize) {
                    targetToolbarY = -actionBarSize;
                } else if (targetToolbarY >= 0f) {
                    targetToolbarY = 0f;
                }
                toolbar.setTranslationY(targetToolbarY);
            } else {
                // Scrolling up further down the page also reveals the toolbar and gives it the
                // transparent_black background, so it stays readable over the content.
                if (toolbarY < 0f) {
                    float targetToolbarY = toolbarY - (scrollY - lastScrollY);
                    if (targetToolbarY >= 0f) {
                        targetToolbarY = 0f;
                    }
                    toolbar.setTranslationY(targetToolbarY);
                    toolbar.setBackgroundColor(getResources().getColor(R.color.transparent_black));
                }
            }
            // Back at the very top with the transparent_black background, the toolbar fades to
            // transparent; the cast holds because the background is always set with
            // setBackgroundColor.
            if (scrollY == 0
                    && ((ColorDrawable) toolbar.getBackground()).getColor()
                    == getResources().getColor(R.color.transparent_black)
                    ) {
                animateToolbarColor();
            }
        }
        // Stored last so the next event measures its delta from this position.
        lastScrollY = scrollY;
    }

    @Override
    public void onDownMotionEvent() {
        logDebug("onDownMotionEvent");
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        logDebug("onUpOrCancelMotionEvent -- scrollState:" + scrollState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the alias and notification settings screen; on success the row is
        // re-queried using the entry kept in the intent by showProfile.
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            DeviceEntry entry = (DeviceEntry) getIntent().getSerializableExtra(DeviceEntry.class.getName());
            reloadProfileInBackground(entry);
            setResult(Activity.RESULT_OK);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Request 2 is the avatar picker, which returns the chosen Avatar as a serializable
            // extra in the result intent.
            Advertiser.Avatar avatar = (Advertiser.Avatar) data.getSerializableExtra(Advertiser.Avatar.class.getName());
            logDebug("onActivityResult -- avatar:" + avatar);
            // The avatar is applied to the stored advertiser, not the displayed entry, and then
            // goes through the same 24-byte encode check as the other edits.
            Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
            advertiser.setAvatar(avatar);
            saveAdvertiser(advertiser);
            setAvatarImage(avatarView, advertiser);
            setResult(Activity.RESULT_OK);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_chat) {
            Intent intent = new Intent(getApplicationContext(), BluetoothChatActivity.class);
            // The stored address is Base64-decoded before going through
            // Native.getToggledMacAddress. The chat screen receives it upper-cased under
            // "mac_address".
            intent.putExtra("mac_address",
                    Native.getToggledMacAddress(
                            getApplicationContext(),
                            new String(Base64.decode(profile.getMacAddress().getBytes(), Base64.DEFAULT))
                    ).toUpperCase()
            );
            startActivity(intent);
        } else if (id == R.id.acv_main_avatar) {
            // Opens the avatar picker with request code 2, which onActivityResult handles.
            startActivityForResult(new Intent(this, AvatarsActivity.class), 2);
        } else if (id == R.id.item_gender) {
            // Each edit dialog preselects the current value by ordinal, and its callback saves the
            // new choice.
            new MaterialDialog.Builder(this)
                    .title(R.string.person_gender_title)
                    .items(R.array.gender_items)
                    .itemsCallbackSingleChoice(profile.getAdvertiser().getGender().ordinal(), this::onGenderSelected)
                    .positiveText(android.R.string.ok)
                    .show();
        } else if (id == R.id.item_age) {
            // Builds the age choices "0" to "126" so the selected position equals the age.
            CharSequence[] items = new CharSequence[127];
            for (int i = 0; i < 127; i++) {
                items[i] = String.valueOf(i);
            }
            new MaterialDialog.Builder(this)
                    .title(R.string.person_age_title)
                    .items(items)
                    .itemsCallbackSingleChoice(profile.getAdvertiser().getAge(), this::onAgeSelected)
                    .positiveText(android.R.string.ok)
                    .show();
        } else if (id == R.id.item_occupation) {
            new MaterialDialog.Builder(this)
                    .title(R.string.person_occupation_title)
                    .items(R.array.occupation_items)
                    .itemsCallbackSingleChoice(profile.getAdvertiser().getOccupation().ordinal(), this::onOccupationSelected)
                    .positiveText(android.R.string.ok)
                    .show();
        } else if (id == R.id.item_marital_status) {
            new MaterialDialog.Builder(this)
                    .title(R.string.person_marital_status_title)
                    .items(R.array.marriage_items)
                    .itemsCallbackSingleChoice(profile.getAdvertiser().getMaritalStatus().ordinal(), this::onMaritalStatusSelected)
                    .positiveText(android.R.string.ok)
                    .show();
        } else if (id == R.id.item_personal_description) {
            // The description field starts with the current text; the confirmed value is saved
            // through onDescriptionEntered.
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.person_description_title)
                    .content(R.string.person_description_title)
                    .input(profile.getAdvertiser().getPersonalDescription(), profile.getAdvertiser().getPersonalDescription(), this::onDescriptionEntered)
                    .show();
            EditText editText = dialog.getInputEditText();
            TextView text = dialog.getContentView();
            // The counter is computed on a fresh copy of the stored advertiser with the dialog's
            // text applied, so nothing is saved until the input is confirmed.
            final Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
            if (editText != null) {
                advertiser.setPersonalDescription(editText.getText().toString());
            }
            // Remaining bytes in the 24-byte advertise payload
            int available = 24
                    - Native.encodeAdvertiser(getApplicationContext(), advertiser, true).length;
            // The content line shows the remaining bytes; for example, an encoded length of 18
            // shows "6 byte".
            if (text != null) {
                text.setText(available + " byte");
            }
            if (editText != null) {
                // The cursor is placed at the end of the prefilled text.
                editText.setSelection(editText.getText().length());
                // Re-encodes after every edit so the counter stays current and edits that would
                // exceed 24 bytes are undone.
                editText.addTextChangedListener(new TextWatcher() {
                    private int lengthBefore;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Records the net number of characters this edit adds; for example, typing
                        // one character gives after 1 and count 0, so 1.
                        lengthBefore = after - count;
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        final Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
                        advertiser.setPersonalDescription(s.toString());
                        int result = Native.encodeAdvertiser(getApplicationContext(), advertiser,
                                true).length;
                        // On overflow, that many characters are cut from the end of the text;
                        // setText fires this watcher again with the shorter text.
                        if (result > 24) {
                            // Undo the last edit when the payload would overflow
                            editText.setText(
                                    s.toString().substring(0, s.toString().length() - lengthBefore)
                            );
                            editText.setSelection(editText.getText().length());
                        }
                        // The counter is recomputed from the field's final text, so it reflects
                        // any truncation just made.
                        advertiser.setPersonalDescription(editText.getText().toString());
                        int count = Native.encodeAdvertiser(getApplicationContext(), advertiser,
                                true).length;
                        int available = 24
                                - count;
                        if (text != null) {
                            text.setText(available + " byte");
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity needs a DeviceEntry extra; without one it stops with a RuntimeException
        // before any layout is set.
        DeviceEntry entry = (DeviceEntry) getIntent().getSerializableExtra(DeviceEntry.class.getName());
        if (entry == null) {
            throw new RuntimeException();
        }
        // Defaults to viewing another person when the flag is absent.
        isMyself = getIntent().getBooleanExtra("key_is_myself", false);
        // The layout and initViews must come before showProfile, which writes into the bound views
        // and the support action bar.
        setContentView(R.layout.activity_profile);
        initViews();
        showProfile(entry);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Only another person's profile gets the favorite, block, alias and remove-chats menu.
        if (!isMyself) {
            getMenuInflater().inflate(R.menu.menu_profile, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button finishes the activity; any result set earlier stays with it.
        if (android.R.id.home == id) {
            finish();
        } else if (R.id.action_alias_setting == id) {
            // Passes the displayed entry to the settings screen under request code 1, which
            // triggers a reload on success.
            Intent intent = new Intent(this, AliasAndNotificationsSettingsActivity.class);
            intent.putExtra(DeviceEntry.class.getName(), profile);
            startActivityForResult(intent, 1);
        } else if (R.id.action_add_to_favorite == id) {
            // Updates every person row with this MAC address; the result is marked OK only when at
            // least one row changed.
            int count = new PersonValuesBuilder()
                    .setFavorite(true)
                    .update(getContentResolver(), new PersonSelection()
                            .whereMacAddress(profile.getMacAddress())
                    );
            if (count != 0) {
                setResult(Activity.RESULT_OK);
            }
        } else if (R.id.action_remove_from_favorite == id) {
            int count = new PersonValuesBuilder()
                    .setFavorite(false)
                    .update(getContentResolver(), new PersonSelection()
                            .whereMacAddress(profile.getMacAddress())
                    );
            if (count != 0) {
                setResult(Activity.RESULT_OK);
            }
        } else if (R.id.action_block == id) {
            int count = new PersonValuesBuilder()
                    .setBlock(true)
                    .update(getContentResolver(), new PersonSelection()
                            .whereMacAddress(profile.getMacAddress())
                    );
            if (count != 0) {
                setResult(Activity.RESULT_OK);
            }
        } else if (R.id.action_unblock == id) {
            int count = new PersonValuesBuilder()
                    .setBlock(false)
                    .update(getContentResolver(), new PersonSelection()
                            .whereMacAddress(profile.getMacAddress())
                    );
            if (count != 0) {
                setResult(Activity.RESULT_OK);
            }
        } else if (R.id.action_remove_chats == id) {
            // Deletes the person rows first; only if some were removed are the chats with that
            // address deleted and the activity closed.
            int count = new PersonSelection()
                    .whereMacAddress(profile.getMacAddress())
                    .delete(getContentResolver());
            if (count != 0) {
                ChatSelection chatSelection = new ChatSelection();
                chatSelection.whereTargetMacAddress(profile.getMacAddress());
                chatSelection.delete(getContentResolver());
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        // After any item, the menu is rebuilt 200 ms later so onPrepareOptionsMenu reads the
        // profile field, which a background reload may have replaced by then.
        new Handler().postDelayed(this::supportInvalidateOptionsMenu, 200);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the user's own profile holds a preference listener, other profiles
        // hold the content observer.
        if (isMyself) {
            unregisterPreferenceListener();
        } else {
            unregisterContentObserver();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!isMyself) {
            // Each pair of items is shown or hidden from the current profile flags, so exactly one
            // of add or remove favorite and one of block or unblock is visible.
            menu.findItem(R.id.action_add_to_favorite).setVisible(!profile.isFavorite());
            menu.findItem(R.id.action_remove_from_favorite).setVisible(profile.isFavorite());
            menu.findItem(R.id.action_block).setVisible(!profile.isBlock());
            menu.findItem(R.id.action_unblock).setVisible(profile.isBlock());
            // Remove chats appears only when the RSSI equals Integer.MIN_VALUE or
            // -Integer.MAX_VALUE.
            menu.findItem(R.id.action_remove_chats).setVisible(profile.getRssi() == Integer.MIN_VALUE
                    || profile.getRssi() == -Integer.MAX_VALUE);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replays the scroll handler at the restored position so the toolbar translation and color
        // match it.
        onScrollChanged(scrollView.getCurrentScrollY(), false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isMyself) {
            registerPreferenceListener();
        } else {
            // Observes using the entry kept in the intent, which showProfile refreshes on every
            // render.
            registerContentObserver((DeviceEntry) getIntent().getSerializableExtra(DeviceEntry.class.getName()));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        logDebug("onSharedPreferenceChanged -- sharedPreferences:" + sharedPreferences
                + ", key:" + key);
        // Ignores events from other preference objects and reacts only to the "advertiser" key.
        if (sharedPreferences == preferences) {
            if ("advertiser".equals(key)) {
                Advertiser advertiser = MainService.readStoredAdvertiser(getApplicationContext());
                // Redraws the screen as the user's own entry, built the same way as in
                // saveAdvertiser, when a stored advertiser can be read.
                if (advertiser != null) {
                    showProfile(new DeviceEntry(
                            Base64.encodeToString(advertiser.getMacAddress().getBytes(), Base64.DEFAULT),
                            null,
                            advertiser,
                            Integer.MAX_VALUE,
                            System.currentTimeMillis(),
                            false,
                            false,
                            false,
                            false
                    ));
                }
            }
        }
    }

}
