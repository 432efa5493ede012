/*
 * Builds the shadowed environment first and only then creates MainActivity. It flushes the work
 * the activity queues on the main thread before reading the tab menu and rendering the window. The
 * printed tabs and the saved image therefore show the settled screen, not the state just after
 * creation.
 */
package me.lam.bluetoothchat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do, with Robolectric as the host: Bluetooth on, the permissions
 * granted. Prints the title and the tabs and draws the screen to target/screens/main.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // These are granted before the activity is built because setup() runs creation and start
        // at once, so any permission check made there already sees them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        // The adapter is marked enabled before the activity exists, for the same reason as the
        // permissions above.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the tasks posted to the main looper. The pause gives work on other threads
        // time to post more, and the second idle runs those.
        shadowOf(activity.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            System.out.println("Tab: " + tabs.getItem(i).getTitle() + (tabs.getItem(i).isChecked() ? " (shown)" : ""));
        }

        View root = activity.getWindow().getDecorView();
        // Both specs are EXACTLY, so the decor view is forced to 480x800, the same size as the
        // bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // The result of mkdirs is ignored, so a directory that already exists does not stop the
        // write.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
