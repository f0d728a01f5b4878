/*
 * Builds the About page of the settings screen: onCreateView inflates the layout once, and a
 * series of init methods each wire one row of it to a click action. Two hidden tap counters share
 * one handler. Taps on the logo or the version line restart a 500 ms Timer, and when it fires the
 * handler reads the run's count, acts if it reached five, and resets it. The Weibo row runs a
 * chain of calls. onFollowSinaClicked either starts an SSO login, whose result comes back through
 * onActivityResult and re-enters it, or calls checkFollowSina. That leads to followSinaShowDialog
 * and finally followSina. Other rows open the market, a website, the license page, an intro video
 * or info dialogs.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LicenseActivity;
import com.youdao.note.activity2.SsoLoginActivity;
import com.youdao.note.activity2.VideoPlayerActivity;
import com.youdao.note.activity2.delegate.CheckUpdateDelegate;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.LoginResult;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.network.CheckFollowSinaTask;
import com.youdao.note.task.network.FollowSinaTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.social.SinaSsoUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SettingAboutFragment extends YNoteFragment implements
        Consts.VIDEO_CONSTS {
    /**
     * Inflated layout that every init method searches for its views, so it must be assigned before
     * any of them run.
     */
    private View root;

    private TextView mSurveyTextView;

    /**
     * Number of logo taps in the current run; a tap within interval of the previous one adds one,
     * any slower tap restarts it at 1.
     */
    private int count = 0;

    /**
     * Time in milliseconds of the most recent logo tap, compared against the next tap's time.
     */
    private long firstTime = 0;

    /**
     * Milliseconds that serve both as the longest gap that keeps a tap run going and as the delay
     * before the run is evaluated.
     */
    private long interval = 500;

    private Timer delayTimer;

    private TimerTask task;

    /**
     * Message codes that let the single handler tell a logo run from a version-line run.
     */
    private static final int MSG_REPEAT_CLICK = 10000;

    private static final int MSG_REPEAT_VERSION_CLICK = 10001;

    /**
     * Run length that toggles testing mode; the handler checks with >=, so six or more quick taps
     * count too.
     */
    private static final int MATCHED_CLICK_COUNT = 5;

    private static final int MATCHED_VERSION_CLICK_COUNT = 5;

    /**
     * Market URI prefix; initRate appends the package name to it.
     */
    public static String SEND_TO_MARKET_HEADER = "market://details?id=";

    /**
     * Version-line counterparts of count, firstTime, interval, delayTimer and task, updated the
     * same way by the version click listener and versionDelay.
     */
    private int versionClickCount = 0;

    private long versionFirstClickTime = 0;

    private long versionClickInternal = 500;

    private Timer versionDelayTimer;

    private TimerTask versionTimerTask;

    private View mLogoView;

    /**
     * Timer tasks run on the Timer's own thread and only post a message here, so the counters are
     * read, acted on and reset through this handler rather than on that background thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Example: logo taps at 0, 300, 600, 900 and 1200 ms give count 5; the timer fires at
            // 1700 ms and testing mode flips; with only four taps nothing happens except the
            // reset.
            if (msg.what == MSG_REPEAT_CLICK) {
                if (count >= MATCHED_CLICK_COUNT) {
                    mYNote.switchTestingMode();
                    int msgID = mYNote.isTestingModeEnable() ? R.string.open_testing_mode
                            : R.string.close_testing_mode;
                    UIUtilities.showToast(mYNote, msgID);
                }
                // Cancel the Timer created by the last tap and reset the count, so the next tap
                // begins a fresh run.
                delayTimer.cancel();
                count = 0;
            } else if (msg.what == MSG_REPEAT_VERSION_CLICK) {
                // Five or more quick taps on the version line show the vendor string as a toast;
                // shorter runs are dropped.
                if (versionClickCount >= MATCHED_VERSION_CLICK_COUNT) {
                    UIUtilities.showToast(mYNote, "vender:"
                            + mYNote.getVendor());
                }
                versionDelayTimer.cancel();
                versionClickCount = 0;
            }
        }
    };

    /**
     * When true, a follow goes ahead without the confirmation dialog; it is set only after a Sina
     * login finishes while this page is showing.
     */
    private boolean mSinaAuthInThisPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_setting_about, null);
        // Cleared each time the view is created, so a page opened anew always confirms before
        // following.
        mSinaAuthInThisPage = false;
        init();
        initVersion();
        initCheckForUpdate();
        initRate();
        initFollowSina();
        initWebsite2();
        initGroupVideo();
        initLicenseTerm();
        initWebsite();
        initAboutShorthand();
        return root;
    }

    private void init() {
        ScrollView sv = (ScrollView) root.findViewById(R.id.scroll_view);
        UIUtilities.setNeverOverScroll(sv);

        mLogoView = root.findViewById(R.id.about_logo);
        mLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long secondTime = System.currentTimeMillis();
                // A tap that comes at most interval ms after the previous one extends the run;
                // e.g. a gap of 400 ms adds one, a gap of 600 ms restarts at 1.
                if (secondTime - firstTime <= interval) {
                    count++;
                } else {
                    count = 1;
                }
                // Restart the evaluation timer so the handler only sees the run after the taps
                // stop for interval ms.
                delay();
                firstTime = secondTime;
            }
        });
    }

    private void initVersion() {
        TextView view = (TextView) root
                .findViewById(R.id.SettingAboutFragment_Version);
        // The version line shows the package version name inside the CurrentVersion string
        // resource.
        view.setText(getString(R.string.SettingAboutFragment_CurrentVersion,
                mYNote.getPackageVersionName()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long secondClickTime = System.currentTimeMillis();
                // Same run rule as the logo: a gap of at most versionClickInternal ms keeps
                // counting.
                if (secondClickTime - versionFirstClickTime <= versionClickInternal) {
                    versionClickCount++;
                } else {
                    versionClickCount = 1;
                }
                versionDelay();
                versionFirstClickTime = secondClickTime;
            }
        });
    }

    private void initCheckForUpdate() {
        // With app updates disabled, both the row and its divider are hidden and no update
        // delegate is added.
        if (!mYNote.isAppUpdateEnable()) {
            root.findViewById(R.id.SettingAboutFragment_CheckForUpdate)
                    .setVisibility(View.GONE);
            root.findViewById(R.id.SettingAboutFragment_CheckForUpdate_divider)
                    .setVisibility(View.GONE);
        } else {
            // The delegate is added as a view-less fragment tagged with its simple class name; the
            // row's click handler later fetches it through getDelegate by class and asks it to
            // check for an update.
            CheckUpdateDelegate checkUpdate = new CheckUpdateDelegate();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(checkUpdate, checkUpdate.getClass().getSimpleName());
            ft.commit();

            View view = root
                    .findViewById(R.id.SettingAboutFragment_CheckForUpdate);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDelegate(CheckUpdateDelegate.class).checkUpdate();
                }
            });
        }
    }

    private void initRate() {
        View rateView = root.findViewById(R.id.SettingAboutFragment_Rate);
        // The rate row opens the market page for the app's package; it is hidden when scoring is
        // not available.
        if (mYNote.isAppScoreAvailable()) {
            rateView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mYNote.sendUrl(
                            getActivity(),
                            SEND_TO_MARKET_HEADER + "com.youdao.note");
                }
            });
        } else {
            rateView.setVisibility(View.GONE);
        }
    }

    private void followSina(String accessToken) {
        // Follow task whose callbacks report the outcome as a toast; a false result counts as a
        // failure just like an exception.
        FollowSinaTask task = new FollowSinaTask(accessToken) {
            @Override
            protected void onSucceed(Boolean result) {
                if (result)
                    UIUtilities.showToast(getActivity(), R.string.follow_succeed);
                else
                    UIUtilities.showToast(getActivity(), R.string.follow_failed);
            }

            @Override
            protected void onFailed(Exception e) {
                try {
                    // Only a ServerException whose error info is JSON with a tpcode of 20506 shows
                    // the already-following toast; any other exception type, unparsable text or
                    // missing tpcode throws here and lands in the catch as a plain failure.
                    String errorInfo = ((com.youdao.note.exceptions.ServerException) e)
                            .getErrorInfo();
                    if ((new JSONObject(errorInfo)).getInt("tpcode") == 20506)
                        UIUtilities.showToast(getActivity(), R.string.follow_already);
                    else
                        UIUtilities.showToast(getActivity(), R.string.follow_failed);
                } catch (Exception e1) {
                    UIUtilities.showToast(getActivity(), R.string.follow_failed);
                }
            }
        };
        task.execute();
    }

    private void followSinaShowDialog(final String userName,
            final String accessToken) {
        // When the flag is true, following starts at once without asking. Otherwise, while the
        // page is still shown, the user confirms in a dialog titled with the Weibo user name.
        if (mSinaAuthInThisPage) {
            followSina(accessToken);
        } else if (getActivity() != null) {
            // The follow_sina_title resource holds a format slot that receives the Weibo user
            // name.
            String title = String.format(getResources().getString(
                    R.string.follow_sina_title), userName);
            Dialog dialog = new YNoteDialogBuilder(getActivity())
                    .setTitle(title)
                    .setPositiveButton(
                            getResources().getString(R.string.follow),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Follow first, then close the dialog; cancel only closes it.
                                    followSina(accessToken);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).create();

            dialog.show();
        }
    }

    private void checkFollowSina(final String userName,
            final String accessToken, String uid) {
        // Activity captured when the check starts; both callbacks use this reference rather than
        // calling getActivity again.
        final Activity activity = getActivity();
        CheckFollowSinaTask task = new CheckFollowSinaTask(accessToken, uid) {

            @Override
            protected void onSucceed(Boolean result) {
                // False means the user does not follow yet, so the follow step runs (with or
                // without the dialog); true only shows the already-following toast.
                if (result == false)
                    followSinaShowDialog(userName, accessToken);
                else
                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.follow_already),
                            Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailed(Exception e) {
                // The network-settings dialog is built on every failure but shown only on a CMWAP
                // connection.
                AlertDialog dialog = new YNoteDialogBuilder(activity)
                        .setMessage(R.string.cmwap_network_error_msg)
                        .setPositiveButton(R.string.cmwap_button_settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        try {
                                            // On API levels above GINGERBREAD_MR1 the general
                                            // settings screen opens, on older ones the wireless
                                            // settings screen; any exception from starting it is
                                            // ignored.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                                activity.startActivity(new Intent(
                                                        Settings.ACTION_SETTINGS));
                                            } else {
                                                activity.startActivity(new Intent(
                                                        Settings.ACTION_WIRELESS_SETTINGS));
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cmwap_button_later,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).create();

                // On a CMWAP connection the user is offered the network settings; on any other
                // network the failure only shows the login_error toast.
                if (NetworkUtils.isCmwap(activity)) {
                    dialog.show();
                } else {
                    Toast.makeText(activity,
                            activity.getResources().getString(R.string.login_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

        };
        task.execute();
    }

    private void onFollowSinaClicked() {
        // The Sina authorization stored in the local data source decides between logging in and
        // going straight to the follow check.
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        AuthMeta meta = dataSource.getAuthMetaByType(AuthMeta.TYPE_SINA);
        mSinaAuthInThisPage = false;
        // No stored Sina authorization: log in through SSO in verify-only mode without changing
        // the app's login state, with request code SINA_AUTH.
        if (meta == null) {
            Intent intent = new Intent(getActivity(), SsoLoginActivity.class);
            intent.putExtra("bundle_login_mode", LoginResult.MODE_SINA);
            intent.putExtra("is_just_verify", true);
            intent.putExtra("is_modify_login_status", false);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.SINA_AUTH);
        } else {
            mSinaAuthInThisPage = false;
            String uid = meta.getUserId();
            // The stored user id may carry a "sina" prefix that is stripped before the check, e.g.
            // "sina12345" becomes "12345"; ids without it pass unchanged.
            if (uid.startsWith("sina")) {
                uid = uid.substring(4);
            }
            checkFollowSina(meta.getUserName(), meta.getAccessToken(), uid);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Sina login started above is stored, and the follow goes on without asking again.
        // The flag is set after onFollowSinaClicked clears it; the check answers later.
        if (requestCode == ActivityConsts.REQUEST_CODE.SINA_AUTH && resultCode == Activity.RESULT_OK
                && data != null) {
            // The login result is saved before re-entering, so onFollowSinaClicked now finds the
            // stored authorization.
            SinaSsoUtils.saveLoginResultToDB((LoginResult) data.getSerializableExtra("logininfo"),
                    mDataSource);
            // With the authorization now stored, onFollowSinaClicked takes the check branch rather
            // than starting the login again.
            onFollowSinaClicked();
            mSinaAuthInThisPage = true;
        }
    }

    private void initFollowSina() {
        root.findViewById(R.id.SettingAboutFragment_Weibo).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The first-time flag is cleared and the press is logged before the follow
                        // flow starts.
                        mYNote.setIsFirstTimeFollowSina(false);
                        mLogRecorder.addPressFollowWeiboTimes();
                        onFollowSinaClicked();
                    }
                });
    }

    private void initWebsite2() {
        root.findViewById(R.id.SettingAboutFragment_Website2)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mYNote.sendUrl(getActivity(), "http://note.youdao.com");
                    }
                });
    }

    private void initGroupVideo() {
        root.findViewById(R.id.SettingAboutFragment_Group_Video)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // No network shows a toast; Wi-Fi plays the video at once; any other
                        // connection asks first through showWifiDialog.
                        if (!mYNote.isNetworkAvailable()) {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.group_video_no_network),
                                    Toast.LENGTH_SHORT).show();
                        } else if (mYNote.isWifiAvailable()) {
                            showVideo();
                        } else {
                            showWifiDialog();
                        }
                    }
                });
    }

    private void initLicenseTerm() {
        root.findViewById(R.id.SettingAboutFragment_LicenseTerm)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Explicit intent to the license screen, started on the hosting activity.
                        Intent it = new Intent();
                        it.setClass(getActivity(), LicenseActivity.class);
                        getActivity().startActivity(it);
                    }
                });
    }

    private void initWebsite() {
        root.findViewById(R.id.SettingAboutFragment_Website)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same site URL as the second website row; both go through sendUrl on the
                        // application object.
                        mYNote.sendUrl(getActivity(), "http://note.youdao.com");
                    }
                });
    }

    private void initAboutShorthand() {
        root.findViewById(R.id.setting_about_fragment_shorthand)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAboutShorthandDialog();
                    }
                });
    }

    private void showAboutShorthandDialog() {
        // Info dialog showing the shorthand text with one OK button; back also closes it because
        // it is cancelable.
        new YNoteDialogBuilder(getActivity())
                .setMessage(R.string.about_asr_shorthand)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(true).create().show();
    }

    /**
     * Only the newest pending task may fire: the previous one is cancelled and a new one is
     * scheduled interval ms after this tap. Taps at 0 and 300 ms thus leave a single message due
     * at 800 ms.
     */
    private void delay() {
        if (task != null)
            task.cancel();
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_REPEAT_CLICK);
                handler.sendMessage(message);
            }
        };
        delayTimer = new Timer();
        delayTimer.schedule(task, interval);
    }

    /**
     * Version-line copy of delay, using versionTimerTask and posting MSG_REPEAT_VERSION_CLICK
     * versionClickInternal ms after the last tap.
     */
    private void versionDelay() {
        if (versionTimerTask != null)
            versionTimerTask.cancel();
        versionTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = handler
                        .obtainMessage(MSG_REPEAT_VERSION_CLICK);
                handler.sendMessage(message);
            }
        };
        versionDelayTimer = new Timer();
        versionDelayTimer.schedule(versionTimerTask, versionClickInternal);
    }

    private void showVideo() {
        // Starts the player activity with the intro video URL in the video_url extra.
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.putExtra("video_url",
                "http://note.youdao.com/mobile-video-intro");
        startActivity(intent);
    }

    private void showWifiDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        // Shown only off Wi-Fi: the positive button plays the video anyway, the negative one just
        // closes the dialog.
        builder.setMessage(R.string.group_video_wifi_title)
                .setCancelable(true)
                .setPositiveButton(R.string.group_video_wifi_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog, int id) {
                                showVideo();
                            }
                        })
                .setNegativeButton(R.string.group_video_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        // Any exception from show is printed and swallowed instead of reaching the click handler.
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending logo-run task, so a run still waiting when the page stops never
        // reaches the handler.
        if (task != null)
            task.cancel();
    }
}
