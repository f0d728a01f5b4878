/*
 * Asks the user whether to go back after content arrives from another app. The message text
 * changes for one known intent action. OK closes only this screen, while Cancel sends the whole
 * task to the back and then closes the screen.
 */
package com.youdao.note.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.youdao.corp.R;

public class ThirdPartyReturnDialogActivity extends Activity implements View.OnClickListener {

    private Button mOkButton;
    private Button mCancelButton;
    private TextView mThirdPartyReturnInfo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thrid_party_return_dialog);
        // initView must run first because initData writes into the text view that initView looks
        // up.
        initView();
        initData();
    }

    private void initView() {
        mOkButton = (Button) findViewById(R.id.btn_ok);
        mOkButton.setOnClickListener(this);
        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(this);
        mThirdPartyReturnInfo = (TextView) findViewById(R.id.third_party_return_info);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Any other action, or a missing action, keeps the text from the layout.
            if ("com.youdao.note.action.SAVE_MAIL_MASTER_AS_NOTE".equals(intent.getAction())) {
                mThirdPartyReturnInfo.setText(getString(R.string.is_back_to_mail_master));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            finish();
            break;
        case R.id.btn_cancel:
            // Moving the task back first lets whatever was behind this task come forward, instead
            // of this app's earlier screen.
            moveTaskToBack(true);
            finish();
            break;
        }
        
    }
    
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.dialog_cute_animation_enter, R.anim.dialog_cute_animation_exit);
    }

}
