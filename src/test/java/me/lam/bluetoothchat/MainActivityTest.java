/*
 * Robolectric tests for MainActivity's startup: bottom navigation and page titles, the
 * runtime-permission request and refusal, and the request to turn Bluetooth on. The permission and
 * Bluetooth checks are exercised after windowFocusChanged(true), which is when both tests expect
 * the requests to appear.
 */
package me.lam.bluetoothchat;

import static me.lam.bluetoothchat.AppTestSupport.grantAll;
import static me.lam.bluetoothchat.AppTestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnPeopleAndTheBottomItemsSwitchPages() {
        grantAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Lets pending main-thread and background work finish before the first page and title are
        // read.
        settle();
        ViewPager pager = activity.findViewById(R.id.pager);
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigation);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("People", activity.getTitle().toString());

        // Bottom items in order select pager pages 1, 2 and 3, and each one sets its matching
        // title.
        int[] items = {R.id.bottomNavigationMenuFavorites, R.id.bottomNavigationMenuDevices, R.id.bottomNavigationMenuLog};
        String[] titles = {"Favorites", "Devices", "Log"};
        for (int i = 0; i < items.length; i++) {
            navigation.findViewById(items[i]).performClick();
            assertEquals(i + 1, pager.getCurrentItem());
            assertEquals(titles[i], activity.getTitle().toString());
        }

        // Back pressed on a page other than the first returns to People instead of closing the
        // activity.
        navigation.findViewById(R.id.bottomNavigationMenuDevices).performClick();
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("People", activity.getTitle().toString());
    }

    @Test
    public void asksForThePermissionsAndClosesWhenThemAreRefused() {
        // Bluetooth is enabled and no permissions are granted, so only the permission request is
        // in play.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 2, and the same code must come back in onRequestPermissionsResult
        // for the refusal to be handled.
        assertEquals(2, request.requestCode);
        assertArrayEquals(AppTestSupport.PERMISSIONS, request.requestedPermissions);

        // All requested permissions are refused; the activity must show the request_permission
        // toast and finish.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, denied);
        assertEquals(activity.getString(R.string.request_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksToTurnBluetoothOn() {
        grantAll();
        // Permissions are granted but the adapter is off, so the only request after focus is
        // ACTION_REQUEST_ENABLE started for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
