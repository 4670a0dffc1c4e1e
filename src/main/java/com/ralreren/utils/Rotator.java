package com.ralreren.utils;

import android.graphics.Matrix;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Turns an image about its vertical axis until stopped. Each half turn ends with the image edge-on,
 * where the runnable is run so that the caller can show the other face.
 */
public class Rotator {
    private static final int FRAME_MS = 40;
    private static final float DEGREES_PER_FRAME = 12f;

    private final ImageView mView;
    private final Runnable mOnHalfTurn;
    private final Handler mHandler = new Handler();
    private ImageView.ScaleType mScaleType;
    private float mAngle;
    private boolean mRunning;

    private final Runnable mFrame = new Runnable() {
        public void run() {
            mAngle += DEGREES_PER_FRAME;
            if (mAngle >= 90f) {
                mAngle -= 180f;
                mOnHalfTurn.run();
            }
            // seen from the front, a turn about the vertical axis narrows the image by its cosine
            float pivot = mView.getDrawable() == null ? 0f
                    : mView.getDrawable().getIntrinsicWidth() / 2f;
            Matrix matrix = new Matrix();
            matrix.setScale((float) Math.cos(Math.toRadians(mAngle)), 1f, pivot, 0f);
            mView.setImageMatrix(matrix);
            mHandler.postDelayed(this, FRAME_MS);
        }
    };

    public Rotator(ImageView view, Runnable onHalfTurn) {
        mView = view;
        mOnHalfTurn = onHalfTurn;
    }

    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mAngle = 0f;
        mScaleType = mView.getScaleType();
        mView.setScaleType(ImageView.ScaleType.MATRIX);
        mHandler.postDelayed(mFrame, FRAME_MS);
    }

    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mHandler.removeCallbacks(mFrame);
        mView.setImageMatrix(null);
        mView.setScaleType(mScaleType);
    }

    public boolean isRunning() {
        return mRunning;
    }
}
