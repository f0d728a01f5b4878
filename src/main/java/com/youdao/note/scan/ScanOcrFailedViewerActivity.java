/*
 * Shows, read-only, the scanned images whose OCR failed. The intent carries a list of failure
 * records and a map from id to ScanImageResData. initData turns the list into the images to show
 * by looking up each record's id, and initView gives them to a ShowScanImageView whose item clicks
 * open the full preview with its footer hidden. The footer bar and the action bar add button are
 * hidden here.
 */
package com.youdao.note.scan;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.ui.scan.ShowScanImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanOcrFailedViewerActivity extends LockableActivity {

    public static final String EXTRA_IMAGE_DATAS = "extra_image_datas";
    public static final String EXTRA_META_MAP = "extra_meta_map";

    private List<ScanImageResData> mScanImageResDatas;
    private ArrayList<OcrResult.FailOcrData> mFailedData;
    private HashMap<String, ScanImageResData> mMetaMap;

    private ShowScanImageView mScanImagePreviewView;
    private ViewGroup mFooter;
    private TextView mActionBarAddButton;

    @Override
    protected void initActivityAfterCheck() {
        // handleIntent already calls finish when either extra is missing; the return here keeps
        // setup from running on null data.
        handleIntent();
        if (mFailedData == null || mMetaMap == null) {
            return;
        }
        initData();
        initContentView();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initData() {
        mScanImageResDatas = new ArrayList<>();
        // Keeps the order of the failure list; an id missing from the map adds a null entry rather
        // than being skipped.
        for (OcrResult.FailOcrData failed : mFailedData) {
            ScanImageResData data = mMetaMap.get(failed.getId());
            mScanImageResDatas.add(data);
        }
    }

    protected void initContentView() {
        setContentView(R.layout.activity_ydoc_scan_viewer);
        initView();
    }

    private void handleIntent() {
        mFailedData = (ArrayList<OcrResult.FailOcrData>) getIntent().getSerializableExtra(EXTRA_IMAGE_DATAS);
        mMetaMap = (HashMap<String, ScanImageResData>) getIntent().getSerializableExtra(EXTRA_META_MAP);
        if (mFailedData == null || mMetaMap == null) {
            finish();
        }
    }

    private void initView() {
        setYNoteTitle(getResources().getString(R.string.scan_ocr_failed_imgs));
        mScanImagePreviewView = (ShowScanImageView) findViewById(R.id.scan_image_preview);

        mScanImagePreviewView.setListener(new ShowScanImageView.ScanImagePreviewActionListener() {

            @Override
            public void onClickItem(ArrayList<ScanImageResData> list, int position) {
                Intent intent = new Intent(ScanOcrFailedViewerActivity.this, ScanImageResPreviewAvtivity.class);
                // The preview gets the whole list and the tapped position, so it can page through
                // all failed images starting from that one.
                intent.putExtra("image_res_data_list", list);
                intent.putExtra("image_current_index", position);
                intent.putExtra("hide_footer", true);
                startActivity(intent);
            }
        });
        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        mFooter.setVisibility(View.GONE);
        mActionBarAddButton = (TextView) findViewById(R.id.menu_add);
        mActionBarAddButton.setVisibility(View.GONE);
        // The cast holds because initData always builds an ArrayList.
        mScanImagePreviewView.setScanImageResDatas((ArrayList<ScanImageResData>)mScanImageResDatas);
    }
}
