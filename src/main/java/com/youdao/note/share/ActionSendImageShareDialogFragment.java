/*
 * Shows a bottom sheet of installed apps that accept an image through ACTION_SEND, limited to four
 * fixed package names, and forwards the image URI to the one tapped. The URI is kept in the
 * fragment arguments so the dialog can be rebuilt; onCreateDialog builds a bare full-width window,
 * then onActivityCreated wires the scroll view, fills the share layout and switches to an empty
 * message if no app matched. Taps on two of the packages also bump usage counters before the share
 * intent launches.
 */
package com.youdao.note.share;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.MultipleLineLayout;

import java.util.ArrayList;
import java.util.List;

public class ActionSendImageShareDialogFragment extends YNoteDialogFragment {

    private static final String PKG_NAME_WX = "com.tencent.mm";
    private static final String PKG_NAME_WEIBO = "com.sina.weibo";
    private static final String PKG_NAME_YIXIN = "im.yixin";
    private static final String PKG_NAME_QQ = "com.tencent.mobileqq";
    private static final String KEY_IMAGE_URL = "image_url";

    /**
     * Allow-list; it filters query results but does not set their order, which follows what the
     * package manager returns.
     */
    private static final List<String> SHARE_LIST_PKG_NAME = new ArrayList<>();

    static {
        SHARE_LIST_PKG_NAME.add(PKG_NAME_QQ);
        SHARE_LIST_PKG_NAME.add(PKG_NAME_YIXIN);
        SHARE_LIST_PKG_NAME.add(PKG_NAME_WX);
        SHARE_LIST_PKG_NAME.add(PKG_NAME_WEIBO);
    }

    private View mEmptyView;
    private ScrollView mScrollView;
    private MultipleLineLayout mShareLayout;

    private Uri mImageUrl;

    /**
     * Queries every activity that accepts ACTION_SEND for any image type, with no extra match
     * flags.
     */
    private List<ResolveInfo> getActionSendAppInfo() {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        List<ResolveInfo> appInfos = getYNoteActivity().getPackageManager().queryIntentActivities(
                intent, 0);
        return appInfos;
    }

    public ActionSendImageShareDialogFragment() {
    }

    /**
     * The URI is also written into the arguments because onCreateDialog reads it from there, which
     * keeps it across recreation through the no-argument constructor.
     */
    public ActionSendImageShareDialogFragment(Uri imageUrl) {
        mImageUrl = imageUrl;
        Bundle args = new Bundle();
        args.putParcelable(KEY_IMAGE_URL, imageUrl);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mImageUrl = getArguments().getParcelable(KEY_IMAGE_URL);
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // requestFeature must come before setContentView below, or the platform throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent background leaves only the layout's own drawing; the attributes below
        // anchor the window bottom left at full width and content height.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setWindowAnimations(R.style.shareDialogWindowAnim);
        dialog.setContentView(R.layout.action_send_image_share_dialog_view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.gravity = Gravity.LEFT |   Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: checkEmptyView reads mShareLayout and mScrollView, which the two calls
        // before it assign.
        initScrollView();
        initShareLayout();
        checkEmptyView();
    }

    private void checkEmptyView() {
        mEmptyView = getDialog().findViewById(R.id.empty_text);
        if (mShareLayout.getChildCount() > 0) {
            mScrollView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mScrollView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void initShareLayout() {
        final Dialog dialog = getDialog();
        mShareLayout = (MultipleLineLayout) dialog.findViewById(R.id.share_layout);
        View cancelView = dialog.findViewById(R.id.share_none);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        PackageManager packageManager = getYNoteActivity().getPackageManager();
        List<ResolveInfo> appInfos = getActionSendAppInfo();
        // A view is added only for apps in the allow-list; package and class are captured so the
        // tap targets that exact activity.
        for (ResolveInfo ri : appInfos) {
            final String pkgName = ri.activityInfo.packageName;
            if (!SHARE_LIST_PKG_NAME.contains(pkgName)) {
                continue;
            }
            final String className = ri.activityInfo.name;
            View view = LayoutInflater.from(getYNoteActivity()).inflate(R.layout.image_share_dialog_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.app_icon);
            imageView.setImageDrawable(ri.loadIcon(packageManager));
            TextView textView = (TextView) view.findViewById(R.id.app_name);
            textView.setText(ri.loadLabel(packageManager));
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only PKG_NAME_WX and PKG_NAME_WEIBO have counters; for the other two
                    // packages both types stay null and nothing is logged.
                    String recorderType = null;
                    String reporterType = null;
                    if (TextUtils.equals(pkgName, PKG_NAME_WX)) {
                        recorderType = "PicShareToWeChatTimes";
                        reporterType = "PicShareToWeChat";
                    } else if (TextUtils.equals(pkgName, PKG_NAME_WEIBO)) {
                        recorderType = "PicShareToWeiboTimes";
                        reporterType = "PicShareToWeibo";
                    }
                    if (recorderType != null && reporterType != null) {
                        mYNote.getLogRecorder().addTime(recorderType);
                        LogReporter.getInstance().addLog(LogType.ACTION, reporterType);
                    }
                    dismiss();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // An explicit component skips the system chooser and opens the chosen activity
                    // directly.
                    intent.setComponent(new ComponentName(pkgName, className));
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, mImageUrl);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            mShareLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void initScrollView() {
        mScrollView = (ScrollView) getDialog().findViewById(R.id.share_content);
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Zero height means layout has not sized the view yet; returning early keeps the
                // listener for the next pass.
                if (mScrollView.getHeight() == 0) {
                    return;
                }
                // Caps the list at two thirds of DEFAULT_SCREEN_HEIGHT; with a value of 1920 that
                // cap is 1280, and a taller list scrolls inside it.
                if (mScrollView.getHeight() > (YNoteApplication.DEFAULT_SCREEN_HEIGHT * 2 / 3)) {
                    ViewGroup.LayoutParams lp = mScrollView.getLayoutParams();
                    lp.height = YNoteApplication.DEFAULT_SCREEN_HEIGHT * 2 / 3;
                    mScrollView.setLayoutParams(lp);
                }
                // The listener removes itself after its first sized pass; before Jelly Bean only
                // the older remove method exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
}
