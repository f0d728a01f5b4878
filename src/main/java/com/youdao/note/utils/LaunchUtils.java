/*
 * Static helpers for home-screen shortcuts, for checking or restoring which activity and task is
 * in front, and for opening group files. Shortcut code builds one target intent per action in
 * getTargetIntent, checks the launcher's favorites table with hasShortCut, then broadcasts an
 * install or uninstall intent, so adding and removing must build identical intents and names. Task
 * helpers read the running-task list from ActivityManager. One piece of shared state, the last top
 * activity class, has to be recorded through setTopActivity before moveToFront can return to it;
 * until then moveToFront opens MainActivity.
 */
package com.youdao.note.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.corp.wxapi.WXEntryActivity;
import com.youdao.corp.wxapi.WXPayEntryActivity;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.SplashActivity;
import com.youdao.note.activity2.TransparetMainEntryActivity;
import com.youdao.note.activity2.YNoteBrowserEntry;
import com.youdao.note.activity2.group.GroupActivity;
import com.youdao.note.activity2.group.GroupFileViewerActivity;
import com.youdao.note.activity2.group.GroupImageFileViewerActivity;
import com.youdao.note.activity2.group.GroupNoteViewerActivity;
import com.youdao.note.activity2.group.GroupTableFileViewerActivity;
import com.youdao.note.activity2.group.P2PActivity;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.group.CheckGroupFileTask;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;

import java.util.HashSet;
import java.util.List;

public class LaunchUtils {
    public static final String ACTION_VIEW_NOTE_SHORTCUT = "VIEW_NOTE_SHORTCUT";
    public static final String SHORTCUT_CREATE_NOTE = "com.youdao.note.action.creatnote.shortcut";

    private static final int MAX_RECENT_RUNNING_APPS = 20;

