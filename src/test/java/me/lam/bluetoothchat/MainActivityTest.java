package me.lam.bluetoothchat;

import static me.lam.bluetoothchat.AppTestSupport.grantAll;
import static me.lam.bluetoothchat.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnPeopleAndTheBottomItemsSwitchPages() {
        grantAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle();
        ViewPager pager = activity.findViewById(R.id.pager);
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigation);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("People", activity.getTitle().toString());

        int[] items = {R.id.bottomNavigationMenuFavorites, R.id.bottomNavigationMenuDevices, R.id.bottomNavigationMenuLog};
        String[] titles = {"Favorites", "Devices", "Log"};
        for (int i = 0; i < items.length; i++) {
            navigation.findViewById(items[i]).performClick();
            assertEquals(i + 1, pager.getCurrentItem());
            assertEquals(titles[i], activity.getTitle().toString());
        }

        navigation.findViewById(R.id.bottomNavigationMenuDevices).performClick();
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("People", activity.getTitle().toString());
    }
}
