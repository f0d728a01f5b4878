/*
 * Lets the user choose one of four looks for a scanned page (auto, black and white, enhance or the
 * untouched original), rotate it and save the chosen file to the result path. Each of the three
 * filters is rendered by ImageFilterService into its own temp file, and onBroadcast learns when a
 * render ends. Two lists track that work: mRenderdImgs holds paths already requested or finished,
 * mRenderiingImgs those still running, so a filter is requested again only after a failure.
 * mCurrPath is the file shown and the file copied on done. Rotation is written into the shown
 * file's orientation, and the original's orientation is put back in onStop.
 */
package com.youdao.note.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.ui.ScaleImageView;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜页面
 * 
 */
public class ScanFilterFragment extends YNoteFragment implements View.OnClickListener, BroadcastConfig.BroadcastCallback {

	private ScaleImageView mFilterImageView;
	private ImageView mFilterAuto;
	private ImageView mFilterBlackWhite;
	private ImageView mFilterEnhance;
	private ImageView mFilterOrigin;

	private Bitmap mFilterBitmap;

	/**
	 * Id of the option drawn with the highlight border; -1 means none, which setImageViewSelected
	 * tests with > 0.
	 */
	private int mLastSelectedImageViewId = -1;

	/**
	 * Temp output files for the three rendered filters, deleted in onDestroy.
	 */
	private String mAutoPath;
	private String mBlackWhitePath;
	private String mEnhancePath;

	/**
	 * Either mOriPath or one of the three temp paths; this is the file saveChange copies to
	 * mResultPath.
	 */
	private String mCurrPath;
	private String mOriPath;
	private String mResultPath;

	/**
	 * mOriRotate is the source file's orientation at start, restored in onStop; mRotate is the
	 * working angle, raised by 90 and wrapped at 360 by doRotate.
	 */
	private float mOriRotate;
	private float mRotate;

	/**
	 * Requested-or-done paths (a path leaves only when the service reports failure) and paths
	 * whose render has not yet reported.
	 */
	private List<String> mRenderdImgs;
	private List<String> mRenderiingImgs;

	/**
	 * Chosen look, updated on every option tap and handed back to the host on done.
	 */
	private int mEnhanceType;

	private static final String KEY_FILTER_ORI_PATH = "key_filter_ori_path";

	private static final String KEY_FILTER_RESULT_PATH = "key_filter_result_path";

	private static final String KEY_FILTER_ENHANCE_TYPE = "key_enhance_type";

	private static final String FILTER_TMP_FILE_FORMAT = "scan_filter_%s.jpg";

