/*
 * Shows the current image with a cancel menu item and buttons for editing or accepting. Edit swaps
 * this screen for ImageToolFragment in the same container. OK asks the host activity to save the
 * image to its destination, picking the temp file if one exists and the source otherwise. Cancel
 * finishes the host, and back also finishes it but reports RESULT_OK.
 */
package com.youdao.note.fragment.rectification;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.ui.imageProcess.ImageActivityView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

public class ImagePreviewFragment extends AbsImageFragment<ImageActivityView> {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_image_preview, container, false);
    imageView = (ImageActivityView) view.findViewById(R.id.preview_image_view);
    // With no bitmap yet, the view is left empty.
    Bitmap bm = getCurrentBitmap();
    if(bm != null) {
      imageView.setImageBitmap(bm);
    }
    initListener(view);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    L.d(this, "ImagePreviewFragment Resume");
    initActionBar();
  }

  private void initActionBar() {
      ActionBar actionBar = getActionBar();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setTitle(R.string.take_photo_again);
  }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears the menu before inflating, so items added by another image screen do not remain.
        menu.clear();
        inflater.inflate(R.menu.image_preview_menu, menu);
        // The cancel control is the title view inside the menu item's action view, not a normal
        // menu selection.
        TextView textView = (TextView) menu.findItem(R.id.menu_image).getActionView().findViewById(R.id.title);
        textView.setText(R.string.cancel);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initListener(View view) {
      view.findViewById(R.id.image_edit).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Bitmap bm = getCurrentBitmap();
          // Edit does nothing until there is a bitmap to work on.
          if(bm != null) {
            ImageToolFragment fragment = new ImageToolFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
          }
        }
      });

      view.findViewById(R.id.image_ok).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Saving needs an SD card, and without one only a toast is shown.
          if(!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
          } else {
            Uri src;
            // The temp URI is preferred when its file exists, since the rectify screen writes its
            // result there. Otherwise the original source is saved.
            if (FileUtils.exist(getImageToolActivity().getImageTmpUri())) {
              src = getImageToolActivity().getImageTmpUri();
            } else {
              src = getImageToolActivity().getImageSrcUri();
            }
            getImageToolActivity().saveImageAndComplete(src, getImageToolActivity().getImageDstUri());
          }
        }
      });
    }

  @Override
  public void dispatchBackPress() {
    // Back reports RESULT_OK to the caller rather than a cancel.
    setResult(Activity.RESULT_OK);
    finish();
  }
}
