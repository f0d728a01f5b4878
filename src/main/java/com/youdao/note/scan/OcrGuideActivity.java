/*
 * Shows an OCR walkthrough screen. Tapping the more control hides the tip and reveals the pop-up
 * menu. Tapping the OCR action opens ScanOcrResultActivity as a SEND intent with a canned sample
 * result and the extra_flag_ocr flag, then closes this guide.
 */
package com.youdao.note.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;

public class OcrGuideActivity extends YNoteActivity implements View.OnClickListener {

    private ImageView mTip;
    private FrameLayout mPopMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_ocr_guide);
        initActionbar();
        initView();
    }

    private void initActionbar() {
        setTitle(R.string.ocr_guide_title);
    }

    private void initView() {
        mTip = (ImageView) findViewById(R.id.ocr_guide_tip);
        mPopMenu = (FrameLayout) findViewById(R.id.ocr_guide_popmenu_layout);
        findViewById(R.id.ocr_guide_more).setOnClickListener(this);
        findViewById(R.id.ocr_guide_do_ocr).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ocr_guide_more:
                // Acts only while the menu is hidden, so a repeated tap never hides it again.
                if (mPopMenu.getVisibility() == View.GONE) {
                    mTip.setVisibility(View.GONE);
                    mPopMenu.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ocr_guide_do_ocr:
                Intent intent = new Intent(this, ScanOcrResultActivity.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ocr_test_img_result));
                // The result screen reads this flag by its literal name, so the two spellings must
                // match.
                intent.putExtra("extra_flag_ocr", true);
                startActivity(intent);
                // Finishing here means going back from the result screen skips the guide.
                finish();
                break;
        }
    }
}
