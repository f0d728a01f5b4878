/*
 * Fills the shared account header for non-premium accounts. The base constructor calls inflateView
 * and then initViews, so this class first adds its own layout to itself. After the base class has
 * looked up the shared views, it labels the vip and sign-in rows.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.youdao.corp.R;

public class YDocAccountGeneralUserInfoLayout extends YDocAccountUserInfoLayout {

    public YDocAccountGeneralUserInfoLayout(Context context) {
        this(context, null);
    }

    public YDocAccountGeneralUserInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateView(Context context) {
        super.inflateView(context);
        inflate(context, R.layout.ydoc_accout_general_user_info_layout, this);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The vip row gets the non-vip wording, and both tips use the general-tips color resource.
        // These lookups rely on the base initViews having already set mVipViewArea and
        // mSignInViewArea.
        TextView functionView = (TextView) mVipViewArea.findViewById(R.id.function);
        functionView.setText(R.string.ydoc_account_item_unvip_function);
        TextView tipsView = (TextView) mVipViewArea.findViewById(R.id.tips);
        tipsView.setText(R.string.ydoc_account_item_unvip_tips);
        tipsView.setTextColor(getResources().getColor(R.color.mine_button_general_tips_text_clolor));

        functionView = (TextView) mSignInViewArea.findViewById(R.id.function);
        functionView.setText(R.string.ydoc_account_item_sign_function);
        tipsView = (TextView) mSignInViewArea.findViewById(R.id.tips);
        tipsView.setText(R.string.ydoc_account_item_sign_tips);
        tipsView.setTextColor(getResources().getColor(R.color.mine_button_general_tips_text_clolor));
    }
}
