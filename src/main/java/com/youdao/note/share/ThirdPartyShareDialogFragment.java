/*
 * Bottom-anchored share dialog that turns taps on channel buttons into SHARE_TYPE codes for a
 * ThirdPartyShareListener and can switch to a panel for editing share permissions. Callers set the
 * enable flags, title and SharePermissionState before the dialog is shown. onCreateDialog builds
 * the window and wires the clicks, and onActivityCreated reads the flags once to set what is
 * visible. The static sShareMap links view ids to share codes and drives both the click
 * registration and the lookup in onClick. The bottom button toggles: inside the permission panel
 * it returns to the share list and reports the edited state, otherwise it dismisses the dialog.
 */
package com.youdao.note.share;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.utils.social.WXUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ThirdPartyShareDialogFragment extends YNoteDialogFragment implements View.OnClickListener, ShareSchema {

    private Drawable mTitleDrawable;
    private String mTitle;
    /**
     * Its text changes to finish when the permission panel opens and back to cancel when the panel
     * closes.
     */
    private Button mCompleteBtn;

    /**
     * onThirdPartyShare receives the SHARE_TYPE code of the tapped button. onSharePermissionChange
     * receives the holder's edited state when the panel closes, but only if modification is
     * enabled.
     */
    public interface ThirdPartyShareListener {
        void onThirdPartyShare(ThirdPartyShareDialogFragment fragment, int shareTo);

        void onSharePermissionChange(SharePermissionState state);
    }

    private ThirdPartyShareListener mShareListener;

    public void setThirdPartyShareListener(ThirdPartyShareListener listener) {
        mShareListener = listener;
    }

    /**
     * Keys are view ids in third_party_share_dialog_view and values are SHARE_TYPE codes. Every
     * key must resolve to a view, because onCreateDialog calls setOnClickListener on each lookup
     * without a null check. SHARE_TYPE_NONE has no entry; the share_none button gets its own
     * listener instead.
     */
    private static final Map<Integer, Integer> sShareMap;

    static {
        // Double-brace initialization creates an anonymous HashMap subclass. That subclass
        // inherits Serializable from HashMap, so it declares its own serialVersionUID.
        sShareMap = new HashMap<Integer, Integer>() {
            private static final long serialVersionUID = -3020881735782225521L;

            {
                put(R.id.share_yx, SHARE_TYPE.SHARE_TYPE_YX);
                put(R.id.share_yx_friend, SHARE_TYPE.SHARE_TYPE_YX_TL);
                put(R.id.share_wx, SHARE_TYPE.SHARE_TYPE_WX);
                put(R.id.share_wx_friend, SHARE_TYPE.SHARE_TYPE_WX_TL);
                put(R.id.share_wqq, SHARE_TYPE.SHARE_TYPE_QQ_WB);
                put(R.id.share_mail, SHARE_TYPE.SHARE_TYPE_MAIL);
                put(R.id.share_sina, SHARE_TYPE.SHARE_TYPE_SINA_WB);
                put(R.id.share_link, SHARE_TYPE.SHARE_TYPE_LINK);
                put(R.id.share_cqq, SHARE_TYPE.SHARE_TYPE_QQ);
                put(R.id.share_qq_zone, SHARE_TYPE.SHARE_TYPE_QQ_ZONE);
                put(R.id.share_more, SHARE_TYPE.SHARE_TYPE_MORE);
                put(R.id.share_qrcode, SHARE_TYPE.SHARE_TYPE_QRCODE);
                put(R.id.share_corp, SHARE_TYPE.SHARE_TYPE_CORP);
                put(R.id.share_long_image, SHARE_TYPE.SHARE_TYPE_LONG_IMAGE);
                put(R.id.share_mail_master, SHARE_TYPE.SHARE_TYPE_MAIL_MASTER);
                put(R.id.share_wps, SHARE_TYPE.SHARE_TYPE_WPS);
            }
        };
    }

    /**
     * Button and permission-section visibility is computed from these flags in onActivityCreated.
     * Setting them after that point changes no view, except where stopModifyPermission,
     * updatePermissionSetting and updatePermissionStateView read a flag again.
     */
    private boolean mMailEnable = true;
    private boolean mQREnable = true;
    private boolean mCorpEnable = false;
    private boolean mLongImageEnable = false;
    private boolean mLinkEnable = true;
    private boolean mMoreEnable = true;
    private boolean mMailMasterEnable = false;
    private boolean mIsShowCollabView = false;
    private boolean mIsShowCommentView = false;
    private boolean mIsShowSearchView = false;
    private boolean mIsModifyPermissionEnable = false;
    private boolean mWpsEnable = false;

    public void setMailEnable(boolean enable) {
        mMailEnable = enable;
    }

    public void setQREnable(boolean enable) {
        mQREnable = enable;
    }

    public void setCorpEnable(boolean enable) {
        mCorpEnable = enable;
    }

    public void setLongImageEnable(boolean enable) {
        mLongImageEnable = enable;
    }

    public void setLinkEnable(boolean enable) {
        mLinkEnable = enable;
    }

    public void setMoreEnable(boolean enable) {
        mMoreEnable = enable;
    }

    public void setMailMasterEnable(boolean enable) {
        mMailMasterEnable = enable;
    }

    public void setShowCollabView(boolean enable) {
        mIsShowCollabView = enable;
    }

    public void setShowCommentView(boolean enable) {
        mIsShowCommentView = enable;
    }

    public void setShowSearchView(boolean enable) {
        // The search row stays off whenever isSearchEngineSettingEnabled() on mYNote returns
        // false, whatever the caller passes.
        mIsShowSearchView = enable && mYNote.isSearchEngineSettingEnabled();
    }

    public void setModifyPermissionEnable(boolean enable) {
        mIsModifyPermissionEnable = enable;
    }

    public void setWpsEnable(boolean enable) {
        mWpsEnable = enable;
    }

    /**
     * The permission summary text is built from this field. The holder edits the object returned
     * by copy() instead.
     */
    private SharePermissionState mSharePermissionState;

    public void setPermissionSetting(SharePermissionState state) {
        mSharePermissionState = state;
    }

    /**
     * Both values are applied in initTitle; the drawable is placed to the left of the text.
     */
    public void setTitle(String title, Drawable drawable) {
        mTitle = title;
        mTitleDrawable = drawable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // requestFeature must come before setContentView, because Android refuses window features
        // once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own drawing shows around the
        // content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(R.style.shareDialogWindowAnim);
        dialog.setContentView(R.layout.third_party_share_dialog_view);
        // Starts from the window's current attributes and overrides only gravity and size, which
        // makes a full-width sheet as tall as its content, pinned to the bottom edge.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Every mapped button shares this fragment as its click listener; onClick tells the
        // buttons apart by looking up the view id.
        Set<Integer> idSet = sShareMap.keySet();
        for (Integer id : idSet) {
            dialog.findViewById(id).setOnClickListener(this);
        }
        mCompleteBtn = (Button) dialog.findViewById(R.id.share_none);
        // While the permission panel is visible, this closes the panel and commits the edits;
        // otherwise it closes the whole dialog.
        mCompleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSettingPremission()) {
                    stopModifyPermission();
                } else {
                    dismiss();
                }
            }
        });
        // These four views are hidden by startModifyPermission and shown again by
        // stopModifyPermission.
        mThirdPartyShareScrollView = dialog.findViewById(R.id.third_party_share_scrollview);
        mInnerShareScrollView = dialog.findViewById(R.id.inner_share_scrollview);
        mPermissionDivider = dialog.findViewById(R.id.permission_divider);
        mThirdPartyDivider = dialog.findViewById(R.id.share_third_party_divider);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        showOrHideSpecifiedShareMenu();
        showOrHideWxShareMenus();
        showOrHidePermissionSettingView();
        initDialogHeight();
        initTitle();
    }

    private void showOrHideSpecifiedShareMenu() {
        Dialog dialog = getDialog();
        // The wqq and mail buttons are always hidden; each other optional button follows its own
        // flag, and buttons not listed here keep their layout visibility.
        dialog.findViewById(R.id.share_wqq).setVisibility(View.GONE);
        dialog.findViewById(R.id.share_mail).setVisibility(View.GONE);
        dialog.findViewById(R.id.share_qrcode).setVisibility(mQREnable ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.share_corp).setVisibility(mCorpEnable ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.share_long_image).setVisibility(mLongImageEnable ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.share_link).setVisibility(mLinkEnable ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.share_more).setVisibility(mMoreEnable ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.share_mail_master).setVisibility(mMailMasterEnable ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.share_wps).setVisibility(mWpsEnable ? View.VISIBLE : View.GONE);
    }

    private void showOrHideWxShareMenus() {
        // Both buttons get the same visibility from a single WXUtils.isWXSupported() check.
        int visibility = WXUtils.isWXSupported() ? View.VISIBLE : View.GONE;
        Dialog dialog = getDialog();
        dialog.findViewById(R.id.share_wx).setVisibility(visibility);
        dialog.findViewById(R.id.share_wx_friend).setVisibility(visibility);
    }

    private void showOrHidePermissionSettingView() {
        Dialog dialog = getDialog();
        // The permission section is built only when at least one row is requested and a state
        // exists. For example, mIsShowCommentView true with mSharePermissionState null takes the
        // else branch. In that case mPermissionText and the holder stay null, so the summary
        // update does nothing and isSettingPremission returns false.
        if ((mIsShowCollabView || mIsShowCommentView || mIsShowSearchView) && mSharePermissionState != null) {
            dialog.findViewById(R.id.permission_setting_state_layout).setVisibility(View.VISIBLE);
            mPermissionModifyBtn = dialog.findViewById(R.id.permission_setting_modify);
            // When modification is disabled the modify button is hidden, so the panel cannot be
            // opened and its rows can only be viewed.
            mPermissionModifyBtn.setVisibility(mIsModifyPermissionEnable ? View.VISIBLE : View.GONE);
            mPermissionModifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startModifyPermission();
                }
            });
            mPermissionText = (TextView) dialog.findViewById(R.id.permission_setting_text);
            mPermissionSettingLayout = dialog.findViewById(R.id.permission_setting_layout);
            // The holder is created once here; row visibility is set first, then the state and
            // enabled flags are loaded.
            mPermissionSettingHolder = new PermissionSettingHolder(mPermissionSettingLayout);
            mPermissionSettingHolder.setViewVisible(mIsShowCollabView, mIsShowCommentView, mIsShowSearchView);
            mPermissionSettingHolder.setData(mSharePermissionState, mIsModifyPermissionEnable);
            updatePermissionStateView();
        } else {
            dialog.findViewById(R.id.permission_setting_state_layout).setVisibility(View.GONE);
        }
    }

    private void initDialogHeight() {
        // Fixes the root view's height to its first measured size. Later visibility swaps between
        // the share list and the permission panel then keep the same dialog height, because the
        // layout no longer wraps its content.
        final View rootView = getDialog().findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                int height = rootView.getHeight();
                // Early layout passes can report 0, so the listener stays registered until a
                // positive height arrives and then removes itself.
                if (height > 0) {
                    ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                    lp.height = height;
                    rootView.setLayoutParams(lp);
                    // removeOnGlobalLayoutListener exists from JELLY_BEAN on; older releases only
                    // have the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    private void initTitle() {
        TextView titleView = (TextView) getDialog().findViewById(R.id.title);
        titleView.setText(mTitle);
        if (mTitleDrawable != null) {
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to its intrinsic size first.
            mTitleDrawable.setBounds(0, 0, mTitleDrawable.getIntrinsicWidth(), mTitleDrawable.getIntrinsicHeight());
            titleView.setCompoundDrawables(mTitleDrawable, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        Integer type = sShareMap.get(v.getId());
        if (type != null && mShareListener != null) {
            // The listener is told first; logging follows only for six channels: WX, WX_TL,
            // SINA_WB, QQ, QQ_ZONE and MORE.
            mShareListener.onThirdPartyShare(this, type);
            LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
            LogReporter logReporter = LogReporter.getInstance();
            String param = null;
            String reportParam = null;
            switch(type) {
                case SHARE_TYPE.SHARE_TYPE_WX:
                    param = "WeChatShareTimes";
                    reportParam = "WeChatShare";
                    break;
                case SHARE_TYPE.SHARE_TYPE_WX_TL:
                    param = "WeChatMomentsShareTimes";
                    reportParam = "WeChatMomentsShare";
                    break;
                case SHARE_TYPE.SHARE_TYPE_SINA_WB:
                    param = "WeiboShareTimes";
                    reportParam = "WeiboShare";
                    break;
                case SHARE_TYPE.SHARE_TYPE_QQ:
                    param = "QQShareTimes";
                    reportParam = "QQShare";
                    break;
                case SHARE_TYPE.SHARE_TYPE_QQ_ZONE:
                    param = "QzoneShareTimes";
                    reportParam = "QzoneShare";
                    break;
                case SHARE_TYPE.SHARE_TYPE_MORE:
                    param = "MoreShareTimes";
                    reportParam = "MoreShare";
                    break;
                default:
                    break;
            }
            // For a logged channel such as SHARE_TYPE_WX, one tap adds a time under the counter
            // name to the LogRecorder and one ACTION entry under the report name to the
            // LogReporter; other channels leave param null and log nothing.
            if (param != null) {
                logRecorder.addTime(param);
                logReporter.addLog(LogType.ACTION, reportParam);
            }
        }
    }

    /*
     * Permission Setting View
     */
    private View mThirdPartyShareScrollView;
    private View mInnerShareScrollView;
    /**
     * The modify button, summary text, panel layout and holder are assigned only when
     * showOrHidePermissionSettingView builds the section; otherwise they stay null. The two scroll
     * views and the two dividers are always looked up in onCreateDialog.
     */
    private View mPermissionModifyBtn;
    private View mPermissionSettingLayout;
    private PermissionSettingHolder mPermissionSettingHolder;
    private View mPermissionDivider;
    private View mThirdPartyDivider;
    private TextView mPermissionText;

    private boolean isSettingPremission() {
        // Returns false when the panel was never built, so the bottom button then simply dismisses
        // the dialog.
        return (mPermissionSettingLayout != null && mPermissionSettingLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Can only be reached through mPermissionModifyBtn, which exists only after the panel is
     * built, so every field used here is set.
     */
    private void startModifyPermission() {
        final int animationOffset = 900;
        mThirdPartyShareScrollView.setVisibility(View.GONE);
        mInnerShareScrollView.setVisibility(View.GONE);
        mPermissionDivider.setVisibility(View.GONE);
        mThirdPartyDivider.setVisibility(View.GONE);
        mPermissionModifyBtn.setVisibility(View.GONE);
        mPermissionSettingLayout.setVisibility(View.VISIBLE);
        // The panel slides in from 900 pixels to the right of its place to its final position over
        // 200 ms; the share list has already been hidden by the preceding lines.
        TranslateAnimation animation = new TranslateAnimation(animationOffset, 0, 0, 0);
        animation.setDuration(200);
        mPermissionSettingLayout.startAnimation(animation);
        mPermissionText.setText(R.string.share_permission_modify);
        mCompleteBtn.setText(R.string.finish);
    }

    private void stopModifyPermission() {
        mThirdPartyShareScrollView.setVisibility(View.VISIBLE);
        mInnerShareScrollView.setVisibility(View.VISIBLE);
        mPermissionDivider.setVisibility(View.VISIBLE);
        mThirdPartyDivider.setVisibility(View.VISIBLE);
        // The modify button comes back only if modification is enabled, the same rule used when
        // the section was built.
        mPermissionModifyBtn.setVisibility(mIsModifyPermissionEnable ? View.VISIBLE : View.GONE);
        mPermissionSettingLayout.setVisibility(View.GONE);
        mCompleteBtn.setText(R.string.cancel);
        // The summary is rebuilt from mSharePermissionState, not from the holder's edited state.
        // The listener receives the holder's state and can push a new one back through
        // updatePermissionSetting.
        updatePermissionStateView();
        if (mShareListener != null && mIsModifyPermissionEnable) {
            mShareListener.onSharePermissionChange(mPermissionSettingHolder.getPermissionState());
        }
    }

    /**
     * Can be called before the panel exists. The state is then only stored.
     */
    public void updatePermissionSetting(SharePermissionState state) {
        mSharePermissionState = state;
        // Once the panel exists, setData replaces the holder's working state, which discards any
        // toggles not yet reported, before the summary is refreshed.
        if (mPermissionSettingHolder != null) {
            mPermissionSettingHolder.setData(state, mIsModifyPermissionEnable);
        }
        updatePermissionStateView();
    }

    /**
     * getString needs an attached fragment, so nothing is updated before attach or after detach,
     * or while the permission panel has not been built.
     */
    private void updatePermissionStateView() {
        if (isAdded() && mPermissionText != null) {
            // The text is built in this order: the share_permission prefix, then enable or disable
            // followed by edit and a comma if the collab row is shown, then enable or disable
            // followed by note_comment if the comment row is shown. The search row never appears
            // in the summary.
            StringBuilder text = new StringBuilder(getString(R.string.share_permission));
            if (mIsShowCollabView) {
                if (mSharePermissionState.isCollabEnable()) {
                    text.append(getString(R.string.enable));
                } else {
                    text.append(getString(R.string.disable));
                }
                text.append(getString(R.string.edit)).append(",");
            }
            if (mIsShowCommentView) {
                if (mSharePermissionState.isCommentEnable()) {
                    text.append(getString(R.string.enable));
                } else {
                    text.append(getString(R.string.disable));
                }
                text.append(getString(R.string.note_comment));
            }
            mPermissionText.setText(text);
        }
    }

    /**
     * Holds the three switch rows of the permission panel and the working state they edit; the
     * fragment reads that state through getPermissionState when the panel closes.
     */
    private class PermissionSettingHolder {
        private YNotePreference mCollabView;
        private View mCollabDivider;
        private YNotePreference mCommentView;
        private View mCommentDivider;
        private YNotePreference mSearchEngineView;
        private SharePermissionState mPermissionState;
        private View mSearchEngineDivider;

        public PermissionSettingHolder(View view) {
            mSearchEngineView = (YNotePreference) view.findViewById(R.id.search_engine_enable);
            // Each row's background is cleared and its title set; only the search row also gets a
            // subtitle.
            mSearchEngineView.setBackgroundDrawable(null);
            mSearchEngineView.setTitle(R.string.search_engine_enable);
            mSearchEngineView.setSubTitle(R.string.search_engine_enable_desc);
            mSearchEngineDivider = view.findViewById(R.id.search_engine_divider);
            mCollabView = (YNotePreference) view.findViewById(R.id.collab_enable);
            mCollabView.setBackgroundDrawable(null);
            mCollabView.setTitle(R.string.collab_enable);
            mCollabDivider = view.findViewById(R.id.collab_divider);
            mCommentView = (YNotePreference) view.findViewById(R.id.comment_enable);
            mCommentView.setBackgroundDrawable(null);
            mCommentView.setTitle(R.string.comment_enable);
            mCommentDivider = view.findViewById(R.id.comment_divider);
        }

        /**
         * Each row is shown or hidden together with its divider.
         */
        public void setViewVisible(boolean isShowCollabView, boolean isShowCommentView, boolean isShowSearchView) {
            mCollabView.setVisibility(isShowCollabView ? View.VISIBLE : View.GONE);
            mCollabDivider.setVisibility(isShowCollabView ? View.VISIBLE : View.GONE);
            mCommentView.setVisibility(isShowCommentView ? View.VISIBLE : View.GONE);
            mCommentDivider.setVisibility(isShowCommentView ? View.VISIBLE : View.GONE);
            mSearchEngineView.setVisibility(isShowSearchView ? View.VISIBLE : View.GONE);
            mSearchEngineDivider.setVisibility(isShowSearchView ? View.VISIBLE : View.GONE);
        }

        /**
         * Loads the rows from the object returned by state.copy(), and each row's listener writes
         * later toggles into that object. isModifyEnable decides whether the rows can be changed
         * at all.
         */
        public void setData(SharePermissionState state, final boolean isModifyEnable) {
            mPermissionState = state.copy();
            mSearchEngineView.setChecked(mPermissionState.isSearchEngineEnable());
            mSearchEngineView.setEnabled(isModifyEnable);
            mSearchEngineView.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mPermissionState.setSearchEngineEnable(isChecked);
                }
            });
            mCollabView.setChecked(mPermissionState.isCollabEnable());
            mCollabView.setEnabled(isModifyEnable);
            mCollabView.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mPermissionState.setCollabnable(isChecked);
                    // when collab is enabled, comment can not be disabled
                    mCommentView.setChecked(mPermissionState.isCommentEnable() || isChecked);
                    // The comment row becomes editable again only when collab is unchecked and
                    // modification is allowed.
                    mCommentView.setEnabled(isModifyEnable && !isChecked);
                }
            });
            // The same collab rule applies at load time: with collab true and comment false, the
            // comment row shows checked and disabled even when isModifyEnable is true.
            mCommentView.setChecked(mPermissionState.isCommentEnable() || mPermissionState.isCollabEnable());
            mCommentView.setEnabled(isModifyEnable && !mPermissionState.isCollabEnable());
            mCommentView.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mPermissionState.setCommentEnable(isChecked);
                }
            });
        }

        public SharePermissionState getPermissionState() {
            // Returns the working object itself, not a snapshot, so later toggles also change what
            // a caller already received.
            return mPermissionState;
        }
    }
}
