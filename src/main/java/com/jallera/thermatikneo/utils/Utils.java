package com.jallera.thermatikneo.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.jallera.thermatikneo.R;
import com.jallera.thermatikneo.models.InputItem;
import com.jallera.thermatikneo.ui.HomeActivity;
import com.jallera.thermatikneo.ui.advanced.ButtonActivity;
import com.jallera.thermatikneo.ui.advanced.DoorSwitchActivity;
import com.jallera.thermatikneo.ui.advanced.MotorsActivity;
import com.jallera.thermatikneo.ui.advanced.RelaysActivity;
import com.jallera.thermatikneo.ui.advanced.SystemActivity;
import com.jallera.thermatikneo.ui.advanced.TestActivity;
import com.jallera.thermatikneo.ui.settings.OperationAutoManualActivity;
import com.jallera.thermatikneo.ui.settings.SUSIActivity;
import com.jallera.thermatikneo.ui.settings.SchemeActivity;
import com.jallera.thermatikneo.ui.statistics.StatisticsActivity;

/**
 * Header buttons, Home's arc and the bit helpers shared by the screens.
 */
public class Utils {

    // Last step of the home arc, and the drawable level that draws the whole ring
    private static final int LAST_STEP = 9;
    private static final int FULL_ARC_LEVEL = 10000;

    // Menu entries in menu order, each title with the screen it opens
    private static final int[] MENU_TITLES = {
            R.string.home,
            R.string.operation_auto_manual,
            R.string.susi,
            R.string.scheme,
            R.string.statistics,
            R.string.save_user_data,
            R.string.load_user_data,
            R.string.system,
            R.string.doorswitch_menu,
            R.string.motor_menu,
            R.string.relay_menu,
            R.string.test};
    private static final Class<?>[] MENU_SCREENS = {
            HomeActivity.class,
            OperationAutoManualActivity.class,
            SUSIActivity.class,
            SchemeActivity.class,
            StatisticsActivity.class,
            ButtonActivity.class,
            ButtonActivity.class,
            SystemActivity.class,
            DoorSwitchActivity.class,
            MotorsActivity.class,
            RelaysActivity.class,
            TestActivity.class};

    /**
     * Same as the three-argument form for any screen but Home: the screen is left when another
     * one is opened from the menu.
     */
    public void setMenuClickListeners(Activity activity) {
        setMenuClickListeners(activity, false, true);
    }

    /**
     * The header's menu button opens the menu of top-level screens.
     *
     * @param home   true on Home itself, where choosing Home does nothing
     * @param finish whether this screen closes when another one is opened
     */
    public void setMenuClickListeners(final Activity activity, final boolean home, final boolean finish) {
        final View menuButton = activity.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(activity, menuButton);
                for (int i = 0; i < MENU_TITLES.length; i++) {
                    popupMenu.getMenu().add(Menu.NONE, i, i, MENU_TITLES[i]);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openMenuScreen(activity, item.getItemId(), home, finish);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    private void openMenuScreen(Activity activity, int entry, boolean home, boolean finish) {
        if (home && MENU_SCREENS[entry] == HomeActivity.class) {
            return;
        }

        Intent intent = new Intent(activity, MENU_SCREENS[entry]);
        // A screen already open below is brought back instead of opened twice.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (MENU_TITLES[entry] == R.string.save_user_data) {
            intent.putExtra("inputItem", new InputItem("cSaveUserData", 0,
                    activity.getString(R.string.save_user_data), activity.getString(R.string.user_settings),
                    "save_user_data"));
        } else if (MENU_TITLES[entry] == R.string.load_user_data) {
            intent.putExtra("inputItem", new InputItem("cLoadUserData", 0,
                    activity.getString(R.string.load_user_data), activity.getString(R.string.user_settings),
                    "load_user_data"));
        }
        activity.startActivity(intent);

        if (finish) {
            activity.finish();
        }
    }

    /**
     * The header's back button leaves the screen as the system back does.
     */
    public void setBackListener(final Activity activity) {
        activity.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Draws Home's arc from the first step up to the given one.
     */
    public void drawHomeArc(Activity activity, int step) {
        ImageView arc = activity.findViewById(R.id.homeArc);
        arc.setImageLevel(step * FULL_ARC_LEVEL / LAST_STEP);
    }

    /**
     * The low 16 bits of value; element i is bit i.
     */
    public boolean[] getBitsArray(int value) {
        boolean[] bits = new boolean[16];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (value & (1 << i)) != 0;
        }
        return bits;
    }

    /**
     * Bits from..to (inclusive) as a number, bit from being the lowest.
     */
    public int getBitsValue(boolean[] bits, int from, int to) {
        int value = 0;
        for (int i = to; i >= from; i--) {
            value = (value << 1) | (bits[i] ? 1 : 0);
        }
        return value;
    }

    /**
     * The number whose highest bit is element 0 of bits.
     */
    public int getIntegerFromBitsArray(boolean[] bits) {
        int value = 0;
        for (boolean bit : bits) {
            value = (value << 1) | (bit ? 1 : 0);
        }
        return value;
    }

    /**
     * The digit of a top-row (7 to 16) or numpad (144 to 153) digit key code.
     */
    public int getNumberFromKey(int keyCode) {
        return keyCode >= KeyEvent.KEYCODE_NUMPAD_0 ? keyCode - KeyEvent.KEYCODE_NUMPAD_0 : keyCode - KeyEvent.KEYCODE_0;
    }
}
