/*
 * Exercises the privacy settings screen and the pin lock screen together, passing results between
 * them by hand. The intent that settings starts is read from its shadow, a PinlockActivity is
 * started from it, digits are tapped on its keyboard, and its result code is handed back with
 * receiveResult. The application object holds the state the assertions read: whether the lock is
 * on, the stored digest of the code, and whether the app counts as unlocked. One test sets a code
 * and later unlocks with it; the other changes the code, rebuilding the screen between the two
 * entries of the new code.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.utils.EncryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * The user turns the pin lock on in the privacy settings (the code is typed twice); the app stays
 * unlocked until it is left, and when the screen comes back the lock asks for it: a wrong code is
 * refused, the right one unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    @Test
    public void setPinLockInSettingsThenUnlock() {
        YNoteApplication app = StartJobsSupport.login();
        Intent open = new Intent(app, SettingActivity.class).setAction(SettingActivity.ACTION_PRIVACY_PROTECT);
        ActivityController<SettingActivity> controller = StartJobsSupport.start(SettingActivity.class, open);
        SettingActivity settings = controller.get();

        // findPreference returns the first YNotePreference in a depth-first walk of the window, so
        // this taps whichever such view comes first on the privacy screen.
        StartJobsSupport.tap(findPreference(settings.getWindow().getDecorView()));
        ShadowActivity.IntentForResult setup = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.youdao.note.action.SETUP_PINLOCK", setup.intent.getAction());
        PinlockActivity pin = StartJobsSupport.start(PinlockActivity.class, setup.intent).get();
        // The same four digits are typed twice, once to enter the code and once to confirm it, and
        // only then does the screen finish.
        type(pin, "1234");
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        // Robolectric does not deliver the result by itself, so receiveResult hands the pin
        // screen's result code to the settings screen.
        shadowOf(settings).receiveResult(setup.intent, shadowOf(pin).getResultCode(), null);
        assertTrue(app.isPinlockEnable());
        // The app stores the md5 digest of the code, not the digits themselves.
        assertEquals(EncryptUtils.md5Digest("1234"), app.getPinLock());
        // back on the settings screen right after the setup: no lock yet
        controller.pause().resume();
        // The app is still marked unlocked after setup, so pausing and resuming must not start the
        // lock screen.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());

        // the app was left: the screen asks for the code when it comes back
        app.setIsUnlocked(false);
        // Clearing the unlocked flag stands for leaving the app; settling lets pending main-thread
        // work run before the screen resumes.
        StartJobsSupport.settle(100);
        controller.pause().resume();
        ShadowActivity.IntentForResult lock = shadowOf(settings).getNextStartedActivityForResult();
        assertNotNull(lock);
        assertEquals(PinlockActivity.class.getName(), lock.intent.getComponent().getClassName());
        PinlockActivity unlock = StartJobsSupport.start(PinlockActivity.class, lock.intent).get();
        type(unlock, "4321");
        // A wrong code leaves the screen open and puts the wrong_pincode text in its label.
        assertFalse(unlock.isFinishing());
        assertEquals(unlock.getString(R.string.wrong_pincode),
                ((TextView) unlock.findViewById(R.id.label_text)).getText().toString());
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        shadowOf(settings).receiveResult(lock.intent, Activity.RESULT_OK, null);
        assertTrue(app.isUnlocked());
    }

    @Test
    public void changePinSurvivesRotation() {
        YNoteApplication app = StartJobsSupport.login();
        // The lock is prepared directly: code set, lock on, app unlocked, so opening settings asks
        // for no code.
        app.setPinLock(1234);
        app.setPinlockEnable(true);
        app.setIsUnlocked(true);
        Intent open = new Intent(app, SettingActivity.class).setAction(SettingActivity.ACTION_PRIVACY_PROTECT);
        SettingActivity settings = StartJobsSupport.start(SettingActivity.class, open).get();
        ArrayList<View> rows = new ArrayList<View>();
        settings.getWindow().getDecorView().findViewsWithText(rows, settings.getString(R.string.update_pinlock),
                View.FIND_VIEWS_WITH_TEXT);
        // The tap goes to the parent of the first view showing the update_pinlock text, that is,
        // the row around the label.
        StartJobsSupport.tap((View) rows.get(0).getParent());
        ShadowActivity.IntentForResult update = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("com.youdao.note.action.UPDATE_PINLOCK", update.intent.getAction());
        ActivityController<PinlockActivity> controller = StartJobsSupport.start(PinlockActivity.class, update.intent);
        // The first entry is the old code, and the next two are the new code and its confirmation.
        type(controller.get(), "1234");
        type(controller.get(), "5678");
        // the screen turns between the two entries of the new code
        controller.recreate();
        // This last entry goes to the rebuilt activity, so the pending first entry of the new code
        // has to survive the recreate for the change to finish.
        type(controller.get(), "5678");
        assertTrue(controller.get().isFinishing());
        assertEquals(EncryptUtils.md5Digest("5678"), app.getPinLock());
    }

    /** Taps the digits on the lock's own keyboard (rows 1-2-3, 4-5-6, 7-8-9, cancel-0-delete). */
    private static void type(Activity pin, String code) {
        TableLayout keyboard = (TableLayout) pin.findViewById(R.id.keyboard);
        for (char c : code.toCharArray()) {
            int d = c - '0';
            // Maps a digit to its key. For example, 5 gives row (5-1)/3 = 1 and column (5-1)%3 =
            // 1, the middle key. 9 gives row 2, column 2. 0 is special-cased to row 3, column 1.
            // Only the characters 0 to 9 map to real keys.
            int row = d == 0 ? 3 : (d - 1) / 3;
            int col = d == 0 ? 1 : (d - 1) % 3;
            StartJobsSupport.tap(((TableRow) keyboard.getChildAt(row)).getChildAt(col));
        }
        // Gives any delayed handling after the last digit time to run before the caller asserts.
        StartJobsSupport.settle(600);
    }

    /**
     * Depth-first search that returns the first match or null; views that are not groups end their
     * branch.
     */
    private static YNotePreference findPreference(View view) {
        if (view instanceof YNotePreference) {
            return (YNotePreference) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                YNotePreference found = findPreference(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
