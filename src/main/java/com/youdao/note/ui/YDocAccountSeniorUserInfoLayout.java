/*
 * Shows the account header for premium accounts, switching between a logged-in layout (space, vip
 * and sign-in areas) and a logged-out layout that only offers a login button. Views are inflated
 * and looked up during the base constructor. updateInfo runs the base update first, then toggles
 * the extra views as one group through switchUserInfoLayoutState. It also refreshes the vip tip,
 * which becomes an expiry warning when AccountUtils reports expiry within seven days.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.utils.AccountUtils;

public class YDocAccountSeniorUserInfoLayout extends YDocAccountUserInfoLayout {

    /**
     * These fields are assigned in initViews, which the base constructor calls, so they are set by
     * the time construction finishes.
     */
    private View rootView;
    private View mSpaceAreaView;
    private View mVipAndSignInView;
    private ImageView mUserPhotoLeftEmptyView;
    private TextView mClickToLoginButton;
    private View mButtonDivider;
    private TextView mVipItemTipsView;

    public YDocAccountSeniorUserInfoLayout(Context context) {
        this(context, null);
    }

    public YDocAccountSeniorUserInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateView(Context context) {
        super.inflateView(context);
        inflate(context, R.layout.ydoc_accout_senior_user_info_layout, this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        rootView = findViewById(R.id.ydoc_acount_senior_user_layout);
        mClickToLoginButton = (TextView) findViewById(R.id.click_to_login);
        mVipAndSignInView = findViewById(R.id.vip_and_sign_in);
        mSpaceAreaView = findViewById(R.id.space_area);
        mButtonDivider = findViewById(R.id.space_btn_divider);
        mUserPhotoLeftEmptyView = (ImageView) findViewById(R.id.empty_for_user_head_center);

        TextView functionView = (TextView) mVipViewArea.findViewById(R.id.function);
        functionView.setText(R.string.ydoc_account_item_vip_function);
        // Kept in a field because updateVipStateInfo rewrites this tip on every logged-in update.
        mVipItemTipsView = (TextView) mVipViewArea.findViewById(R.id.tips);
        mVipItemTipsView.setText(R.string.ydoc_account_item_vip_tips);

        mSignInViewArea = findViewById(R.id.sign_in);
        functionView = (TextView) mSignInViewArea.findViewById(R.id.function);
        functionView.setText(R.string.ydoc_account_item_sign_function);
        TextView tipsView = (TextView) mSignInViewArea.findViewById(R.id.tips);
        tipsView.setText(R.string.ydoc_account_item_sign_tips);
    }

    @Override
    public void updateInfo() {
        super.updateInfo();
        // When logged out, the base update has skipped the name, space and vip setup. This branch
        // therefore resets the head to the default image, drawn without any mask since nobody is
        // logged in, and routes the login button to the same photo-click callback.
        if (ynote.isLogin()) {
            rootView.setBackgroundColor(getResources().getColor(R.color.ydoc_account_senior_user_bg_color));
            switchUserInfoLayoutState(View.VISIBLE);
            updateVipStateInfo();
        } else {
            setImageBitmap(null);
            mClickToLoginButton.setOnClickListener(new TextView.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onUserPhotoClick();
                    }
                }
            });
            switchUserInfoLayoutState(View.GONE);
        }
    }

    /**
     * Shows or hides every logged-in element together, while the login button takes the opposite
     * state: passing GONE shows it, and passing VISIBLE hides it.
     */
    private void switchUserInfoLayoutState(int state) {
        mSpaceAreaView.setVisibility(state);
        mButtonDivider.setVisibility(state);
        mVipAndSignInView.setVisibility(state);
        mUserPhotoRightArrowView.setVisibility(state);

        mUserPhotoLeftEmptyView.setVisibility(state);
        mUserNameView.setVisibility(state);
        mClickToLoginButton.setVisibility(state == GONE ? VISIBLE : GONE);
    }

    public void updateVipStateInfo() {
        if (AccountUtils.checkVipExpireStateInSevenDays()) {
            String vipTime = getResources().getString(R.string.label_vip_will_expire);
            final Spannable span = new SpannableString(vipTime);
            // Colors only the first character of the warning label red; the inclusive start flag
            // lets text inserted at that position pick up the color too.
            span.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            mVipItemTipsView.setText(span);
        } else {
            mVipItemTipsView.setText(R.string.ydoc_account_item_vip_tips);
        }
    }
}
