/*
 * Stand-in for the handset platform's multi-touch gesture detector, which cannot be had outside
 * that platform. It is a small working replacement with only what SubwayActivity uses: a second
 * finger down begins a gesture, two moving fingers report the pinch (new finger distance over the
 * previous one) and the twist (change of the fingers' angle) around their midpoint, and fewer than
 * two fingers end it.
 */
package com.motorola.aui;

import android.view.MotionEvent;

public class MultiTouchGestureDetector {

    /**
     * Every callback does nothing; a listener overrides the ones it needs.
     */
    public static class SimpleOnMultiTouchGestureListener {
        public void onTwist(float radian, float fX, float fY) {
        }

        public void onPinch(float gain, float fX, float fY) {
        }

        public void beginMultiTouch() {
        }

        public void endMultiTouch() {
        }
    }

    private SimpleOnMultiTouchGestureListener mListener;

    private boolean mMultiTouch = false;

    /**
     * Distance and angle of the first two fingers at the last event; a distance of 0 means the
     * next move only measures them.
     */
    private float mLastDistance = 0;

    private double mLastAngle = 0;

    public MultiTouchGestureDetector(SimpleOnMultiTouchGestureListener listener) {
        mListener = listener;
    }

    /**
     * Returns true while a two-finger gesture is going on.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (!mMultiTouch) {
                mMultiTouch = true;
                mListener.beginMultiTouch();
            }
            measure(ev);
            break;

        case MotionEvent.ACTION_MOVE:
            if (mMultiTouch && ev.getPointerCount() >= 2) {
                float lastDistance = mLastDistance;
                double lastAngle = mLastAngle;
                measure(ev);
                float fX = (ev.getX(0) + ev.getX(1)) / 2;
                float fY = (ev.getY(0) + ev.getY(1)) / 2;
                if (lastDistance > 0 && mLastDistance > 0) {
                    mListener.onPinch(mLastDistance / lastDistance, fX, fY);
                    if (mLastAngle != lastAngle) {
                        mListener.onTwist((float) (mLastAngle - lastAngle), fX, fY);
                    }
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // the lifted finger is still counted in this event
            if (ev.getPointerCount() - 1 < 2) {
                end();
            }
            // the fingers left are measured again at the next move
            mLastDistance = 0;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            end();
            break;

        default:
            break;
        }
        return mMultiTouch;
    }

    private void measure(MotionEvent ev) {
        float dx = ev.getX(1) - ev.getX(0);
        float dy = ev.getY(1) - ev.getY(0);
        mLastDistance = (float) Math.sqrt(dx * dx + dy * dy);
        mLastAngle = Math.atan2(dy, dx);
    }

    private void end() {
        if (mMultiTouch) {
            mMultiTouch = false;
            mListener.endMultiTouch();
        }
    }
}
