/*
 * Moves a ScanLineView up and down in a loop. startScanAnimation puts the view in SCAN_DOWN mode
 * and starts a 2-second translation from the top to mTotalHeight minus the line's height. Each
 * time a translation ends, the listener flips the mode and starts the opposite move. The loop ends
 * once the mode is NONE. setHeight must be called before starting; otherwise the travel is
 * computed from 0.
 */
package com.youdao.note.ui.scan;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ShowScanLineAgency {
    private ScanLineView mScanLineView;
    private int mTotalHeight;

    public ShowScanLineAgency(ScanLineView scanLineView) {
        this.mScanLineView = scanLineView;
    }

    public void setHeight(int height) {
        this.mTotalHeight = height;
    }

    public void startScanAnimation() {
        // Clears any running translation first, so the new downward run starts from the top.
        mScanLineView.clearAnimation();
        mScanLineView.setScanMode(ScanLineView.SCAN_DOWN);
        continueScanAnimation();
    }

    public void stopAcanAnimation() {
        // Setting NONE hides the view with GONE, and ScanLineView.setVisibility clears the running
        // animation when it is hidden.
        mScanLineView.setScanMode(ScanLineView.NONE);
    }

    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mScanLineView.getScanMode() == ScanLineView.SCAN_DOWN) {
                mScanLineView.setScanMode(ScanLineView.SCAN_UP);
                continueScanAnimation();
            } else if (mScanLineView.getScanMode() == ScanLineView.SCAN_UP) {
                mScanLineView.setScanMode(ScanLineView.SCAN_DOWN);
                continueScanAnimation();
            } else {
                mScanLineView.setScanMode(ScanLineView.NONE);
            }
        }
    };
    private void continueScanAnimation() {
        TranslateAnimation translateAnimation;
        if (mScanLineView.getScanMode() == ScanLineView.SCAN_DOWN) {
            translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, mTotalHeight - mScanLineView.getHeight()
            );
            translateAnimation.setDuration(2000);
            // fillAfter keeps the line at the end of its run until the listener starts the next
            // translation.
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(mAnimationListener);
            mScanLineView.startAnimation(translateAnimation);
        } else if (mScanLineView.getScanMode() == ScanLineView.SCAN_UP) {
            translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, mTotalHeight - mScanLineView.getHeight(),
                    Animation.ABSOLUTE, 0
            );
            translateAnimation.setDuration(2000);
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(mAnimationListener);
            mScanLineView.startAnimation(translateAnimation);
        } else {
            // Reached when continueScanAnimation is called with neither scan mode set, and hides
            // the line without starting any animation.
            mScanLineView.setVisibility(View.GONE);
        }

    }
}
