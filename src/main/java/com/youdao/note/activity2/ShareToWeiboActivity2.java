/*
 * Hosts a weibo share fragment in a FrameLayout built in code. A "bundle_from" extra of 2 selects
 * NoteShareToWeiboFragment, any other value selects CommonShareToWeiboFragment, and the launching
 * extras become the fragment's arguments. The up button is offered to the fragment first. The
 * static storeThumbnailInTempFile writes bytes into the temp file cache and returns the path.
 */
package com.youdao.note.activity2;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.fragment.CommonShareToWeiboFragment;
import com.youdao.note.fragment.NoteShareToWeiboFragment;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.share.ShareSchema;
import com.youdao.note.utils.io.FileUtils;

public class ShareToWeiboActivity2 extends LockableActivity implements ShareSchema {
    /**
     * Deletes any old file at the temp-cache path for filename, then writes data there and returns
     * the absolute path. Returns null when data is null or when the delete or write throws.
     */
    public static String storeThumbnailInTempFile(byte[] data, String filename) {
        String localPath = null;
        if (data != null) {
            localPath = YNoteApplication.getInstance().getDataSource()
                    .getTempFileCache().getAbsolutePath(filename);
            try {
                FileUtils.deleteFile(localPath);
                FileUtils.saveToFile(localPath, data);
            } catch (Exception e) {
                localPath = null;
            }
        }

        return localPath;
    }

    private YNoteFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = new FrameLayout(this);
        // Giving the code-built root the R.id.container id lets the fragment transaction below
        // target it without an XML layout.
        rootLayout.setId(R.id.container);
        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(rootLayout, rootLayoutParams);
        // Missing extras or a missing key default to 0, which selects the common fragment.
        int from = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            from = bundle.getInt("bundle_from", 0);
        }

        switch (from) {
            case 2:
                mFragment = new NoteShareToWeiboFragment();
                break;
            default:
                mFragment = new CommonShareToWeiboFragment();
                break;
        }
        if (mFragment != null) {
            // The arguments are null when the intent carried no extras.
            mFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true only when the fragment consumes the up press. Otherwise the case
                // falls through to the superclass handling.
                if (mFragment != null && mFragment.onHomePressed()) {
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

}
