/*
 * Lists a folder's entries with encrypted ones hidden until the reading password is verified. The
 * loader receives mFilter, which starts true. When the cursor extras report encrypted entries, a
 * notice is shown whose button starts password verification. Success clears mFilter, hides the
 * notice and reloads the list unfiltered. Pages hold 100 entries, full loading is off, and
 * multiple selection is disabled.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.loader.YDocEncryFilterListEntryInDirLoader;
import com.youdao.note.ui.config.YDocGlobalListConfig;

public class YDocEncryFilterBrowserFragment extends YDocBrowserFragment {
    /**
     * Extras key the loader's cursor uses to report hidden encrypted entries; read in
     * preChangeListCursor.
     */
    public static final String CURSOR_HAS_ENCRYPT = "cursor_has_encrypt";
    private View mFilterNotice;
    /**
     * Starts true and only turns false after a successful verification; it is read each time a
     * loader is created.
     */
    private boolean mFilter = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageFullLoad(false);
        setPerPageSize(100);
        mEnableMultipleSelection = false;
    }

    @Override
    protected void initContentViews() {
        super.initContentViews();
        mFilterNotice = findViewById(R.id.notice);
        findViewById(R.id.check_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
                intent.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD);
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ydoc_filter_encrypt_browser_fragment, container,
                false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
                // Only success lifts the filter; a failed or cancelled check keeps entries hidden.
                if (Activity.RESULT_OK == resultCode) {
                    mFilter = false;
                    mFilterNotice.setVisibility(View.GONE);
                    restartLoaderForList();
                }
                break;
            default:
                break;
        }
        // Unlike the collection browser, the base handler runs for every request code, including
        // VERIFY_READING_PASSWORD.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void preChangeListCursor(Cursor newCursor) {
        super.preChangeListCursor(newCursor);
        Bundle bundle = newCursor.getExtras();
        // A cursor without this key counts as having no encrypted entries, so the notice is
        // hidden.
        boolean hasEncrypt = bundle.getBoolean(CURSOR_HAS_ENCRYPT,false);
        mFilterNotice.setVisibility(hasEncrypt?View.VISIBLE:View.GONE);
    }
    @Override
    protected Loader<Cursor> getYDocListLoader(LoadRecord lr, int visHeight) {
        // Every folder, including the first, is loaded through the filtering loader with the
        // current mFilter.
        return new YDocEncryFilterListEntryInDirLoader(getActivity(), lr.folderId, visHeight, mFilter, YDocGlobalListConfig.getInstance().getBrowserSortMode());
    }
}
