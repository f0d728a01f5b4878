/*
 * Shows the device's albums, either image or video, in a grid and lets the user pick one to
 * browse. The LoaderManager loads the album list, and onLoadFinished creates the adapter once. The
 * adapter calls back into this fragment through IGetView to build each cell. A tap opens
 * AlbumActivity for a result, and an OK result is handed to the host before the screen closes.
 * Cell size and column count are recomputed from the current orientation both when data arrives
 * and on each configuration change.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.AlbumActivity;
import com.youdao.note.data.adapter.AlbumListAdapter;
import com.youdao.note.data.adapter.IGetView;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.AsyncImageView;
import com.youdao.note.utils.ScreenUtils;

import java.util.List;

public class AlbumListFragment extends YNoteFragment implements AdapterView.OnItemClickListener,
        IGetView, LoaderManager.LoaderCallbacks<List<AlbumListAdapter.Album>> {

    /**
     * Column counts per orientation; setCellSize and setNumColumns must use the same pair, or the
     * cells would not fill the grid width.
     */
    private static final int PORTRAIT_NUM_COLUMN = 4;
    private static final int LANDSCAPE_NUM_COLUMN = 6;

    /**
     * Both values are in dip and are converted to pixels with ScreenUtils.dip2px wherever they are
     * used.
     */
    private static final int IMAGE_PADDING = 12;
    private static final int IMAGE_SPACING = 4;

    private GridView mGv;
    private View mEmpty;

    private BaseAdapter mAdapter;

    /**
     * Placeholder cell size in pixels, used only until setCellSize first runs in onLoadFinished.
     */
    private int mCellWidth = 35;
    private int mCellHeight = 35;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.albumlist_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is retained across configuration changes, so mAdapter and the
        // loaded albums survive rotation and onConfigurationChanged only has to resize.
        setRetainInstance(true);
        mGv = (GridView) findViewById(android.R.id.list);
        mGv.setOnItemClickListener(this);
        mEmpty = findViewById(android.R.id.empty);
        int imagePadding = ScreenUtils.dip2px(getActivity(), IMAGE_PADDING);
        int imageSpacing = ScreenUtils.dip2px(getActivity(), IMAGE_SPACING);
        mGv.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        mGv.setVerticalSpacing(imageSpacing);
        // Horizontal spacing is half the vertical spacing; for example, a converted spacing of 12
        // px gives 6 px between columns.
        mGv.setHorizontalSpacing(imageSpacing / 2);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.select_album);
        }
        // Loader id 0 with no args; if a loader with this id already exists, its data is delivered
        // again instead of being reloaded.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PICKPHOTO is the request code used in openAlbum. Only RESULT_OK is forwarded and closes
        // this screen; a cancelled pick leaves the album list open.
        if (ActivityConsts.REQUEST_CODE.PICKPHOTO == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When no adapter exists yet, this shows the empty view and hides the grid.
        updateUi();
        setCellSize(newConfig);
        setNumColumns(mGv, newConfig);
    }

    private void updateUi() {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mEmpty.setVisibility(View.VISIBLE);
            mGv.setVisibility(View.GONE);
        } else {
            mEmpty.setVisibility(View.GONE);
            mGv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cell width is the display width minus both side paddings, divided by the column count, minus
     * one spacing. For example, with a 1080 px width, 36 px padding and 12 px spacing in portrait:
     * (1080 - 72) / 4 - 12 = 240. Cells are square.
     */
    private void setCellSize(Configuration conf) {
        // An orientation that is neither landscape nor portrait keeps the portrait count of 4.
        int numColumn = PORTRAIT_NUM_COLUMN;
        if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
            numColumn = LANDSCAPE_NUM_COLUMN;
        } else if (Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
            numColumn = PORTRAIT_NUM_COLUMN;
        }

        int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        getActivity().getWindowManager().getDefaultDisplay().getHeight();
        int imagePadding = ScreenUtils.dip2px(getActivity(), IMAGE_PADDING);
        int imageSpacing = ScreenUtils.dip2px(getActivity(), IMAGE_SPACING);
        mCellWidth = (w - (imagePadding * 2)) / numColumn - imageSpacing;
        mCellHeight = mCellWidth;

        if (mAdapter != null) {
            // Invalidating makes the grid rebuild its cells, so getView applies the new mCellWidth
            // and mCellHeight.
            mAdapter.notifyDataSetInvalidated();
        }
    }

    private void setNumColumns(GridView gv, Configuration conf) {
        // An undefined orientation leaves the grid's current column count unchanged.
        if (conf == null || gv == null) {
            return;
        }
        if (Configuration.ORIENTATION_LANDSCAPE == conf.orientation) {
            gv.setNumColumns(LANDSCAPE_NUM_COLUMN);
        } else if (Configuration.ORIENTATION_PORTRAIT == conf.orientation) {
            gv.setNumColumns(PORTRAIT_NUM_COLUMN);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AlbumListAdapter.Album album = (AlbumListAdapter.Album) mAdapter.getItem(position);
        openAlbum(album);
    }

    private void openAlbum(final AlbumListAdapter.Album album) {
        if (album == null) {
            return;
        }

        // The extras below pass the caller's choice mode, action, arguments and request code on to
        // AlbumActivity, which receives the chosen album as a serialized extra.
        boolean isSingleChoice = getIntent().getBooleanExtra("is_single_choice", false);

        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        if ("chat_select".equals(getIntent().getAction())) {
            intent.setAction("chat_select");
        }
        if (getArguments() != null) {
            intent.putExtra("extra_bundle", getArguments());
        }
        intent.putExtra("com.youdao.note.key.album", album);
        // The caller's request_code is passed on, defaulting to PICKPHOTO when absent.
        intent.putExtra("request_code",
                getIntent().getIntExtra("request_code", ActivityConsts.REQUEST_CODE.PICKPHOTO));
        intent.putExtra("is_single_choice", isSingleChoice);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.PICKPHOTO);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mAdapter != null) {
            if (convertView == null) {
                // Only newly inflated cells get the font applied; recycled convertViews already
                // have it.
                convertView = getLayoutInflaterFromActivity().inflate(R.layout.album_item, parent, false);
                YNoteFontManager.setTypeface(convertView);
            }

            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView count = (TextView) convertView.findViewById(R.id.count);
            AlbumListAdapter.Album album = (AlbumListAdapter.Album) mAdapter.getItem(position);
            name.setText(album.getBuckedtName());
            count.setText(String.valueOf(album.getImageCount()));
            // Layout params are reset on every bind, so recycled cells take on the latest cell
            // size after rotation.
            convertView.setLayoutParams(new AbsListView.LayoutParams(mCellWidth, mCellHeight));

            AsyncImageView av = (AsyncImageView) convertView.findViewById(R.id.image);
            if (album.getType() == AlbumListAdapter.AlbumListLoader.VIDEO) {
                av.load(album.getSampleId(), 3, album.getType());
            } else {
                av.load(album.getSampleId(), 3, album.getType());
            }
        }
        return convertView;
    }

    @Override
    public Loader<List<AlbumListAdapter.Album>> onCreateLoader(int id, Bundle args) {

        // A request_code of PICKVIDEO selects the VIDEO loader; any other value, or no intent,
        // selects IMAGE.
        if (getIntent() != null
                && getIntent().getIntExtra("request_code", ActivityConsts.REQUEST_CODE.PICKPHOTO)
                        == ActivityConsts.REQUEST_CODE.PICKVIDEO) {
            return AlbumListAdapter.createAlbumListLoader(getActivity(), AlbumListAdapter.AlbumListLoader.VIDEO);
        } else {
            return AlbumListAdapter.createAlbumListLoader(getActivity(), AlbumListAdapter.AlbumListLoader.IMAGE);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<AlbumListAdapter.Album>> loader, List<AlbumListAdapter.Album> data) {
        // The adapter is created only on the first delivery; later deliveries reuse the existing
        // one.
        if (mAdapter == null) {
            mAdapter = AlbumListAdapter.createAlbumListAdapter(data, this);
        }

        // The grid is sized and configured before the adapter is attached, so the first cells are
        // built at the correct size.
        setCellSize(getResources().getConfiguration());
        setNumColumns(mGv, getResources().getConfiguration());
        mGv.setAdapter(mAdapter);
        updateUi();

        View loadingView = findViewById(R.id.loading);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is released here; the adapter and grid are left untouched.
     */
    @Override
    public void onLoaderReset(Loader<List<AlbumListAdapter.Album>> loader) {

    }

}
