/*
 * Loads an album's images through a loader, shows them in a MultipleChoiceGridView and turns the
 * user's pick into an activity result. onActivityCreated reads the arguments and wires the grid
 * before it starts the loader. onLoadFinished creates the adapter on the first result and refills
 * it on later ones. The fragment itself builds the adapter's cell views and draws the check marks,
 * and both the single-tap path and the action mode's OK button end in finishWithImages, which sets
 * the result and closes the activity.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.util.SparseBooleanArray;

import com.youdao.corp.R;
import com.youdao.note.data.adapter.AlbumListAdapter;
import com.youdao.note.data.adapter.IGetView;
import com.youdao.note.data.adapter.ImageListAdapter;
import com.youdao.note.ui.AsyncImageView;
import com.youdao.note.ui.MultipleChoiceGridView;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the images (or videos) of one album, given as the "com.youdao.note.key.album" argument.
 * With "is_single_choice" a tap returns that image at once; otherwise taps start an action mode to
 * pick several. The picked paths go back as "com.youdao.note.key.ImageList", and for a chat pick
 * also whether the original size is kept.
 */
public class AlbumFragment extends YNoteFragment implements IGetView, MultipleChoiceGridView.ICheckItemView,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<ImageListAdapter.Image>> {

    private MultipleChoiceGridView mGridView;
    private View mEmpty;
    private CheckBox mKeepOriginal;
    private ImageListAdapter mAdapter;
    private AlbumListAdapter.Album mAlbum;
    /**
     * Read once from the arguments; onItemClick uses it to decide whether a tap returns at once.
     */
    private boolean mSingleChoice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The album argument is required: the title, the loader and the result log all dereference
        // it.
        mAlbum = (AlbumListAdapter.Album) args.getSerializable(AlbumListAdapter.Album.sAlubmKey);
        mSingleChoice = args.getBoolean("is_single_choice", false);
        if (getActionBar() != null) {
            getActionBar().setTitle(mAlbum.getBuckedtName());
        }
        mGridView = (MultipleChoiceGridView) findViewById(android.R.id.list);
        mEmpty = findViewById(android.R.id.empty);
        mKeepOriginal = (CheckBox) findViewById(R.id.keep_original);
        // Only a chat pick can send the original size.
        if ("chat_select".equals(getIntent().getAction())) {
            mKeepOriginal.setText(R.string.upload_photo_original_size);
            mKeepOriginal.setVisibility(View.VISIBLE);
        } else {
            mKeepOriginal.setVisibility(View.GONE);
        }
        mGridView.setOnItemClickListener(this);
        if (!mSingleChoice) {
            // Without an executor the grid never starts its action mode, so single choice leaves
            // it unset.
            mGridView.setActionModeExecutor(new MultipleChoiceGridView.IActionModeExecutor() {
                @Override
                public ActionMode startActionMode(ActionMode.Callback callback) {
                    return getActivity().startActionMode(callback);
                }
            });
            mGridView.setMultiChoiceModeListener(new ChoiceModeListener());
        }
        // Loader id 0, started last so that mAlbum, mGridView and mEmpty are set before
        // onCreateLoader and onLoadFinished use them.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only single choice acts here; a multi pick is read from the grid's checked positions
        // when OK is pressed.
        if (mSingleChoice) {
            List<ImageListAdapter.Image> images = new ArrayList<ImageListAdapter.Image>();
            images.add((ImageListAdapter.Image) mAdapter.getItem(position));
            finishWithImages(images);
        }
    }

    private void finishWithImages(List<ImageListAdapter.Image> images) {
        // Only the paths go back, in the order given: one path for a tap, grid order for a multi
        // pick.
        ArrayList<String> paths = new ArrayList<String>();
        for (ImageListAdapter.Image image : images) {
            paths.add(image.getPath());
        }
        L.d(this, "picked " + paths.size() + " from album " + mAlbum.getBuckedtName());
        Intent data = new Intent();
        data.putExtra(ImageListAdapter.Image.sImageListKey, paths);
        // True only when the checkbox is both shown, which happens only for a chat pick, and
        // ticked.
        data.putExtra(ImageListAdapter.Image.KEEP_ORIGINAL,
                mKeepOriginal.getVisibility() == View.VISIBLE && mKeepOriginal.isChecked());
        setResult(Activity.RESULT_OK, data);
        // setResult comes before finish so the caller receives the picked paths.
        finish();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused; only a missing one is inflated.
        if (convertView == null) {
            convertView = getLayoutInflaterFromActivity().inflate(R.layout.pick_album_item, parent, false);
        }
        // Square cells as wide as the grid's columns.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                mGridView.getColumnWidth()));
        ImageListAdapter.Image image = (ImageListAdapter.Image) mAdapter.getItem(position);
        AsyncImageView av = (AsyncImageView) convertView.findViewById(R.id.image);
        av.load(image.getId(), 3, image.getType());
        return convertView;
    }

    @Override
    public void checkItemView(View itemView, boolean check) {
        // The box is hidden when unchecked, so only picked cells show a mark.
        CheckBox cb = (CheckBox) itemView.findViewById(R.id.check);
        cb.setVisibility(check ? View.VISIBLE : View.GONE);
        cb.setChecked(check);
    }

    @Override
    public Loader<List<ImageListAdapter.Image>> onCreateLoader(int id, Bundle args) {
        // Uses mAlbum, which onActivityCreated set before calling initLoader.
        return ImageListAdapter.createImageListLoader(getActivity(), mAlbum, mAlbum.getType());
    }

    @Override
    public void onLoadFinished(Loader<List<ImageListAdapter.Image>> loader, List<ImageListAdapter.Image> data) {
        // The first result creates the adapter with this fragment as view source and check drawer;
        // later results swap the list into that adapter, so the grid keeps it.
        if (mAdapter == null) {
            mAdapter = ImageListAdapter.createImageListAdapter(data, this, this);
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter.setImageList(data);
            mAdapter.notifyDataSetChanged();
        }
        // An empty album hides the grid and shows the empty view, and the loading view is hidden
        // either way.
        boolean empty = mAdapter.getCount() == 0;
        mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<ImageListAdapter.Image>> loader) {
    }

    private class ChoiceModeListener implements MultipleChoiceGridView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A single OK item, always on the bar, is the only way a multi pick is returned.
            menu.add(Menu.NONE, R.id.menu_ok, Menu.NONE, R.string.ok)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu does not change after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_ok) {
                List<ImageListAdapter.Image> images = new ArrayList<ImageListAdapter.Image>();
                // The array also keeps positions that were unchecked again, with the value false,
                // so each value is tested.
                SparseBooleanArray checked = mGridView.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        // Example: ticks at 5 and then at 2 give keys 2 and 5, so the images come
                        // back in grid order, not tap order.
                        images.add((ImageListAdapter.Image) mAdapter.getItem(checked.keyAt(i)));
                    }
                }
                finishWithImages(images);
                return true;
            }
            // Other items are left unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The title shows the number of checked cells after each change, for example 3 after a
            // third tick.
            mode.setTitle(String.valueOf(mGridView.getCheckedItemCount()));
        }
    }
}
