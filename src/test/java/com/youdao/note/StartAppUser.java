/*
 * Drives the app through a scripted user session on a StartApp, printing each step with say() and
 * asking StartApp for the top activity, launching intents and running pending work between steps.
 * firstRun and secondRun are the entry points. secondRun chains group, groupFile, groupTask and
 * groupApplication, and each one starts from the screen the previous one leaves. group stores the
 * new group's id in mGroupId, which groupTask and groupApplication read. The helpers find a view
 * by its shown text and route a tap either to a clickable ancestor or to the enclosing
 * AdapterView. logIn records mListedName so that a later login can pick the main account from the
 * history list.
 */
package com.youdao.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.YDocSearchActivity;
import com.youdao.note.activity2.group.taskmgmt.GroupTasklistActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.utils.note.YdocUtils;
import com.youdao.note.activity2.ShortcutEntryActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An optional user for the start (-Dstart.user=name:password): after the start, the user logs in
 * against the note server's stand-in, writes a note and syncs it, logs out and is refused with
 * another password; on a fresh app (StartApp's second run) logs in again and gets the note back
 * by sync, copies its share link and opens its long image, then works in a group.
 */
class StartAppUser {
    private final StartApp mStart;
    private final String mName;
    private final String mPassword;
    /** The account as the login screen lists it: the app completes a bare name with a mail domain. */
    private String mListedName;
    /**
     * Set by group() from the chat screen's Group extra. groupTask uses it as the task list's
     * group id, and groupApplication types it as search text.
     */
    private long mGroupId;

    StartAppUser(StartApp start, String user) {
        mStart = start;
        // The name is everything before the first ':' and the password everything after it, so
        // "user:pa:ss" gives "user" and "pa:ss". Without a ':', indexOf returns -1 and
        // substring(0, -1) throws.
        mName = user.substring(0, user.indexOf(':'));
        mPassword = user.substring(user.indexOf(':') + 1);
    }

    /** First run: log in, write a note, sync, log out, a login with another password. */
    void firstRun() throws Exception {
        logIn(mName, mPassword);
        writeNote("Shopping list: milk and bread");
        sync();
        logOut();
        // The same name with "-other" appended to the password is expected to be refused. logIn
        // then prints the toast and backs out of the login screen, so the next line shows the last
        // toast seen.
        logIn(mName, mPassword + "-other");
        System.out.println(">>> toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Second run on a fresh app: log in, sync, the note is back; its link and long image; then a group. */
    void secondRun() throws Exception {
        logIn(mName, mPassword);
        sync();
        say("taps search on the home-screen widget, types Shopping and searches");
        // Opens the search screen directly with the root directory id in "directory", which is the
        // intent the narrated widget tap would send.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), YDocSearchActivity.class)
                .putExtra("directory", YdocUtils.getRootDirID());
        mStart.launch(search, null, -1);
        Activity searching = mStart.top();
        ((EditText) searching.findViewById(R.id.search_edit_view)).setText("Shopping");
        tap(searching.findViewById(R.id.search_button));
        mStart.settle(1000);
        mStart.show(searching);
        say("taps the note");
        tapListItem("Shopping");
        // Repeats until runUntilSomethingHappens reports false, so the note screen opened by the
        // tap has come up before it is shown.
        while (mStart.runUntilSomethingHappens()) {
            // the note opens
        }
        mStart.settle(2000);
        mStart.show(mStart.top());
        // the note's page is a web view, which the host draws blank: its text as the app keeps it
        com.youdao.note.datasource.DataSource ds = YNoteApplication.getInstance().getDataSource();
        // The opened note screen carries the note id in its "noteid" extra. When that extra is
        // absent, null is printed instead of reading the data source.
        String noteId = mStart.top().getIntent().getStringExtra("noteid");
        System.out.println("  note body kept by the app: " + (noteId == null ? null
                : ds.getNote(ds.getNoteMetaById(noteId)).getBody()));
        say("taps the share button, then 复制链接");
        tap(mStart.top().findViewById(R.id.menu_share));
        tapText("复制链接");
        mStart.settle(2000);
        mStart.show(mStart.top());
        // Reads the text that the 复制链接 tap put on the clipboard.
        CharSequence link = ((ClipboardManager) mStart.top().getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        // Fetches the copied link with URL.openStream and prints the whole response body decoded
        // as UTF-8.
        say("opens the copied link " + link + ": " + new String(new URL(link.toString()).openStream().readAllBytes(), "UTF-8"));
        say("taps the share button, then 长图");
        tap(mStart.top().findViewById(R.id.menu_share));
        tapText("长图");
        while (mStart.runUntilSomethingHappens()) {
            // the long image is made and fetched, its preview opens
        }
        say("sees the long image " + mStart.top().getIntent().getParcelableExtra("image_url"));
        // Finishes top activities one at a time until MainActivity is on top, because group()
        // reads its main screen from mStart.top().
        while (!(mStart.top() instanceof MainActivity)) {
            mStart.top().finish();
            mStart.runUntilSomethingHappens();
        }
        group();
    }

    /** Creates a group, sends a message, uploads a file and opens it, creates a task and finishes it. */
    void group() throws Exception {
        Activity main = mStart.top();
        say("taps 动态, then + and 创建群组");
        tapText("动态");
        // Clicks the menu item through the activity's shadow. That opens a popup, which the next
        // lines take as the application's latest PopupWindow.
        shadowOf(main).clickMenuItem(R.id.menu_join_group);
        mStart.settle(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(popup.getContentView().findViewById(R.id.menu_create_group));
        mStart.runUntilSomethingHappens();
        Activity create = mStart.top();
        say("names the group Trip team and taps done");
        ((EditText) create.findViewById(R.id.group_name)).setText("Trip team");
        ((EditText) create.findViewById(R.id.group_desc)).setText("plans for the trip");
        Menu menu = shadowOf(create).getOptionsMenu();
        // The done button is the "title" view inside the action view of the menu_edit item, so it
        // is tapped as a view rather than clicked as a menu item.
        tap(menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.title));
        while (mStart.runUntilSomethingHappens()) {
            // the group is made
        }
        say("closes the new group's card and taps the group");
        tapText("关闭");
        tapText("Trip team");
        mStart.runUntilSomethingHappens();
        Activity chat = mStart.top();
        // The chat screen receives the Group as its "param" extra, and this is the only place
        // mGroupId is set.
        mGroupId = ((Group) chat.getIntent().getSerializableExtra("param")).getGroupID();
        say("types a message and sends it");
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("Who brings the tent?");
        tap(chat.findViewById(R.id.btn_send));
        mStart.settle(2000);
        mStart.show(chat);
        // Finishing the chat returns to the main screen, where groupFile looks for the 文档 tab.
        chat.finish();
        mStart.runUntilSomethingHappens();
        groupFile();
    }

    /** From the 文档 tab: the group's files, upload a file from the phone's storage, open it. */
    void groupFile() throws Exception {
        // Writes a small UTF-8 file to external storage so that the file browser opened later
        // lists packing-list.txt.
        File onPhone = new File(Environment.getExternalStorageDirectory(), "packing-list.txt");
        FileOutputStream out = new FileOutputStream(onPhone);
        out.write("tent, stove, maps\n".getBytes("UTF-8"));
        out.close();
        say("taps 文档, then 我的体验群");
        tapText("文档");
        mStart.settle(1500);
        // 我的体验群 is a group heading of an expandable list, so it goes through tapHeading rather
        // than tapText.
        tapHeading("我的体验群");
        mStart.show(mStart.top());
        say("taps Trip team");
        tapText("Trip team");
        mStart.runUntilSomethingHappens();
        Activity files = mStart.top();
        say("taps upload, then 文件");
        tap(files.findViewById(R.id.menu_upload));
        tapText("文件");
        mStart.runUntilSomethingHappens();
        Activity browser = mStart.top();
        say("ticks packing-list.txt and taps OK");
        tapText("packing-list.txt");
        mStart.show(browser);
        tap(browser.findViewById(R.id.menu_ok));
        while (mStart.runUntilSomethingHappens()) {
            // the file browser closes, the upload runs
        }
        mStart.settle(3000);
        mStart.show(files);
        say("taps packing-list.txt, then 查看");
        tapText("packing-list.txt");
        mStart.runUntilSomethingHappens();
        Activity viewer = mStart.top();
        tapText("查看");
        // The 查看 tap hands the file to an outside app. getNextStartedActivity takes that intent
        // from the application's queue, and its data path is read back to print the uploaded
        // file's content.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println(">>> the app hands the file to a viewer: " + view);
        System.out.println("  file content: " + new String(java.nio.file.Files.readAllBytes(
                new File(view.getData().getPath()).toPath()), "UTF-8").trim());
        viewer.finish();
        mStart.runUntilSomethingHappens();
        groupTask();
    }

    /** The group's task lists, a new task in the default list, then it is finished. */
    void groupTask() throws Exception {
        say("opens the group's default task list (the app's own intent, as a task link in the chat)");
        // Opens the task list screen directly with ACTION_SINGLE_TASKLIST, the group id from
        // mGroupId and a tasklist id of -1L.
        mStart.launch(new Intent(RuntimeEnvironment.getApplication(), GroupTasklistActivity.class)
                .setAction(GroupTasklistActivity.ACTION_SINGLE_TASKLIST)
                .putExtra(GroupTasklistActivity.PARAM_GROUP_ID, mGroupId)
                .putExtra(GroupTasklistActivity.PARAM_GTASKLIST_ID, -1L), null, -1);
        Activity tasks = mStart.top();
        say("types a task and taps done");
        EditText edit = (EditText) tasks.findViewById(R.id.edit);
        // The field is focused before the text is set, as a user typing into it would do.
        edit.requestFocus();
        edit.setText("Book the campsite");
        tap(shadowOf(tasks).getOptionsMenu().findItem(R.id.menu_complete).getActionView().findViewById(R.id.title));
        mStart.settle(2000);
        mStart.show(tasks);
        say("ticks the task as done");
        // Climbs from the task's text up through its parents until a subtree holds a
        // CompoundButton. The first such ancestor is taken as the task's row, and its check box is
        // tapped.
        View task = find(tasks.getWindow().getDecorView(), "Book the campsite");
        View row = task;
        while (findCheckBox(row) == null) {
            row = (View) row.getParent();
        }
        tap(findCheckBox(row));
        mStart.settle(2000);
        mStart.show(tasks);
        // Returns to MainActivity so that logOut can find the 我的 tab.
        while (!(mStart.top() instanceof MainActivity)) {
            mStart.top().finish();
            mStart.runUntilSomethingHappens();
        }
        groupApplication();
    }

    /** A second account applies to join the group; the owner accepts it from the 消息 tab. */
    void groupApplication() throws Exception {
        logOut();
        // The second account is the main name with "2" appended. Because that name differs from
        // mName, logIn neither picks it from the history list nor overwrites mListedName.
        logIn(mName + "2", mPassword);
        say("taps 动态, then + and 加入群, searches the group's id and taps 加入群");
        tapText("动态");
        shadowOf(mStart.top()).clickMenuItem(R.id.menu_join_group);
        mStart.settle(300);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_search_group));
        mStart.runUntilSomethingHappens();
        Activity join = mStart.top();
        ((EditText) join.findViewById(R.id.search_edit_view)).setText(String.valueOf(mGroupId));
        tap(join.findViewById(R.id.search_button));
        mStart.settle(1000);
        tap(join.findViewById(R.id.join_or_open));
        say("writes a word to the owner and taps 发送");
        ((EditText) join.findViewById(R.id.verify_msg)).setText("May I join?");
        tapText("发送");
        // Loops until nothing more happens, by which time the request has gone out and the join
        // screen has closed.
        while (mStart.runUntilSomethingHappens()) {
            // the request is sent, the screen closes
        }
        say("toast: " + ShadowToast.getTextOfLatestToast() + "; logs out, and the owner logs in");
        logOut();
        logIn(mName, mPassword);
        say("taps 消息, then 群通知, the application's 待处理, and 同意");
        tapText("消息");
        tapText("群通知");
        mStart.settle(1500);
        mStart.show(mStart.top());
        tapText("待处理");
        mStart.show(mStart.top());
        tapText("同意");
        mStart.settle(1500);
        say("toast: " + ShadowToast.getTextOfLatestToast() + "; taps 任务通知");
        mStart.show(mStart.top());
        tapText("任务通知");
        mStart.settle(1500);
        mStart.show(mStart.top());
        // After the owner accepts, the second account logs back in and should now see Trip team on
        // its 动态 tab.
        say("logs out; " + mName + "2, now a member, logs in, taps 动态, Trip team and 群组设置");
        logOut();
        logIn(mName + "2", mPassword);
        tapText("动态");
        tapText("Trip team");
        mStart.runUntilSomethingHappens();
        tapText("群组设置");
        mStart.runUntilSomethingHappens();
        mStart.settle(2000);
        mStart.show(mStart.top());
    }

    /**
     * Searches depth-first and returns the view itself when it is a CompoundButton, otherwise the
     * first match among its children in order, or null. Unlike find, it does not check visibility.
     */
    static View findCheckBox(View view) {
        if (view instanceof android.widget.CompoundButton) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the heading of a list of lists (it opens or closes). */
    void tapHeading(String text) throws Exception {
        View view = find(mStart.top().getWindow().getDecorView(), text);
        // Retries up to 30 times with settle(300) while the text is not yet on screen.
        for (int i = 0; i < 30 && view == null; i++) {
            mStart.settle(300);
            view = find(mStart.top().getWindow().getDecorView(), text);
        }
        // Climbs from the matched text to the enclosing ExpandableListView.
        while (!(view instanceof ExpandableListView)) {
            view = (View) view.getParent();
        }
        ExpandableListView list = (ExpandableListView) view;
        // Asks the adapter for a fresh view of each group instead of searching the on-screen
        // children, and clicks the first group whose view contains the text. Nothing is tapped
        // when no group matches.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            View heading = list.getExpandableListAdapter().getGroupView(i, list.isGroupExpanded(i), null, list);
            if (find(heading, text) != null) {
                // Converts the group's packed position to a flat position. The header views are
                // added, because performItemClick expects a ListView position that counts headers.
                int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                list.performItemClick(heading, position + list.getHeaderViewsCount(), i);
                mStart.settle(500);
                return;
            }
        }
    }

    /** Taps the first item of the screen's list that shows the given text (any item with null). */
    void tapListItem(String text) throws Exception {
        // Only the list's currently attached children are scanned, so items scrolled out of view
        // are not found.
        ListView list = (ListView) mStart.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // With null text, it takes the first enabled child whose position lies past the header
            // views. With text, it takes the first child holding a TextView that contains the text
            // as a substring.
            if (text == null ? item.isEnabled() && list.getPositionForView(item) >= list.getHeaderViewsCount()
                    : findPart(item, text) != null) {
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                mStart.settle(500);
                return;
            }
        }
        throw new AssertionError("no list item " + text);
    }

    /**
     * Matches by substring and does not check visibility, while find needs an exact trimmed match
     * on a shown view.
     */
    static View findPart(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findPart(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void logIn(String name, String password) throws Exception {
        if (!(mStart.top() instanceof LoginActivity)) {
            say("taps 登录 on the 动态 tab");
            tapText("登录");
            mStart.runUntilSomethingHappens();
        }
        Activity login = mStart.top();
        ListView accounts = (ListView) login.findViewById(R.id.history_list);
        // Looks in the history list only for the main account, using the name recorded at its last
        // successful login. With no history list, the login form is filled in directly.
        View item = accounts == null || !name.equals(mName) ? null : find(accounts, mListedName);
        // A history list is shown but the account is not in it, so a new account is added before
        // the form is filled in.
        if (accounts != null && item == null) {
            say("taps 添加新账号");
            tap(login.findViewById(R.id.add_new_account));
            mStart.settle(500);
        } else if (item != null) {
            say("taps " + mListedName + " among the accounts used before");
            // Climbs to the list's direct child, because getPositionForView and performItemClick
            // need the item row rather than its inner text view.
            while (item.getParent() != accounts) {
                item = (View) item.getParent();
            }
            int position = accounts.getPositionForView(item);
            accounts.performItemClick(item, position, accounts.getItemIdAtPosition(position));
            mStart.settle(500);
            mStart.show(login);
        }
        say("types " + name + " / " + password + " and taps login");
        ((EditText) login.findViewById(R.id.account)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        tap(login.findViewById(R.id.login));
        // Waits up to 50 rounds of settle(200) for the login screen to start finishing, which
        // marks a successful login.
        for (int i = 0; i < 50 && !login.isFinishing(); i++) {
            mStart.settle(200);
        }
        // A login screen that is still open means the login was refused. It prints the latest
        // toast and the total toast count, then presses back.
        if (!login.isFinishing()) {
            say("login screen stays; toast: " + ShadowToast.getTextOfLatestToast() + " of " + ShadowToast.shownToastCount());
            mStart.show(login);
            login.onBackPressed();
        } else if (name.equals(mName)) {
            // Stores the user name as the app keeps it after login, so that the next login can
            // find it in the history list.
            mListedName = YNoteApplication.getInstance().getUserName();
        }
        while (mStart.runUntilSomethingHappens()) {
            // the login screen closes, the main screen comes back (or, with the login backed out of, closes)
        }
        // The screen is shown only while StartApp still reports running, because backing out of
        // the login can close the app.
        if (mStart.running()) {
            mStart.show(mStart.top());
        }
    }

    void writeNote(String text) throws Exception {
        say("taps the desktop shortcut for a new text note");
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), ShortcutEntryActivity.class);
        // The action and the "shortcut.type" extra make ShortcutEntryActivity take its
        // create-text-note path.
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
        // Pulls from a point at the horizontal centre, 20 px below the refresh layout's top on
        // screen.
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends 20 moves 20 ms apart, each 30 px lower than the one before, so the last move is at
        // y + 600 after 400 ms. The up event then comes at y + 600 after 500 ms, which makes a 600
        // px downward drag.
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 30, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, y + 600, 0));
        // Gives the sync thirty rounds of settle(300) before the main screen is shown.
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
        // Confirms in a dialog only when one is showing. button1 is the dialog's positive button.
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

    /**
     * Throws when the view is null or not shown, so a missing or hidden target fails the run at
     * once.
     */
    void tap(View view) throws Exception {
        if (view == null || !view.isShown()) {
            throw new AssertionError("nothing to tap: " + view);
        }
        // Walks from the view up its parents. A non-clickable view that is a direct child of an
        // AdapterView is tapped as a list item through performItemClick. The walk stops at the
        // first clickable view.
        for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof AdapterView && !item.isClickable()) {
                // an item of a list: the list hands the tap on
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                mStart.settle(300);
                return;
            }
            if (item.isClickable()) {
                break;
            }
        }
        // Otherwise the click goes to the nearest clickable view, starting with the view itself.
        // When nothing up the chain is clickable, the topmost View ancestor receives the
        // performClick.
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        mStart.settle(300);
    }

    /** Taps the view showing the text (in a dialog first), waiting up to 9 s for it to show. */
    void tapText(String text) throws Exception {
        View found = null;
        for (int i = 0; i < 30 && found == null; i++) {
            // Searches a showing dialog before the activity's window, so a dialog button wins over
            // the same text behind it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                found = find(dialog.getWindow().getDecorView(), text);
            }
            if (found == null) {
                found = find(mStart.top().getWindow().getDecorView(), text);
            }
            if (found == null) {
                mStart.settle(300);
            }
        }
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" on screen");
        }
        tap(found);
    }

    /**
     * Skips hidden views together with their subtrees. It returns the first shown TextView,
     * depth-first, whose trimmed text equals the given text exactly.
     */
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
