/*
 * Lets the user browse a directory tree one level at a time and either pick files or open them. In
 * normal mode it starts at external storage, offers multi-select through the action mode and
 * returns the chosen absolute paths. In zip mode it starts at the directory named by the intent's
 * "path" extra and opens or extracts tapped files instead. Every directory change goes through
 * initUI, which rebuilds the sorted listing for currentDir. Entering a directory pushes the scroll
 * position onto scrollStack and the back entry pops it; onSaveInstanceState stores all of this
 * state for onCreate to restore.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.local.UnzipTask;
import com.youdao.note.ui.AsyncImageView;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public class FileBrowserFragment extends YNoteListFragment<File> {
    /**
     * Keys under which onSaveInstanceState writes the browsing state that onCreate reads back.
     */
    private static final String BUNDLE_SELECTED_FILES = "selected_files";
    private static final String BUNDLE_CURRENT_DIR = "currentDir";
    private static final String BUNDLE_SCROLL_STACK = "scroll_stack";
    private static final String BUNDLE_MODE = "mode";
    private static final String BUNDLE_ZIP_DIR = "zip_dir";
    private static final String BUNDLE_ZIP_DIR_LEVEL = "zip_dir_level";

    /**
     * View types returned by getViewType; getViewTypeCount reports these three.
     */
    private static final int TYPE_FILE = 0;
    private static final int TYPE_PREVIOUS = 1;
    private static final int TYPE_DIR = 2;
    /**
     * Values of mode, kept apart from the view types: NORMAL_MODE browses with multi-select,
     * ZIP_MODE browses the directory passed in the intent.
     */
    private static final int NORMAL_MODE = 3;
    private static final int ZIP_MODE = 4;
    /**
     * Sentinel for the back row; getViewType and COMPARATOR test it with ==, so only this exact
     * instance counts as the back row.
     */
    private static final File PREVIOUS = EmptyInstance.EMPTY_FILE;
    private static final int VIEW_TYPE_COUNT = 3;
    
    /**
     * The directory being listed; initUI reads it and every navigation step replaces it.
     */
    private File currentDir;
    private String path;
    private TextView pathView;

    private int mode = NORMAL_MODE;
    /**
     * zipDir is true while zip mode is below its starting directory, and zipDirLevel counts the
     * levels entered. Example: entering two folders gives level 2; one back tap gives 1 with
     * zipDir still true; a second gives 0, zipDir becomes false and the back row is no longer
     * listed.
     */
    private boolean zipDir = false;
    private int zipDirLevel = 0;
    
    /**
     * First visible list positions, one pushed per directory entered and popped on the way back
     * out.
     */
    private Stack<Integer> scrollStack = new Stack<Integer>();
    /**
     * Mirrors the checked rows so selections survive moving to other directories and are saved
     * across recreation.
     */
    private List<File> selectedFiles = new ArrayList<File>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restoring a saved state takes priority over the intent extra and the default start
        // directory.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString(BUNDLE_CURRENT_DIR);
            currentDir = new File(path);
            selectedFiles.clear();
            for (String file : savedInstanceState.getStringArray(BUNDLE_SELECTED_FILES)) {
                selectedFiles.add(new File(file));
            }
            scrollStack.clear();
            for (int i : savedInstanceState.getIntArray(BUNDLE_SCROLL_STACK)) {
                scrollStack.push(i);
            }
            mode = savedInstanceState.getInt(BUNDLE_MODE, NORMAL_MODE);
            zipDir = savedInstanceState.getBoolean(BUNDLE_ZIP_DIR, false);
            zipDirLevel = savedInstanceState.getInt(BUNDLE_ZIP_DIR_LEVEL, 0);
        } else if (getIntent().getStringExtra("path") != null) {
            path = getIntent().getStringExtra("path");
            currentDir = new File(path);
            mode = ZIP_MODE;
        } else {
            // Seeds the stack so a back tap at the starting directory still pops a value (0)
            // instead of hitting an empty stack.
            scrollStack.push(0);
            currentDir = Environment.getExternalStorageDirectory();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_browser, container, false);
        pathView = (TextView) view.findViewById(R.id.current_path);
        // Zip mode hides the path bar and its divider; its title is set in onActivityCreated
        // instead.
        if (mode == ZIP_MODE) {
            pathView.setVisibility(View.GONE);
            view.findViewById(R.id.path_divider).setVisibility(View.GONE);
        }
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (mode == ZIP_MODE) {
            // Title is the directory name after its last '-', plus ".zip". Example: "abc-report"
            // gives "report.zip"; a name with no '-' gives lastIndexOf -1, so the whole name is
            // kept.
            getActionBar().setTitle(currentDir.getName().substring(currentDir.getName().lastIndexOf("-") + 1) + ".zip");
        }
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_CURRENT_DIR, currentDir.getAbsolutePath());
        String[] files = new String[selectedFiles.size()];
        for (int i = 0; i < files.length; i++) {
            File f = selectedFiles.get(i);
            files[i] = f.getAbsolutePath();
        }

        outState.putStringArray(BUNDLE_SELECTED_FILES, files);
        int[] ints = new int[scrollStack.size()];
        // Stack.get(0) is the bottom, so the array holds the stack bottom to top and onCreate
        // rebuilds the same order by pushing in array order.
        for (int i = ints.length - 1; i >= 0; i--) {
            ints[i] = scrollStack.get(i);
        }
        outState.putIntArray(BUNDLE_SCROLL_STACK, ints);
        outState.putInt(BUNDLE_MODE, mode);
        outState.putBoolean(BUNDLE_ZIP_DIR, zipDir);
        outState.putInt(BUNDLE_ZIP_DIR_LEVEL, zipDirLevel);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Re-lists on every resume so changes made on disk while paused show up.
        initUI();
    }

    private void initUI() {
        pathView.setText(currentDir.getAbsolutePath());
        List<File> files = listFiles();
        updateListView(files);
    }

    /**
     * Builds the rows for currentDir: optional back row, then visible entries, sorted by
     * COMPARATOR.
     */
    private List<File> listFiles() {
        List<File> files = new ArrayList<File>();
        // Normal mode always offers the back row; zip mode offers it only below its starting
        // directory.
        if (mode==NORMAL_MODE || zipDir)
            files.add(PREVIOUS);
        // File.listFiles returns null for a non-directory or an I/O error, leaving only the back
        // row (if any).
        if (currentDir != null && currentDir.listFiles() != null) {
	        for (File file : currentDir.listFiles()) {
                // Names starting with '.' are skipped, which also hides the ".name" folders that
                // the unzip step below creates.
                if (!file.getName().startsWith("."))
                    files.add(file);
            }
        }
        Collections.sort(files, COMPARATOR);
        return files;
    }
    
    @Override
    protected boolean onActionMenuClick(int itemId) {
        // OK returns the absolute paths of the selected items under "resource_uris" with RESULT_OK
        // and closes the screen.
        if (itemId == R.id.menu_ok) {
            String[] result;
            List<File> files = getSelectedDatas();
            result = new String[getSelectedItemCount()];
            for (int i = 0; i < result.length; i++) {
                File f = files.get(i);
                result[i] = f.getAbsolutePath();
            }
            Intent data = new Intent();
            data.putExtra("resource_uris", result);
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return super.onActionMenuClick(itemId);
    }
    
    @Override
    protected boolean hasActionMode() {
        // Multi-select action mode is offered only in normal mode; zip mode handles taps directly.
        return mode != ZIP_MODE;
    }

    @Override
    protected Integer getActionMenuId() {
        return R.menu.file_browser_menu;
    }

    /**
     * Moves up one level unless currentDir already equals the parent of external storage. Example:
     * with storage at /storage/emulated/0, going up from it reaches /storage/emulated, and further
     * back taps leave it there.
     */
    private void onPreviousDir() {
        File parent = Environment.getExternalStorageDirectory().getParentFile();
        if (parent != null) {
            if (!parent.equals(currentDir)) {
                currentDir = currentDir.getParentFile();
                initUI();
            }
        }
    }

    @Override
    protected void onItemClickWithoutActionMode(long id, View view) {
        int position = getPositionById(id);
        int itemType = getViewType(position);
        // Back row: undo the zip level first, then pop the saved scroll position; an empty stack
        // leaves lastPos at 0.
        if (itemType == TYPE_PREVIOUS) {
            int lastPos = 0;
            try {
                if (mode == ZIP_MODE) {
                    zipDirLevel --;
                    if (zipDirLevel == 0) zipDir = false;
                }
                lastPos = scrollStack.pop();
            } catch (EmptyStackException e) {
            }
            // The listing is rebuilt before setSelection so the restored position applies to the
            // parent's rows.
            onPreviousDir();
            getListView().setSelection(lastPos);
        } else if (itemType == TYPE_DIR) {
            if (mode == ZIP_MODE) {
                zipDir = true;
                zipDirLevel ++;
            }
            int firstVisiblePosition = getListView().getFirstVisiblePosition();
            scrollStack.push(firstVisiblePosition);
            currentDir = getItem(position);
            initUI();
        } else {
            // In normal mode a file tap clicks the row's check box instead of opening the file,
            // then colours the OK button black.
            if (mode==NORMAL_MODE){
                getCheckBox(view).performClick();
                View actionButton = getActivity().findViewById(R.id.menu_ok);
                if (actionButton != null && actionButton instanceof TextView)
                    ((TextView)getActivity().findViewById(R.id.menu_ok)).setTextColor(Color.BLACK);
            } else {
                // Only zip mode reaches here: nested .zip files are extracted, other files are
                // opened.
                File selectedFile = getItemById(id);
                if (mode==ZIP_MODE && selectedFile.getName().endsWith(".zip")) {
                    UnzipTask zipTask = new UnzipTask(getActivity());
                    // Extracts next to the archive into a dot-prefixed folder named without
                    // ".zip". Example: /x/a.zip is unpacked to /x/.a, which listFiles then hides.
                    zipTask.execute(currentDir.getAbsolutePath() + "/" + selectedFile.getName(), 
                            currentDir.getAbsolutePath() + "/." + selectedFile.getName().substring(0, selectedFile.getName().length()-4));
                } else {
                    Uri uri = Uri.fromFile(selectedFile);
                    Intent mIntent = new Intent();
                    mIntent.setAction(Intent.ACTION_VIEW);
                    String html = null;
                    try {
                        // The extension is taken from the URL-decoded URI string, so names with
                        // escaped characters such as %20 still yield their real extension.
                        html = URLDecoder.decode(uri.toString(), "utf8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String ext = FileUtils.getFileExtension(html);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    mIntent.setDataAndType(uri, mimeType);
                    // With no app able to view the type, a toast is shown instead of crashing.
                    try {
                        getActivity().startActivity(mIntent);
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        UIUtilities.showToast(getActivity(), R.string.no_application);
                    }
                }
            }
        }
    }

    
    @Override
    protected View getListItemView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
        // Rows are recycled; the typeface is applied only when a new row is inflated.
        int itemType = getViewType(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filebrowser_list_item, parent, false);
            YNoteFontManager.setTypeface(convertView);
        }
        
        CheckBox checkBox = getCheckBox(convertView);
        TextView title = (TextView) convertView.findViewById(R.id.file_name);
        AsyncImageView icon = (AsyncImageView) convertView.findViewById(R.id.file_icon);
        checkBox.setVisibility(View.GONE);
        if (itemType == TYPE_PREVIOUS) {
            title.setText(R.string.previous_dir);
            icon.setImageBitmap(ImageUtils.decodeResourcesBitmap(getApplicationContext(), R.drawable.folder_back));
        } else if (itemType == TYPE_DIR) {
            File file = getItem(position);
            title.setText(file.getName());
            icon.setImageBitmap(ImageUtils.decodeResourcesBitmap(getApplicationContext(), R.drawable.folder));
        } else {
            File file = getItem(position);
            title.setText(file.getName());
            // Image files show their own content from the file URI; other files get an icon chosen
            // from the file name.
            if (FileUtils.isImage(file.getName())) {
                icon.load(Uri.fromFile(file));
            } else {
                int iconResourceId = FileUtils.getIconResouceId(file.getName());
                icon.setImageBitmap(ImageUtils.decodeResourcesBitmap(getApplicationContext(), iconResourceId));
            }
        }
        return convertView;
    }

    @Override
    protected void onItemSelected(long itemId, boolean isSelected, View view) {
        super.onItemSelected(itemId, isSelected, view);
        
        File file = getItemById(itemId);
        if (isSelected) {
            selectedFiles.add(file);
        } else {
            selectedFiles.remove(file);
        }
    }
    
    @Override
    protected File getItemById(long id) {
        for (File file : selectedFiles) {
            if (getItemId(file) == id) {
                return file;
            }
        }
        return super.getItemById(id);
    }

    @Override
    protected int getViewType(int position) {
        if (getItem(position) == PREVIOUS) {
            return TYPE_PREVIOUS;
        } else {
            File file = getItem(position);
            return file.isDirectory() ? TYPE_DIR : TYPE_FILE;
        }
    }
    
    @Override
    protected int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }
    
    public boolean hasSelectedFile() {
        return selectedFiles != null && !selectedFiles.isEmpty();
    }

    /**
     * Orders the back row first, then directories, then files, each group by case-sensitive name.
     * Example: "B.txt" sorts before "a.txt" because uppercase letters have lower code points.
     */
    private final Comparator<File> COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            // "..."放在第一位
            if (file1 == PREVIOUS) {
                return -1;
            } else if (file2 == PREVIOUS) {
                return 1;
            } else if (file1.isDirectory() && !file2.isDirectory()) {
                // 文件夹比文件靠前
                return -1;
            } else if (!file1.isDirectory() && file2.isDirectory()) {
                // 文件夹比文件靠前
                return 1;
            }
            return file1.getName().compareTo(file2.getName());
        }
    };

}