	/**
	 * The enhance type picks which option initEnhanceType selects when the views are ready.
	 */
	public static ScanFilterFragment newFragment(final String originImgPath, final String resultPath, final int enhanceType) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_FILTER_ORI_PATH, originImgPath);
		bundle.putString(KEY_FILTER_RESULT_PATH, resultPath);
		bundle.putInt(KEY_FILTER_ENHANCE_TYPE, enhanceType);
		ScanFilterFragment fragment = new ScanFilterFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// All three names come from one timestamp plus 0, 1 and 2, so they never collide with each
		// other; curTime 1000 gives scan_filter_1000.jpg, scan_filter_1001.jpg and
		// scan_filter_1002.jpg.
		final long curTime = System.currentTimeMillis();
		mAutoPath = mDataSource.getTempFileCache().getAbsolutePath(String.format(FILTER_TMP_FILE_FORMAT, curTime));
		mBlackWhitePath = mDataSource.getTempFileCache().getAbsolutePath(String.format(FILTER_TMP_FILE_FORMAT, curTime + 1));
		mEnhancePath = mDataSource.getTempFileCache().getAbsolutePath(String.format(FILTER_TMP_FILE_FORMAT, curTime + 2));

		mRenderdImgs = new ArrayList<String>();
		mRenderiingImgs = new ArrayList<String>();

		mOriPath = getArguments().getString(KEY_FILTER_ORI_PATH);
		mResultPath = getArguments().getString(KEY_FILTER_RESULT_PATH);
		mEnhanceType = getArguments().getInt(KEY_FILTER_ENHANCE_TYPE);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scan_image_filter, container, false);
	}

	@Override
	protected BroadcastConfig onCreateBroadcastConfig() {
		// Subscribes to the service's result action so its completions reach onBroadcast.
		return super.onCreateBroadcastConfig().addConfig("com.youdao.note.scan.imagefilterservice.result", this);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read before any rotation is written into the original file, so onStop can restore the
		// true starting value.
		mOriRotate = ImageUtils.getOrientationDegree(mOriPath);
		mCurrPath = mOriPath;
		mRotate = mOriRotate;
		initViews();

		// Selects the incoming type by clicking its button, which runs the same code as a user
		// tap; an unknown type selects nothing and leaves the original shown.
		initEnhanceType();
	}

	private void initEnhanceType() {
		switch (mEnhanceType) {
			case ScanConsts.ENHANCE_TYPE_RENDER:
				mFilterEnhance.performClick();
				break;
			case ScanConsts.ENHANCE_TYPE_GRAY:
				mFilterBlackWhite.performClick();
				break;
			case ScanConsts.ENHANCE_TYPE_AUTO:
				mFilterAuto.performClick();
				break;
			case ScanConsts.ENHANCE_TYPE_ORIGIN:
				mFilterOrigin.performClick();
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reapplies the working angle to the original only while the original is on screen,
		// because onStop reset it to mOriRotate.
		if (mOriPath != null && mOriPath.equals(mCurrPath)) {
			try {
				ImageUtils.setOrientation(mOriPath, mRotate);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Puts the source file's orientation back to its starting value whenever the fragment
			// stops.
			ImageUtils.setOrientation(mOriPath, mOriRotate);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Temp filter outputs are deleted when the fragment is destroyed, so results live only as
		// long as it does.
		deleteTempImgs();
		super.onDestroy();
	}

	private void initViews() {
		getActionBar().setTitle(R.string.scan_filter_photo);
		mFilterImageView = (ScaleImageView) findViewById(R.id.scan_filter_preview_img);
		// isRotate is false here so the first display leaves the file's stored orientation
		// untouched.
		updateImgView(mOriPath, false);

		mFilterAuto = (ImageView) findViewById(R.id.filter_auto);
		mFilterAuto.setOnClickListener(this);
		mFilterBlackWhite = (ImageView) findViewById(R.id.filter_black_white);
		mFilterBlackWhite.setOnClickListener(this);
		mFilterEnhance = (ImageView) findViewById(R.id.filter_enhance);
		mFilterEnhance.setOnClickListener(this);
		mFilterOrigin = (ImageView) findViewById(R.id.filter_original);
		mFilterOrigin.setOnClickListener(this);
		findViewById(R.id.scan_filter_rotate).setOnClickListener(this);
		findViewById(R.id.scan_filter_done).setOnClickListener(this);
	}

	/**
	 * With isRotate true, the working angle is first written into the file's orientation. The old
	 * bitmap is detached from the view before it is recycled, so the view never draws a recycled
	 * bitmap. The file is then decoded again with 1000 by 1000 as the requested size. On
	 * FileNotFoundException the view is left empty and mFilterBitmap stays null.
	 */
	private void updateImgView(final String imgUriStr, final boolean isRotate) {
		if (isRotate) {
			try {
				ImageUtils.setOrientation(imgUriStr, mRotate);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mFilterBitmap != null && !mFilterBitmap.isRecycled()) {
			mFilterImageView.setImageBitmap(null);
			mFilterBitmap.recycle();
			mFilterBitmap = null;
		}
		try {
			mFilterBitmap = ScanTextUtils.getBitmapFromPath(getActivity(), imgUriStr, 1000, 1000);
			mFilterImageView.setImageBitmap(mFilterBitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.filter_auto:
				mEnhanceType = ScanConsts.ENHANCE_TYPE_AUTO;
				setImageViewSelected(R.id.filter_auto);
				filterImg(mAutoPath, ImageProcess.FILTER_TYPE_AUTO);
				break;
			case R.id.filter_enhance:
				mEnhanceType = ScanConsts.ENHANCE_TYPE_RENDER;
				setImageViewSelected(R.id.filter_enhance);
				filterImg(mEnhancePath, ImageProcess.FILTER_TYPE_ENHANCE);
				break;
			case R.id.filter_black_white:
				mEnhanceType = ScanConsts.ENHANCE_TYPE_GRAY;
				setImageViewSelected(R.id.filter_black_white);
				filterImg(mBlackWhitePath, ImageProcess.FILTER_TYPE_GRAY);
				break;
			case R.id.filter_original:
				mEnhanceType = ScanConsts.ENHANCE_TYPE_ORIGIN;
				setImageViewSelected(R.id.filter_original);
				// The original needs no rendering, so it becomes current and is shown at once with
				// the working angle.
				mCurrPath = mOriPath;
				updateImgView(mOriPath, true);
				break;
			case R.id.scan_filter_rotate:
				doRotate();
				break;
			case R.id.scan_filter_done:
				// Goes back even if the copy failed; saveChange only shows a toast in that case.
				saveChange();
				backWithResultImage();
				break;
			default:
				break;
		}
	}

	private void saveChange() {
		try {
			FileUtils.copyFile(mCurrPath, mResultPath);
		} catch (IOException e) {
			showToast(getString(R.string.scan_filter_save_failed));
			e.printStackTrace();
		}
	}

	/**
	 * mCurrPath is set before branching so a later broadcast for this path refreshes the view and
	 * done saves this file. A render still running just shows the progress dialog again, a
	 * finished one is shown directly, and a new one is marked in both lists before the service
	 * renders from mOriPath.
	 */
	private void filterImg(final String afterFilterImgPath, final long filterType) {
		mCurrPath = afterFilterImgPath;

		if (mRenderiingImgs.contains(afterFilterImgPath)) {
			YDocDialogUtils.showProgressInfoDialog(getYNoteActivity(), getString(R.string.ongoing));
		} else if (mRenderdImgs.contains(afterFilterImgPath)) {
			updateImgView(afterFilterImgPath, true);
		} else {
			mRenderdImgs.add(afterFilterImgPath);
			mRenderiingImgs.add(afterFilterImgPath);
			YDocDialogUtils.showProgressInfoDialog(getYNoteActivity(), getString(R.string.ongoing));
			ImageFilterService.start(getActivity(), mOriPath, afterFilterImgPath, filterType);
		}
	}

	private void backWithResultImage() {
		((ScanImgProcessActivity) getActivity()).backWithResultImage(mEnhanceType);
	}

	/**
	 * Example: mRotate 270 becomes (270 + 90) % 360 = 0, and the shown file is redrawn at that
	 * angle.
	 */
	private void doRotate() {
		mRotate = (mRotate + 90) % 360;
		updateImgView(mCurrPath, true);
	}

	/**
	 * Tapping the already selected option does nothing; otherwise the new option gets the border
	 * and the previous one loses it.
	 */
	private void setImageViewSelected(final int ViewId) {
		if (mLastSelectedImageViewId == ViewId) {
			return;
		}
		findViewById(ViewId).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_imageview_blue_border));
		if (mLastSelectedImageViewId > 0) {
			findViewById(mLastSelectedImageViewId).setBackgroundDrawable(null);
		}
		mLastSelectedImageViewId = ViewId;
	}

	private void recycleImgs() {
		if (mFilterBitmap != null && !mFilterBitmap.isRecycled()) {
			mFilterBitmap.recycle();
			mFilterBitmap = null;
		}
		recycleImgFromPath(mAutoPath);
		recycleImgFromPath(mBlackWhitePath);
		recycleImgFromPath(mEnhancePath);
	}

	/**
	 * Only existing files are passed to recycleBitmapFromUri.
	 */
	private void recycleImgFromPath(final String path) {
		if (path != null && FileUtils.exist(path)) {
			ImageUtils.recycleBitmapFromUri(path);
		}
	}

	private void deleteTempImgs() {
		FileUtils.deleteFile(mAutoPath);
		FileUtils.deleteFile(mBlackWhitePath);
		FileUtils.deleteFile(mEnhancePath);
	}

	@Override
	public void onBroadcast(final Intent intent) {
		// A success refreshes the view only when it is for the path on screen; other paths are
		// just left marked as done, so a later tap shows them without rendering again. A failure
		// drops the path from mRenderdImgs so the next tap starts a new render.
		if ("com.youdao.note.scan.imagefilterservice.result".equals(intent.getAction())) {
			boolean result = intent.getBooleanExtra("image_filter_result", false);
			String path = intent.getStringExtra("image_filter_result_path");
			if (result) {
				if (mCurrPath.equals(path)) {
					YDocDialogUtils.dismissProgressInfoDialog(getYNoteActivity());
					updateImgView(mCurrPath, true);
				}
			} else {
				showToast(R.string.scan_filter_failed);
				mRenderdImgs.remove(path);
				if (mCurrPath.equals(path)) {
					YDocDialogUtils.dismissProgressInfoDialog(getYNoteActivity());
				}
			}
			// Whatever the outcome, this path is no longer being rendered, so its progress state
			// is cleared.
			mRenderiingImgs.remove(path);
		}
	}

	/**
	 * Frees the preview bitmap and any bitmaps for the temp files.
	 */
	public void onActivityFinish() {
		recycleImgs();
	}
}
