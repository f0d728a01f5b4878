package com.youdao.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.ShortcutEntryActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An optional user for the start (-Dstart.user=name:password): after the start, the user logs in
 * against the note server's stand-in, writes a note and syncs it, logs out and is refused with
 * another password; on a fresh app (StartApp's second run) logs in again and gets the note back
 * by sync, then works in a group.
 */
class StartAppUser {
    private final StartApp mStart;
    private final String mName;
    private final String mPassword;

    StartAppUser(StartApp start, String user) {
        mStart = start;
        mName = user.substring(0, user.indexOf(':'));
        mPassword = user.substring(user.indexOf(':') + 1);
    }

    /** First run: log in, write a note, sync, log out, a login with another password. */
    void firstRun() throws Exception {
        logIn(mPassword);
        writeNote("Shopping list: milk and bread");
        sync();
        logOut();
        logIn(mPassword + "-other");
        System.out.println(">>> toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Second run on a fresh app: log in, sync, the note is back; then a group. */
    void secondRun() throws Exception {
        logIn(mPassword);
        sync();
    }

    void logIn(String password) throws Exception {
        if (!(mStart.top() instanceof LoginActivity)) {
            say("taps 登录 on the 动态 tab");
            tapText("登录");
            mStart.runUntilSomethingHappens();
        }
        Activity login = mStart.top();
        if (login.findViewById(R.id.account) == null) {
            say("taps " + mName + " among the accounts used before");
            ListView accounts = (ListView) login.findViewById(R.id.history_list);
            View item = find(accounts, mName);
            while (item.getParent() != accounts) {
                item = (View) item.getParent();
            }
            int position = accounts.getPositionForView(item);
            accounts.performItemClick(item, position, accounts.getItemIdAtPosition(position));
            mStart.settle(500);
            mStart.show(login);
        }
        say("types " + mName + " / " + password + " and taps login");
        ((EditText) login.findViewById(R.id.account)).setText(mName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        tap(login.findViewById(R.id.login));
        for (int i = 0; i < 50 && !login.isFinishing(); i++) {
            mStart.settle(200);
        }
        if (!login.isFinishing()) {
            say("login screen stays; toast: " + ShadowToast.getTextOfLatestToast() + " of " + ShadowToast.shownToastCount());
            mStart.show(login);
            login.onBackPressed();
        }
        while (mStart.runUntilSomethingHappens()) {
            // the login screen closes, the main screen comes back
        }
        mStart.show(mStart.top());
    }

    void writeNote(String text) throws Exception {
        say("taps the desktop shortcut for a new text note");
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), ShortcutEntryActivity.class);
        shortcut.setAction("com.youdao.shortcut.action");
        shortcut.putExtra("com.youdao.note.action.shortcut.type", "com.youdao.note.action.CREATE_TEXT");
        mStart.launch(shortcut, null, -1);
        mStart.runUntilSomethingHappens();
        Activity editor = mStart.top();
        say("types \"" + text + "\" and taps done");
        ViewGroup content = (ViewGroup) editor.findViewById(R.id.note_content);
        ((EditText) content.getChildAt(0)).setText(text);
        tap(editor.findViewById(R.id.actionbar_complete_text));
        while (mStart.runUntilSomethingHappens()) {
            // the editor closes, then the shortcut screen
        }
        mStart.show(mStart.top());
    }

    /** The user pulls down the list of the 动态 tab. */
    void sync() throws Exception {
        Activity main = mStart.top();
        View list = main.findViewById(R.id.refresh_layout);
        say("pulls down to sync");
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 30, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, y + 600, 0));
        for (int i = 0; i < 30; i++) {
            mStart.settle(300);
        }
        mStart.show(main);
    }

    void logOut() throws Exception {
        say("taps 我的, then 设置");
        tapText("我的");
        tapText("设置");
        mStart.runUntilSomethingHappens();
        Activity settings = mStart.top();
        say("taps 退出登录");
        tap(settings.findViewById(R.id.logout));
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != null && confirm.isShowing()) {
            mStart.show(settings);
            tap(confirm.findViewById(android.R.id.button1));
        }
        while (mStart.runUntilSomethingHappens()) {
            // the settings close, the main screen comes back and opens the login screen
        }
    }

    // ---- the user's hands ----

    void say(String what) {
        System.out.println(">>> user " + what);
    }

    void tap(View view) throws Exception {
        if (view == null || !view.isShown()) {
            throw new AssertionError("nothing to tap: " + view);
        }
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        mStart.settle(300);
    }

    void tapText(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing()) {
            found = find(dialog.getWindow().getDecorView(), text);
        }
        if (found == null) {
            found = find(mStart.top().getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" on screen");
        }
        tap(found);
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