    /**
     * Looks for a favorites row whose title equals name and whose stored intent equals
     * intent.toUri(0), first in the launcher provider and then in the launcher2 provider. It
     * returns true on the first match. A null cursor, meaning the provider is absent, counts as no
     * match. The cursor is closed on every path before the next query or return.
     */
    public static boolean hasShortCut(Intent intent, Context context, String name) {
        String uriStr = "content://com.android.launcher.settings/favorites?notify=true";
        final Uri CONTENT_URI = Uri.parse(uriStr);
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, null,
                "title=? and intent=?", new String[] { name, intent.toUri(0) },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        cursor = resolver.query(Uri.parse("content://com.android.launcher2.settings/favorites?notify=true"), null,
                "title=? and intent=?", new String[] { name, intent.toUri(0) },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Removes the to-do, handwriting and recording create-note shortcuts, each under its label
     * plus the note suffix and the intent from getTargetIntent.
     */
    public static void removeInneedShortCut() {
        final YNoteApplication ynApp = YNoteApplication.getInstance();
        removeShortcut(ynApp, R.string.todo_note, "com.youdao.note.action.CREATE_TODO");
        removeShortcut(ynApp, R.string.handwrite_note, "com.youdao.note.action.CREATE_HANDWRITE");
        removeShortcut(ynApp, R.string.record_note, "com.youdao.note.action.CREATE_RECORD");
    }

    public static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static final String[] actions = {"com.youdao.note.action.CREATE_TEXT","com.youdao.note.action.CREATE_GALLARY","com.youdao.note.action.CREATE_SNAPSHOT", "com.youdao.note.action.CREATE_SCAN_TEXT"};
    public static final String SHORTCUT_TYPE = "com.youdao.note.action.shortcut.type";
    public static final int VIEW_NOTE_SHORTCUT = 0;
    public static final int CREATE_NOTE_SHORTCUT = 1;
    public static final int GROUP_SHORTCUT = 2;
    public static final int APP_SHORTCUT = 3;
    /**
     * Shows a dialog of create-note shortcut checkboxes, pre-checked from preferences, and on OK
     * applies every box at once. checkBoxIds, TEXT, ICON and actions are parallel arrays indexed
     * by i, so they must keep the same order and length (four).
     */
    public static void onShortcutSettingClick(final YNoteApplication ynApp,
            final Activity activity) {
        final View layout = activity.getLayoutInflater().inflate(
                R.layout.shortcut_listview_for_createnote, null);
        // The scan row is only hidden, so its checkbox is still read and applied on OK like the
        // others.
        if(!ynApp.isSupportScanOcr()) {
            layout.findViewById(R.id.scan_layout).setVisibility(View.GONE);
        }
        final int[] checkBoxIds = new int[] { R.id.text_note_checkbox,
                R.id.gallary_note_checkbox, R.id.camera_note_checkbox,
                R.id.scantext_note_checkbox};
        final int[] TEXT = new int[] {R.string.text_note, R.string.gallary_note,R.string.camera_note, R.string.scantext_note};
        final int[] ICON = new int[] {R.drawable.ic_launcher_text,R.drawable.ic_launcher_gallary,R.drawable.ic_launcher_snapshot, R.drawable.ic_launcher_scantext};
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ynApp);
        for (int i = 0; i < checkBoxIds.length; i++) {
            CheckBox cb = (CheckBox) layout.findViewById(checkBoxIds[i]);
            // Preference key is the action string plus "quickshortcut", for example
            // "com.youdao.note.action.CREATE_TEXT" gives
            // "com.youdao.note.action.CREATE_TEXTquickshortcut"; the OK handler writes the same
            // key.
            final String key = actions[i] + "quickshortcut";
            if (sp.getBoolean(key, false)) {
                cb.setChecked(true);
            }
        }
        new YNoteDialogBuilder(activity)
                .setTitle(R.string.select_shortcut_to_show)
                .setPositiveButton(R.string.ok,
 new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isTipsShown = false;
                        for (int i = 0; i < checkBoxIds.length; i++) {
                            CheckBox cb = (CheckBox) layout.findViewById(checkBoxIds[i]);
                            String shortcutName;
                            // Scan-text uses its bare label while the others append the note
                            // suffix; removeShortcut builds the name with the same rule, so both
                            // sides must change together.
                            if(actions[i].equals("com.youdao.note.action.CREATE_SCAN_TEXT")) {
                                shortcutName = ynApp.getResources().getString(TEXT[i]);
                            } else {
                                shortcutName = ynApp.getResources().getString(
                                        TEXT[i])
                                        + ynApp.getResources().getString(
                                                R.string.note);
                            }
                            if (cb.isChecked()) {
                                // Checked boxes are (re)installed and unchecked ones uninstalled
                                // each time, and addShortcut skips any shortcut hasShortCut
                                // already finds.
                                addShortcut(ynApp, shortcutName, actions[i], ICON[i], CREATE_NOTE_SHORTCUT, "");
                                isTipsShown = true;
                                sp.edit().putBoolean(actions[i]+ "quickshortcut", true).commit();
                            } else {
                                removeShortcut(ynApp, TEXT[i], actions[i]);
                                sp.edit().putBoolean(actions[i]+ "quickshortcut", false).commit();
                            }
                        }
                        // The tip toast appears only when at least one box was checked and the app
                        // still reports this as the first time; the flag is cleared before the
                        // toast so it shows once.
                        if (isTipsShown && ynApp.isFirstAddShortcutToCreateNote()) {
                            ynApp.setNotisFirstAddShortcutToCreateNote();
                            Toast.makeText(ynApp, R.string.add_shortcut_to_createnote_tips, Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).setView(layout)
                .show();
    }

    /**
     * Returns true only when an install broadcast was sent. It returns false when the shortcut
     * already exists or when any exception is thrown, which is printed rather than passed on.
     * APP_SHORTCUT launches SplashActivity as a launcher entry. Every other type uses
     * getTargetIntent(action), and VIEW_NOTE_SHORTCUT also adds the user id, note id and name.
     */
    public static boolean addShortcut(final YNoteApplication ynApp,
            final String shortcutName, final String action, final int iconId, final int type, final String noteId) {
        boolean ret = false;
        try {
            Intent targetIntent = null;
            if(type == APP_SHORTCUT) {
                targetIntent = new Intent(Intent.ACTION_MAIN);
                targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                targetIntent.setClass(ynApp, SplashActivity.class);
            } else {
                targetIntent = getTargetIntent(action);
                if (type == VIEW_NOTE_SHORTCUT) {
                    targetIntent.putExtra("user_id", ynApp.getUserId_2());
                    targetIntent.putExtra("noteid", noteId);
                    targetIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                            shortcutName);
                }
            }
            // The existence check uses the fully built intent, extras included, because the
            // launcher compares against the stored intent URI.
            if (!hasShortCut(targetIntent, ynApp, shortcutName)) {
                Intent shortcut = new Intent(
                        "com.android.launcher.action.INSTALL_SHORTCUT");
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
                // "duplicate" set to false asks the launcher not to create a second copy of the
                // same shortcut.
                shortcut.putExtra("duplicate", false);
                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(ynApp, iconId);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                ynApp.sendBroadcast(shortcut);
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Every create-note shortcut shares the action "com.youdao.shortcut.action", and the concrete
     * action rides in the SHORTCUT_TYPE extra. NEW_TASK is set because launchers start shortcuts
     * from outside an activity, and CLEAR_TOP drops activities above an existing instance.
     */
    private static Intent getTargetIntent(final String action) {
        Intent targetIntent = new Intent();
        targetIntent.putExtra(SHORTCUT_TYPE, action);
        targetIntent.setAction("com.youdao.shortcut.action");
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return targetIntent;
    }

    /**
     * The name is the label plus the "note" suffix, except for scan-text, which uses the bare
     * label. A shortcut is removed only if it was
     * installed under exactly that name and intent.
     */
    private static void removeShortcut(final YNoteApplication ynApp,
            final int nameResId, final String action) {
        // Built with the same helper as addShortcut so the intent URI matches what hasShortCut
        // compares against.
        Intent targetIntent = getTargetIntent(action);
        final String name = "com.youdao.note.action.CREATE_SCAN_TEXT".equals(action)
                ? ynApp.getResources().getString(nameResId)
                : ynApp.getResources().getString(nameResId)
                + ynApp.getResources().getString(R.string.note);
        if (hasShortCut(targetIntent, ynApp, name)) {
            Intent shortcut = new Intent(
                    "com.android.launcher.action.UNINSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
            ynApp.sendBroadcast(shortcut);
        }
    }

    /**
     * Asks for just one running task, the front one, and returns its top activity, or null when
     * the list is empty.
     */
    private static ComponentName getTopActivityComponent(Context context) {
        List<ActivityManager.RunningTaskInfo> tasksInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            return tasksInfo.get(0).topActivity;
        }

        return null;
    }

    /**
     * A substring test, so any class whose name contains "com.youdao.note", in any package, counts
     * as on top.
     */
    public static boolean isYNoteActivityOnTop(Context context){
        ComponentName topComponent = getTopActivityComponent(context);
        if (topComponent != null) {
            return topComponent.getClassName().contains("com.youdao.note");
        }

        return false;
    }

    /**
     * Exact class-name match, so subclasses or other group screens return false.
     */
    public static boolean isYnoteGroupActivityOnTop(Context context){
        ComponentName topComponent = getTopActivityComponent(context);
        if (topComponent != null) {
            String topActivityName = topComponent.getClassName();
            return topActivityName.equals(GroupActivity.class.getName());
        }
        return false;
    }

    public static boolean isYnoteP2PActivityOnTop(Context context){
        ComponentName topComponent = getTopActivityComponent(context);
        if (topComponent != null) {
            String topActivityName = topComponent.getClassName();
            return topActivityName.equals(P2PActivity.class.getName());
        }
        return false;
    }


    /**
     * setFlags replaces every existing flag, leaving only CLEAR_TOP when isClearTop is true.
     */
    private static final Intent getBaseIntent(final Context context, final boolean isClearTop) {
        Intent intent = new Intent();
        intent.setClass(context, TransparetMainEntryActivity.class);
        if (isClearTop) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    private static final Intent getIntentViewAllNote(final Context context, final boolean isClearTop) {
        Intent intent = getBaseIntent(context, isClearTop);
        intent.setAction("action_view_all_note");
        return intent;
    }

    public static final void startMainActivityViewAllNote(final Context context, final boolean isClearTop) {
        context.startActivity(getIntentViewAllNote(context, isClearTop));
    }

    /**
     * Opens a group file in the viewer that matches its domain. A locally cached meta is used
     * directly unless it is marked removed. With no cached meta and a network connection, it shows
     * a non-cancelable loading dialog, runs CheckGroupFileTask and returns; on success it calls
     * itself again so the lookup reruns.
     */
    public static final void startActivityOpenGroupFile(final Context context, final long groupId, final long fileId) {
        final YNoteProgressDialog isLoadingPd = new YNoteProgressDialog(context);
        isLoadingPd.setMessage(context.getResources().getString(R.string.is_loading));
        isLoadingPd.setCancelable(false);

        final DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        GroupNoteMeta groupNoteMeta = dataSource.getGroupNoteMetaById(fileId);
        boolean fileExist = false;
        if (groupNoteMeta != null) {
            fileExist = !dataSource.isRemovedGroupFile(groupNoteMeta);
        } else {
            if (YNoteApplication.getInstance().isNetworkAvailable()) {
                isLoadingPd.show();
                CheckGroupFileTask checkTask = new CheckGroupFileTask(groupId, fileId){
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        isLoadingPd.dismiss();
                        if (result) {
                            startActivityOpenGroupFile(context, groupId, fileId);
                        } else {
                            // A failed check shows "file does not exist" only when the task
                            // reports the file missing, and a network error otherwise.
                            int textResId = isFileNotExist() ? R.string.groupfile_notexist : R.string.access_network_error;
                            UIUtilities.showToast(context, textResId);
                        }
                    }
                };
                checkTask.execute();
                return ;
            } else {
                // With no cache and no network, fileExist stays false, so after this toast the
                // code falls through to the "file does not exist" toast below.
                UIUtilities.showToast(context, R.string.network_error);
            }
        }

        if (fileExist) {
            // File and table domains load the matching GroupFileMeta by file id and version and
            // pass that on, while notes pass the GroupNoteMeta itself. Any other domain starts
            // nothing and shows nothing.
            if (groupNoteMeta.getDomain() == GroupFileMeta.DOMAIN_FILE) {
                Class<?> targetClass = groupNoteMeta.isImage() ? GroupImageFileViewerActivity.class : GroupFileViewerActivity.class;
                Intent intent = new Intent(context, targetClass);
                GroupFileMeta groupFileMeta = dataSource.getGroupFileMetaById(groupNoteMeta.getFileID(), groupNoteMeta.getVersion());
                intent.putExtra("BUNDLE_GROUP_FILE_META", groupFileMeta);
                context.startActivity(intent);
            } else if (groupNoteMeta.getDomain() == GroupFileMeta.DOMAIN_TABLE) {
                Intent intent = new Intent(context, GroupTableFileViewerActivity.class);
                GroupFileMeta groupFileMeta = dataSource.getGroupFileMetaById(groupNoteMeta.getFileID(), groupNoteMeta.getVersion());
                intent.putExtra("BUNDLE_GROUP_FILE_META", groupFileMeta);
                context.startActivity(intent);
            } else if(groupNoteMeta.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
                Intent intent = new Intent(context, GroupNoteViewerActivity.class);
                intent.putExtra("BUNDLE_GROUP_NOTE_META", groupNoteMeta);
                context.startActivity(intent);
            }
        } else {
            UIUtilities.showToast(context, R.string.groupfile_notexist);
        }
    }

    // Tasks whose base activity is one of these are not treated as the app's own task
    private static final HashSet<String> FILTER_SET = new HashSet<String>();
    static {
        FILTER_SET.add(YNoteBrowserEntry.class.getName());

        FILTER_SET.add(WXEntryActivity.class.getName());
        FILTER_SET.add(WXPayEntryActivity.class.getName());
    }


    /**
     * Returns the first activity that resolves for MAIN plus LAUNCHER in the given package. It
     * returns null when the package is not installed or has no launcher activity, for example a
     * service-only package.
     */
    public static ComponentName getAppComponentName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(pi.packageName);

        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        ResolveInfo ri = apps.isEmpty() ? null : apps.get(0);
        ComponentName cn = null;
        if (ri != null) {
            String pn, cs;
            pn = ri.activityInfo.packageName;
            cs = ri.activityInfo.name;
            Intent i = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            cn = new ComponentName(pn, cs);
        }

        return cn;
    }

    /**
     * wakeUpAppSuccess runs after an existing task was moved to the front. bootUpApp runs when no
     * usable task was found and the caller asked to start anyway.
     */
    public static interface LaunchAppCallback{
        public void wakeUpAppSuccess();
        public void bootUpApp();
    }

    /**
     * Targets this app's own package; when no task can be brought forward and startAnyWay is true,
     * MainActivity is started fresh.
     */
    public static void launchYoudaoNote(final Context context, boolean startAnyWay){
        launchAppByPkgName(context, context.getPackageName(), startAnyWay, new LaunchAppCallback() {

            @Override
            public void wakeUpAppSuccess() {
                //do nothing, youdao is wake up successful
            }

            @Override
            public void bootUpApp() {
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     *
     * @param targetPkgName   the target package to launch
     * @param startAnyWay   whether to start target pkg any way,
     */
    public static void launchAppByPkgName(Context context, final String targetPkgName, boolean startAnyWay, LaunchAppCallback callback){
        // Looks through up to MAX_RECENT_RUNNING_APPS running tasks for the first whose base
        // activity is in targetPkgName and not in FILTER_SET, and moves it to the front together
        // with home. The loop stops at that first candidate even if moving it raised
        // NoSuchMethodError. In that case isTaskExist stays false, so bootUpApp can still run. Any
        // other exception is logged and no callback runs.
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // get the info from the currently running task
            List<ActivityManager.RunningTaskInfo> runTasks = am.getRunningTasks(MAX_RECENT_RUNNING_APPS);

            boolean isTaskExist = false;
            for (ActivityManager.RunningTaskInfo runTask : runTasks) {
                final String pkgName = runTask.baseActivity.getPackageName();
                if(!targetPkgName.equals(pkgName) || FILTER_SET.contains(runTask.baseActivity.getClassName())) {
                    continue;
                }
                try {
                    am.moveTaskToFront(runTask.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    isTaskExist = true;
                    if(callback != null){
                        callback.wakeUpAppSuccess();
                    }
                } catch (NoSuchMethodError e) {
                	L.e(LaunchUtils.class, e);
                }
                break;
            }


            if(!isTaskExist && startAnyWay && callback != null){
                callback.bootUpApp();
            }
        } catch (Exception e) {
            L.e(LaunchUtils.class, "launch ynote failed", e);
        }

    }

    /**
     * 最后栈顶的activity类型
     */
    private static Class mTopActivity;
    public static void setTopActivity(Activity activity){
        if(activity != null){        	
            LaunchUtils.mTopActivity = activity.getClass();
        }else{
            LaunchUtils.mTopActivity = null;
        }
    }
    /**
     * Starts the recorded top activity class, or MainActivity when none was recorded, with
     * SINGLE_TOP so an instance already on top receives the intent instead of a new copy. A
     * missing activity is logged, not thrown.
     */
    public static void moveToFront(Context ctx){
        Intent intent = new Intent();
        if(mTopActivity == null){
            intent.setClass(ctx, MainActivity.class);
        }else{
            intent.setClass(ctx, mTopActivity);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			L.e(LaunchUtils.class, "God knows what happened.", e);
		}
    }

    /**
     * 如果当前任务栈内没有主页面，则insert一个主页面，确保用户有返回主页的能力
     */
    public static void bringTopActivityToFront(Activity activity){
        try {
            ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo info = runningTaskInfos.get(0);
            // Returns early when the front task has more than two activities and its base is not
            // this activity. Otherwise, for example with a task of two activities or one rooted at
            // this activity, TransparetMainEntryActivity starts in a cleared task, which replaces
            // that task's activities. Any exception, including an empty task list, is printed and
            // ignored.
            if (info.numActivities > 2 && !info.baseActivity.equals(activity.getComponentName())) {
                return;
            }
            Intent intent = new Intent(activity, TransparetMainEntryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
