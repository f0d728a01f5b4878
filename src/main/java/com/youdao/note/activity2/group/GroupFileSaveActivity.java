/*
 * Lets the user pick a folder on external storage where a group file will be saved, and returns
 * the chosen path to the caller. onCreate checks for an SD card, then reads the file metadata and
 * starts browsing at the external storage root. mPath is the folder being shown and mRoot is where
 * browsing started; list clicks and the back key move mPath, and each move calls updateUI to
 * refresh the listing. Pressing download sends back the current folder joined with the file's name
 * as "dst_file_path", then finishes.
 */
package com.youdao.note.activity2.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.adapter.group.GroupPathAdapter;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.utils.UIUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupFileSaveActivity extends LockableActivity {

    /**
     * Metadata of the group file being saved, read from the "group_file_meta" extra; its name
     * becomes the title and the last part of the result path.
     */
    private GroupFileMeta mFileMeta;

    private File mRoot;

    /**
     * Folder currently listed; it never goes above mRoot when using the back key.
     */
    private File mPath;

    private ListView mListView;

    private GroupPathAdapter mAdapter;

    private TextView mPathTv;

    private Button mDownloadBtn;

    /**
     * Puts directories before non-directories, then orders by name using String.compareTo, which
     * is case-sensitive, so "B" sorts before "a".
     */
    private final Comparator<File> COMPARATOR = new Comparator<File>() {

        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            }

            if (rhs.isDirectory() && !lhs.isDirectory()) {
                return 1;
            }

            return lhs.getName().compareTo(rhs.getName());
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_group_file_save);
        // initData must run before initUI, because initUI reads mFileMeta for the title, and
        // updateUI needs both the views and mPath.
        if (checkSdCard()) {
            initData();
            initUI();
            updateUI();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one folder at a time until it reaches the starting root; only then does the
        // default behaviour close the screen.
        if (mPath != null && mRoot != null && !mPath.equals(mRoot)) {
            mPath = mPath.getParentFile();
            updateUI();
            return;
        }
        super.onBackPressed();
    }

    private boolean checkSdCard() {
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(this, R.string.no_sdcard);
            finish();
            return false;
        }
        return true;
    }

    private void initData() {
        // The caller is expected to put a GroupFileMeta under this key.
        mFileMeta = (GroupFileMeta) getIntent().getSerializableExtra("group_file_meta");

        mPath = Environment.getExternalStorageDirectory();
        mRoot = mPath;
        if (mPath == null) {
            finish();
        }
    }

    private void initUI() {
        mPathTv = (TextView) findViewById(R.id.path);
        mListView = (ListView) findViewById(android.R.id.list);
        mDownloadBtn = (Button)findViewById(R.id.download);
        UIUtilities.setNeverOverScroll(mListView);
        mAdapter = new GroupPathAdapter(this, new File[] {}, true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter may return a GroupPathAdapter.Previous marker that means going up
                // one level, or a File; any other item is ignored.
                Object data = mAdapter.getItem(position);
                if (data instanceof GroupPathAdapter.Previous) {
                    mPath = mPath.getParentFile();
                    updateUI();
                } else if (data instanceof File) {
                    File f = (File) data;
                    // The list holds only directories, because updateUI filters them, so this
                    // check ignores anything else.
                    if (f.isDirectory()) {
                        mPath = f;
                        updateUI();
                    }
                }
            }
        });
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick(v);
            }
        });
        setYNoteTitle(mFileMeta.getFileName());
    }
    
    private void onDownloadClick(View v) {
        Intent data = new Intent();
        // For example, folder /storage/emulated/0/Download and name a.pdf give
        // /storage/emulated/0/Download/a.pdf.
        String dstFilePath = mPath.getAbsolutePath() + File.separator + mFileMeta.getFileName();
        data.putExtra("dst_file_path", dstFilePath);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void updateUI() {
        String path = mPath.getAbsolutePath();
        // Drops the leading slash and shows separators as ">", so /storage/emulated/0 is shown as
        // storage>emulated>0.
        path = path.substring(1).replace("/", ">");
        mPathTv.setText(path);
        // Only subdirectories are listed, because the user is choosing a destination folder.
        File[] files = mPath.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }

        });
        // listFiles returns null for unreadable directories
        if (files == null) {
            files = new File[0];
        }
        sortFiles(files);
        mAdapter.mFiles = files;
        // Tells the adapter whether the listed folder is the starting root.
        if (mPath.getAbsolutePath().equals(mRoot.getAbsolutePath())) {
            mAdapter.mIsInRootDir = true;
        } else {
            mAdapter.mIsInRootDir = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts in place: the list has the same length as the array, so toArray writes the sorted
     * files back into the caller's array.
     */
    private void sortFiles(File[] files) {
        List<File> fileList = new ArrayList<File>();
        for (File f : files) {
            fileList.add(f);
        }
        Collections.sort(fileList, COMPARATOR);
        fileList.toArray(files);
    }

}
