/*
 * Base screen that shows a subway map bitmap in a SubwayView with pinch zoom. onCreate builds the
 * layout with a custom title bar, adds the SubwayView, lets the subclass fill the title, then
 * creates the multi-touch detector. drawMap decodes the raw image chosen by map type and language
 * and hands it to the view with a position and zoom. Touches go to the multi-touch detector first
 * and are swallowed while a multi-touch gesture runs; otherwise the view gets them.
 */
package com.motorola.subway;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.motorola.aui.MultiTouchGestureDetector;

import java.io.IOException;
import java.io.InputStream;

public abstract class SubwayActivity extends Activity {

	public int mRegion = 0;
	public int mLine = Const.LINE_MAX;

	public SubwayView mSubwayView = null;

	private boolean mMultiTouch = false;

	/**
	 * Pinch anchor in view coordinates; -1 means it is not yet captured for the current gesture,
	 * and beginMultiTouch resets it to -1.
	 */
	protected float mCenterX = -1;
	protected float mCenterY = -1;

	private MultiTouchGestureDetector multiTouchGestureDetector = null;

	private Bitmap mMap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Search", "OnCreate");
		super.onCreate(savedInstanceState);
		buildSubwayView();
		buildTitleView();
		multiTouchInitialization();
	}

	private void buildSubwayView() {
		// The custom title must be requested before setContentView; buildTitleView sets its layout
		// afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.subway);

		RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		root.addView(mSubwayView = new SubwayView(this), param);
	}

	protected abstract void buildTitleView();

	protected void drawMap(Const.EMapType mapType, float x, float y,
			float zoom) {
		// Frees the previous bitmap before decoding the next one, so two full maps are not held at
		// once.
		mSubwayView.recycleBitmap();
		InputStream map = getResources().openRawResource(
				SubwayUtils
						.getResourceId(mapType, SubwayUtils.isEnglish(this)));
		mMap = BitmapFactory.decodeStream(map);
		try {
			map.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSubwayView.setImageBitmap(mMap, x, y, zoom);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSubwayView.recycleBitmap();
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) 
    {
		if(multiTouchGestureDetector != null){
			multiTouchGestureDetector.onTouchEvent(ev);
			// While fingers are in a multi-touch gesture the event is swallowed, so the view does
			// not also scroll.
			if(mMultiTouch){
				return true;
			}
		}
		
		return mSubwayView.onTouchEvent(ev);
    }

	private void multiTouchInitialization() {
		multiTouchGestureDetector = new MultiTouchGestureDetector(
				new MultiTouchGestureDetector.SimpleOnMultiTouchGestureListener() {
					@Override
					public void onTwist(float radian, float fX, float fY) {
					}

					@Override
					public void onPinch(float gain, float fX, float fY) {
						if (mCenterX < 0 || mCenterY < 0) {
							mCenterX = fX;
							mCenterY = fY
									- SubwayUtils.getTitleOffset(
											SubwayActivity.this, mSubwayView);
						}
						// Both branches pass a factor above 1: gain 0.8 gives zoomOut(1.25). A
						// gain of exactly 1.0 changes nothing.
						if (gain > 1.0) { // zoom in
							mSubwayView.zoomIn(gain, mCenterX, mCenterY);
						} else if (gain < 1.0) { // zoom out
							mSubwayView.zoomOut(1.0f / gain, mCenterX, mCenterY);
						}
					}

					@Override
					public void beginMultiTouch() {
						mCenterX = -1;
						mCenterY = -1;
						mMultiTouch = true;
					}

					@Override
					public void endMultiTouch() {
						mMultiTouch = false;
					}
				});
	}

	public boolean isMultiTouch() {
		return mMultiTouch;
	}

}
