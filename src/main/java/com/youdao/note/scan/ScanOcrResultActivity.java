/*
 * Text note screen that shows an OCR result and guards leaving it. When the intent lists failed
 * images, a dialog offers to open ScanOcrFailedViewerActivity, passing on the failure list and the
 * id-to-image map unchanged. Both the home button and the back key show a confirmation dialog, and
 * only its drop button discards the note through cancleEdit.
 */
package com.youdao.note.scan;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.TextNoteActivity;
import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.ui.dialog.YDocDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanOcrResultActivity extends TextNoteActivity {

    public static final String FAILED_DATA = "failed_images";
    public static final String RES_META_MAP = "res_meta_map";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<OcrResult.FailOcrData> failedImg =
                (ArrayList<OcrResult.FailOcrData>) getIntent().getSerializableExtra(FAILED_DATA);

        // Reads the map only when at least one image failed; it may still be null, in which case
        // the viewer finishes at once.
        if (failedImg != null && failedImg.size() > 0) {
            HashMap<String, ScanImageResData> failedDatas =
                    (HashMap<String, ScanImageResData>) getIntent().getSerializableExtra(RES_META_MAP);
            showOcrFailedResultDialog(failedImg, failedDatas);
        }
    }

    @Override
    public void initActinBar() {
        super.initActinBar();
        setYNoteTitle(getResources().getString(R.string.scan_ocr_result));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            showExitOcrDialog();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Returning true without calling super keeps the default back key handling from
            // running.
            showExitOcrDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showExitOcrDialog() {
        YDocDialogBuilder builder = new YDocDialogBuilder(this);
        // The positive button is labelled cancel and has no listener of its own; the negative drop
        // button is the one that calls cancleEdit.
        builder.setMessage(R.string.scan_ocr_exit_tip).setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.scan_ocr_drop, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancleEdit();
                    }
                }).show(getFragmentManager());
    }

    private void showOcrFailedResultDialog(final ArrayList<OcrResult.FailOcrData> failedData,
            final HashMap<String, ScanImageResData> resMetaMap) {
        YDocDialogBuilder builder = new YDocDialogBuilder(this);
        builder.setMessage(R.string.scan_ocr_part_failed)
               .setPositiveButton(R.string.scan_ocr_view_failed, new DialogInterface.OnClickListener() {

                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       Intent intent = new Intent(ScanOcrResultActivity.this, ScanOcrFailedViewerActivity.class);
                       intent.setAction(null);
                       // Both extras are forwarded under the keys the viewer reads in its
                       // handleIntent.
                       intent.putExtra(ScanOcrFailedViewerActivity.EXTRA_IMAGE_DATAS, failedData);
                       intent.putExtra(ScanOcrFailedViewerActivity.EXTRA_META_MAP, resMetaMap);
                       startActivity(intent);
                   }
               }).setNegativeButton(R.string.cancel, null).show(getFragmentManager());
    }
}
