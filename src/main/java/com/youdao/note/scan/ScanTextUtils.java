/*
 * Helpers for the scan feature: they build unique temp file paths by hashing a salt plus
 * System.nanoTime(), load bitmaps from resources or files, and show or dismiss a progress dialog
 * the user can't cancel. getBitmapFromPath opens the file through the content resolver and hands
 * its descriptor to BitmapUtils.SimpleResize to limit the size. It then corrects the orientation
 * with ImageUtils.correctRotation, working from the path. showDialog and dismissDialog are linked
 * by the fragment tag, which is the simple class name of CameraProgressDialogFragment, so
 * dismissDialog finds only a dialog that showDialog added.
 */
package com.youdao.note.scan;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.youdao.corp.R;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.image.BitmapUtils;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ScanTextUtils {
    /**
     * Mixed with System.nanoTime() before hashing, so two calls yield the same name only if they
     * read the same nanoTime value.
     */
    private static final String salt = "com.youdao.note.scantext";

    public static String getTempImagePath() {
        return Environment.getExternalStorageDirectory() + "/"
                + EncryptUtils.md5Digest(salt + System.nanoTime()) + ".tmp";
    }

    public static String getTempImagePath(String temDir) {
        // A null directory falls back to the external storage root. Otherwise the name is appended
        // to temDir with no separator added, so temDir must already end with one; for example
        // "/cache/" gives "/cache/<hash>.tmp".
        if (null == temDir) {
            return getTempImagePath();
        }
        return temDir + EncryptUtils.md5Digest(salt + System.nanoTime()) + ".tmp";
    }


    public static Bitmap getBitmapFromRes(Context context, int resId) {
        Bitmap bitmap = null;
        // Any exception during decoding becomes null instead of propagating, so callers must check
        // the result for null.
        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    public static Bitmap getBitmapFromPath(Context context, String path, int maxWidth, int maxHeight) throws FileNotFoundException {
        Bitmap bitmap = null;

        File fold = new File(path);
        // A missing file returns null without throwing, while an existing file that can't be
        // decoded throws FileNotFoundException, so callers must handle both outcomes.
        if (fold.exists()) {
            Uri uri = Uri.fromFile(fold);
            // openFileDescriptor can itself throw FileNotFoundException, which passes straight to
            // the caller.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, opt);
            bitmap = BitmapUtils.SimpleResize(fd, maxWidth, maxHeight);
            try {
                // The descriptor is closed before the rotation step, which reads from path rather
                // than fd; a failure to close is only logged.
                pfd.close();
            } catch (IOException e) {
                Log.w("CameraUtils.getBitmapFromPath", "exceptions occur when closing pfd, e=" + e.toString());
            }
            // Rotation runs only once a bitmap has been decoded; a null decode is reported as
            // FileNotFoundException.
            if (bitmap == null) {
                throw new FileNotFoundException();
            }
            bitmap = ImageUtils.correctRotation(bitmap, path, true);
        }

        return bitmap;
    }

    public static void dismissDialog(Activity activity) {
        CameraProgressDialogFragment dialogFragment = (CameraProgressDialogFragment) activity.getFragmentManager().findFragmentByTag(CameraProgressDialogFragment.class.getSimpleName());
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

    }

    public static void showDialog(Activity activity) {
        try {
            // Any failure while creating or showing the fragment is printed and swallowed, so the
            // caller gets no signal that the dialog didn't appear.
            final CameraProgressDialogFragment fragment = CameraProgressDialogFragment.class.newInstance();
            fragment.show(activity.getFragmentManager(), fragment.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument constructor is the one used by newInstance above and when the system
     * recreates the fragment, so it is where the cancelable flag is set.
     */
    public static class CameraProgressDialogFragment extends DialogFragment {
        public CameraProgressDialogFragment() {
            super();
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            // Copies the fragment's cancelable flag, false from the constructor, onto the dialog;
            // with canceled-on-touch-outside also off, neither back nor an outside tap dismisses
            // it.
            dialog.setCancelable(this.isCancelable());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(getString(R.string.processing));
            return dialog;
        }
    }
}
