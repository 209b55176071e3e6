/*
 * Starts MainActivity under Robolectric and checks its start-up layout, the bridge initialisation
 * logged under MYXO, and the launcher-shortcut broadcasts. It also covers the back-key quit dialog
 * and the options menu.
 */
package com.quanovia.myxoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.zenlemex.gsw.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Collects the actions of every broadcast the application has sent so far in this test, in
     * send order.
     */
    private static List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void startLaysOutTheViewsInitialisesTheBridgesAndAddsTheShortcutOnce() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        RelativeLayout layout = activity.findViewById(R.id.mainLayout);
        // The edit text must be the first child and the GL view the second, so the GL view is
        // drawn over it. MGLView.getInstance must return that same view.
        assertEquals(2, layout.getChildCount());
        assertSame(activity.mView.getMEditText(), layout.getChildAt(0));
        assertSame(activity.mView, layout.getChildAt(1));
        assertSame(activity.mView, MGLView.getInstance());
        assertTrue(EngineLog.messages("MYXO").containsAll(List.of("MJniLib::init()", "MPurchase::init()", "MGameCenter::init()")));

        // The first broadcast must install a shortcut named MYXO that launches MainActivity, and
        // exactly one uninstall broadcast follows it.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("MYXO", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(List.of("com.android.launcher.action.INSTALL_SHORTCUT",
                "com.android.launcher.action.UNINSTALL_SHORTCUT"), broadcastActions());
        // The stored flag is set after the first start. A second start must send nothing more, so
        // the broadcast count stays at two.
        assertTrue(MJniLib.getBoolForKey("MYXO_CONFIG_ICON_SHORTCUT", false));

        Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, broadcastActions().size());
    }

    @Test
    public void backKeyAsksToQuitAndCancelKeepsTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The back key must return false and instead show a quit dialog titled MYXO.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("MYXO", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so work queued by the click runs before the checks.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Cancel must neither finish the activity nor tell the engine the app is terminating.
        assertFalse(EngineLog.calls().contains("appWillTerminateNative()"));
    }

    @Test
    public void optionsMenuInflates() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(activity);
        // Creating the menu must succeed while adding no items.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }
}
