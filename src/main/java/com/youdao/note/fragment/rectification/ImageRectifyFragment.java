/*
 * Rectifies a whiteboard photo inside RectifyImageView. The view reads from and writes to the
 * activity's temp URI. The auto-detect and complete buttons only post messages to the view's
 * menuHandler. When the view reports completion through the FragmentCallback, the result file is
 * loaded as the shared current bitmap and this screen is swapped for ImageToolFragment. The
 * callback is installed in onResume, and onDestroy posts a cancel message so that no running task
 * outlives the screen.
 */
package com.youdao.note.fragment.rectification;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.ui.imageProcess.RectifyImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 白板
 */
public class ImageRectifyFragment extends AbsImageFragment<RectifyImageView> {

  private static final String IMAGE_RECTIFY_TMP_FILE_FORMAT = "image_rectify_%s.jpg";

  private Uri mUriForDataSource;
  private Uri mUriForResult;

  private ImageView mAutoDetectView;

  private float mRotate;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The data source and the result both point at the same temp URI, so the rectify output is
    // written over its input file.
    mUriForDataSource = getImageToolActivity().getImageTmpUri();
    mUriForResult = getImageToolActivity().getImageTmpUri();
    L.d(this, "mUriForDataSource=" + mUriForDataSource.getPath());
    L.d(this, "mUriForResult=" + mUriForResult.getPath());
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    menu.clear();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_image_rectify, container, false);
    imageView = (RectifyImageView) view.findViewById(R.id.whiteboard_view);
    imageView.setCallback(this);
    // Adds the rotation degree read from the source file's path, so the view starts from that
    // rotation.
    imageView.addRotate(ImageUtils.getOrientationDegree(mUriForDataSource.getPath()));
    imageView.setMUriForDataSource(mUriForDataSource);
    imageView.setMUriForResult(mUriForResult);
    imageView.setMDeleteDataSource(false);
    mAutoDetectView = (ImageView) view.findViewById(R.id.auto_detect_img);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      try {
          // The button listeners are attached here, once the view exists. An OutOfMemoryError
          // during this setup shows a toast and finishes the host activity.
          findViewById(R.id.auto_detect_img).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  imageView.menuHandler.sendEmptyMessage(RectifyImageView.MSG_AUTO_DETECT);
              }
          });
          findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // The host activity is marked as holding a rectified image before the view is
                  // told to complete.
                  getImageToolActivity().setIsRectifyImage();
                  imageView.menuHandler.sendEmptyMessage(RectifyImageView.MSG_COMPLETE);
              }
          });
          System.gc();
      } catch (OutOfMemoryError e) {
          System.gc();
          Toast toast = Toast.makeText(getYNoteActivity(), R.string.out_of_memory_tip, Toast.LENGTH_SHORT);
          toast.show();
          finish();
      }
  }

  @Override
  public void onResume() {
    super.onResume();
    initActionBar();
    // The callback is set again on every resume. Only completion and auto-detect changes act, and
    // detect-point updates are ignored.
    imageView.setFragmentCallback(new RectifyImageView.FragmentCallback() {
        @Override
        public void onRectifyComplete(Uri uri) {
            rectifyComplete();
        }

        @Override
        public void updateDetectPoint(ArrayList<PointF> detectPointList) {

        }

        @Override
        public void onAutoDetectChanged(boolean autoDetect) {
            // Swaps the button icon so it shows whether auto-detect is now on or off.
            mAutoDetectView.setImageResource(autoDetect ? R.drawable.image_rectification_auto_detect_on :
                    R.drawable.image_rectification_auto_detect_off);
        }
    });
  }

  private void initActionBar() {
    ((YNoteActivity) getActivity()).setYNoteTitle(getResources().getString(R.string.whiteboard_titie));
    ActionBar actionBar = getYNoteActivity().getActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setTitle(R.string.btn_back);
  }

  private void rectifyComplete() {
      try {
          // Loads the rectified result from the temp URI and stores it in the host, so
          // ImageToolFragment shows the new image.
          Bitmap bitmap = ImageUtils.getBitmapFromUri(mUriForResult, true);
          setCurrentBitmap(bitmap);

          FragmentManager fragmentManager = getImageToolActivity().getFragmentManager();
          ImageToolFragment fragment = new ImageToolFragment();
          FragmentTransaction transaction = fragmentManager.beginTransaction();
          // Removing this fragment and adding the tool fragment to R.id.container together has the
          // same effect as a replace.
          transaction.remove(this);
          transaction.add(R.id.container, fragment);
          transaction.commit();
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (OutOfMemoryError e) {
            // On an out-of-memory error the user gets a toast, and the bitmap tied to the result
            // URI is recycled.
            UIUtilities.showToast(getYNoteActivity(), R.string.out_of_memory_tip);
            ImageUtils.recycleBitmapFromUri(mUriForResult);
      }
  }

  @Override
  public void onDestroy() {
      // Cancels any pending rectify task before the fragment is torn down.
      imageView.menuHandler.sendEmptyMessage(RectifyImageView.MSG_CANCEL_TASK);
      L.d(this, "WhiteboardActivity destroyed");

      super.onDestroy();
      System.gc();
  }

  @Override
  public void dispatchBackPress() {
    ImageToolFragment fragment = new ImageToolFragment();
    FragmentTransaction transaction = getYNoteActivity().getFragmentManager().beginTransaction();
    transaction.replace(R.id.container, fragment);
    transaction.commit();
  }
}
