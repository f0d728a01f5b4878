/*
 * Stateless UI helpers used from activities, services and background threads. Toasts are either
 * shown directly or posted to the main looper, and showToastInServiceIfNeed picks one path by
 * comparing the current looper with the main one. Other helpers show or hide the soft keyboard,
 * fade views in or out, color a span of text, turn off overscroll, and capture a WebView into a
 * bitmap for thumbnails. One helper also toasts a storage-full message when an exception reports
 * no space left.
 */
package com.youdao.note.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

/**
 * Useful utilities for UI tasks
 */
public class UIUtilities {
    private UIUtilities() {
        // Default constructor
    }

    /**
     * Show Toast Safely
     *
     * @param context
     * @param resId
     */
    public static void showToast(Context context, int resId) {
        showToast(context, resId, false);
    }

    public static void showToast(Context context, String info) {
        showToast(context, info, false);
    }

    /**
     * Exceptions from building or showing the toast are caught and their stack trace printed, so a
     * failed toast never reaches the caller; the int overload below swallows them silently.
     */
    public static void showToast(Context context, String info, boolean isLong) {
        int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        try {
            Toast.makeText(context, info, duration).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showToast(Context context, int resId, boolean isLong) {
        int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        try {
            Toast.makeText(context, resId, duration).show();
        } catch (Exception ex) {
            // Toast failures are ignored
        }
    }

    public static void showToastInService(final Context context, final int resId) {
        showToastInService(context, resId, false);
    }

    public static void showToastInService(final Context context, final int resId, final boolean isLong) {
        // Posting to the main looper lets callers on any thread, such as a service's worker, show
        // a toast, because the toast is then created on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastInServiceIfNeed(final Context context, final int resId) {
        // On the main thread the toast is shown at once; elsewhere it is posted, so the call works
        // from either kind of thread.
        if (isMainThread()) {
            showToast(context, resId);
        } else {
            showToastInService(context, resId);
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void hideInputMethod(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager method = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (method != null) {
            method.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void makeViewGone(final View view) {
        // Views that are already GONE are skipped, so repeated calls do not restart the fade.
        if (view != null && view.getVisibility() != View.GONE) {
            Animation disapearAnimation =
                    AnimationUtils.loadAnimation(YNoteApplication.getInstance(), R.anim.disappear);
            disapearAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only when the fade ends; setting GONE first would hide
                    // the view before any animation could be seen.
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(disapearAnimation);
        }
    }

    public static void makeViewVisiable(final View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            Animation appearAnimation =
                    AnimationUtils.loadAnimation(YNoteApplication.getInstance(), R.anim.appear);
            appearAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The view must be VISIBLE when the animation starts, otherwise the fade-in
                    // would run on a view that is not drawn.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            view.startAnimation(appearAnimation);
        }
    }

    public static void showSoftKeyboard(final Context context, final View mNewNoteBookName) {
        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // that has one, normally the UI thread; the request is sent 100 ms later rather than at
        // once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(mNewNoteBookName, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * 从当前Activity显示键盘
     *
     * @param activity
     */
    public static void showSoftKeyboard(Activity activity, android.os.IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInputFromWindow shows the keyboard if it is hidden and hides it if it is
        // shown, so calling this while it is open closes it.
        imm.toggleSoftInputFromWindow(windowToken, InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 当键盘从当前View弹起时，才会隐藏
     *
     * @param context
     * @param view
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED, such as by the
        // toggle above.
        im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideSoftKeyboard(Context context, android.os.IBinder winToken) {
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(winToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideSoftKeyboard(Activity activity) {
        // getCurrentFocus returns null when no view has focus, and then nothing is hidden.
        View v = activity.getCurrentFocus();
        if (v != null) {
            hideSoftKeyboard(activity, v.getWindowToken());
        }
    }

    public static CharSequence setTextColor(CharSequence str, int begin, int end, int color) {
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        // begin and end are character offsets into str; for "hello" with 1 and 3 only "el" is
        // colored, and out-of-range offsets make setSpan throw. SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge uncolored.
        style.setSpan(new ForegroundColorSpan(color), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    public static void setNeverOverScroll(ViewGroup vg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (vg != null) {
                vg.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }
    }

    public static Bitmap getThumbDataFromWebView(final Activity activity, WebView webview, final int width, final int height) {
        Bitmap src = getBitmapFromWebView(activity, webview);
        if (null == src) {
            return null;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(src, width, height, true);
        // The source is recycled only when it is a separate temporary bitmap: createScaledBitmap
        // may return the source itself when the size already matches, and the drawing cache
        // belongs to the WebView, so recycling either would break later drawing.
        if (src != bitmap && src != webview.getDrawingCache()) {
            src.recycle();
        }
        return bitmap;
    }

    public static Bitmap getBitmapFromWebView(final Activity activity, WebView webview) {
        // The view's drawing cache is returned as is when present; otherwise the page is rendered
        // through capturePicture into a new bitmap.
        Bitmap src = webview.getDrawingCache();
        if (null == src) {
            Picture pic = webview.capturePicture();
            DisplayMetrics metr = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metr);
            if (null == pic) {
                Log.e("MailShare", "pic is null");
                return null;
            }
            int width = pic.getWidth();
            int height = pic.getHeight();

            int displayHeight = metr.heightPixels;
            // Height is capped at half the display height while the width stays the picture's
            // width; for a 1920-pixel display and a 5000-pixel page, 960 rows are drawn, covering
            // only the top of the page.
            if (displayHeight / 2 < height) {
                height = displayHeight / 2;
            }

            src = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(src);
            pic.draw(canvas);
        }
        return src;
    }

    public static void checkException(Context context, Exception e) {
        if (e != null) {
            e.printStackTrace();
            String message = e.getMessage();
            // Only exceptions whose message contains "No space left" produce the device-full
            // toast; others are just printed.
            if (message != null && message.contains("No space left")) {
                UIUtilities.showToast(context, R.string.device_space_full);
            }
        }
    }
}
