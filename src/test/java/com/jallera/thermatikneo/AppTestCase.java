package com.jallera.thermatikneo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallera.thermatikneo.stubs.ControllerStandIn;
import com.jallera.thermatikneo.ui.HomeActivity;
import com.jallera.thermatikneo.utils.GlobalAssistant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Runs the app as a phone would: the manifest's GlobalAssistant, Bluetooth on and allowed, the
 * controller stand-in seeded by each test, screens opened the way the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected final ControllerStandIn controller = new ControllerStandIn();
    protected GlobalAssistant app;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUpPhone() {
        app = (GlobalAssistant) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Frames don't move the clock, or a screen redrawn on every polled value never idles.
        ShadowChoreographer.setPaused(true);
    }

    /** Home from the launcher with the controller in range, once it has connected and polled. */
    protected HomeActivity openHome() {
        controller.comeIntoRange();
        HomeActivity home = (HomeActivity) open(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idle(5000);
        return home;
    }

    /** Opens the activity that intent names, pausing the screen below it. */
    protected Activity open(Intent intent) {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            screens.add(screen);
            screen.setup();
            idle(300);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that activity has just started. */
    protected Activity openNext(Activity activity) {
        return open(shadowOf(activity).getNextStartedActivity());
    }

    /** Chooses a menu entry in the screen's header menu and opens what it starts. */
    protected Activity openFromMenu(Activity activity, int title) {
        chooseFromMenu(activity, title);
        return openNext(activity);
    }

    protected static void chooseFromMenu(Activity activity, int title) {
        activity.findViewById(R.id.menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().equals(activity.getString(title))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
    }

    /** Leaves the top screen for good, as finishing does, and resumes the one below. */
    protected void closeTop() {
        screens.remove(screens.size() - 1).pause().stop().destroy();
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).resume();
        }
        idle(300);
    }

    /** The top screen goes to the background and comes back, as under the notification shade. */
    protected void leaveAndComeBack() {
        screens.get(screens.size() - 1).pause().resume();
        idle(300);
    }

    /** Runs the clock in small steps, as time passes on a phone. */
    protected static void idle(long millis) {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Lays out the changes the screen has notified since the last frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String rowText(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    protected static CompoundButton rowSwitch(Activity activity, int position) {
        return row(activity, position).findViewById(R.id.switchCompat);
    }

    /** A tap on a switch, pressed as by a finger. */
    protected static void tap(CompoundButton button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    /** A drag of the seek bar's thumb to progress, as by a finger. */
    protected static void drag(SeekBar slider, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        listener.onStopTrackingTouch(slider);
    }

    protected static void assertDrawable(Activity activity, int expected, Drawable actual) {
        assertEquals(expected, shadowOf(actual).getCreatedFromResId());
    }
}
