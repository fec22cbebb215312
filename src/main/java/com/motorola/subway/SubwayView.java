/*
 * Shows a subway map bitmap in a view that can be panned and zoomed, keeping the map's placement
 * in one matrix that touch moves, zoom calls and bitmap setup all change. Nearly every change to
 * that matrix ends in center, which pins the map to the view edges or centers it when it is
 * smaller than the view. onDraw paints the map, then either a red route from a list of route
 * points or a lost-property icon with its own matrix, and then a small overview box in the
 * top-right corner. recycleBitmap frees the bitmaps after copying the current view into a
 * screenshot, which onDraw shows whenever no map is set.
 */
package com.motorola.subway;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.motorola.subway.SearchRoute.SearchRouteInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SubwayView extends ImageView {

	private static final float SMALL_RADIUS = 2.0f;

	private static final float BIG_RADIUS = 6.0f;

	private static final int MAX_LINE_WIDTH = 13;

	public final static float ZOOM_MAX = 1.0f;

	public final static float ZOOM_MIN = 0.15f;

	public final static float ZOOM_MID = 0.6666667f;

	// navi map
	private static final int NAVI_MAP_HEIGHT = 60;

	private static final int NAVI_MAP_WIDTH = 80;
	
	/**
	 * Gap in pixels between the overview box and the top and right edges of the view.
	 */
	private static final int NAVI_SCREEN_OFFSET = 5;

	/**
	 * Alpha of the overview box background, 200 out of 255.
	 */
	private static final int ALPHA_VALUE = 200;

	private Paint mPaint = new Paint();

	private Matrix mMapMatrix = new Matrix();

	private Matrix mIconMatrix = new Matrix();

	private Bitmap mBitmapMap = null;

	private Bitmap mBitmapIcon = null;

	/**
	 * Snapshot of the rendered view taken just before the map is recycled; drawn at the origin
	 * while mBitmapMap is null.
	 */
	private Bitmap mScreenShot = null;

	private ArrayList<SearchRouteInfo> mRouteInfo = null;

	private boolean mDrawIcon = false;

	private boolean mDrawLines = false;

	/**
	 * -1 means no ACTION_DOWN position is known, so the next move gives a zero delta.
	 */
	private int mLastXTouchPos = -1;

	private int mLastYTouchPos = -1;

	/**
	 * Scale of mMapMatrix, refreshed after each zoomIn or zoomOut; it sets the route stroke width
	 * and hides the overview box at ZOOM_MIN.
	 */
	private float mZoom = ZOOM_MIN;

	/**
	 * Passing both MAX_X and MAX_Y as the position to setImageBitmap asks for the map to be
	 * centered on the display.
	 */
	public final static int MAX_X = Integer.MAX_VALUE;

	public final static int MAX_Y = Integer.MAX_VALUE;

	public SubwayView(Context context) {
		super(context);
		init();
	}

	public SubwayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Dithering and bitmap filtering smooth the map when it is drawn scaled.
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero width or height is skipped so that centering does not run against an empty view.
		if (w != 0 && h != 0) {
			if (mDrawIcon) {
				// With the icon shown, the map and icon matrices both move by the gap between the
				// view height and the display height, so the icon keeps pointing at the same map
				// spot.
				mMapMatrix.postTranslate(0, h - getResources().getDisplayMetrics().heightPixels);
				setImageMatrix(mMapMatrix);

				mIconMatrix.postTranslate(0, h - getResources().getDisplayMetrics().heightPixels);
				setImageMatrix(mIconMatrix);
			} else {
				center(true, true);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		int dx = 0;
		int dy = 0;

		// Only down and move change the map; every event is still passed on to ImageView.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastXTouchPos = x;
			mLastYTouchPos = y;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mLastXTouchPos == -1) {
				dx = 0;
				dy = 0;
			} else {
				dx = x - mLastXTouchPos;
				dy = y - mLastYTouchPos;
			}

			mLastXTouchPos = x;
			mLastYTouchPos = y;

			if (mBitmapMap == null) {
				return true;
			}
			// a move without a known previous position gives no delta,
			// so the current matrix is kept as it is
			if (dx != 0 || dy != 0) {
				mMapMatrix.postTranslate(dx, dy);
				// center pulls the map back after the drag. For example, a map wider than the view
				// with its left edge at -10, dragged 30 to the right, would have its left edge at
				// 20, so center shifts it by -20 back to 0.
				center(true, true);
			}

			setImageMatrix(mMapMatrix);
			break;

		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);

		if (mBitmapMap != null) {
			canvas.drawBitmap(mBitmapMap, mMapMatrix, mPaint);

			if (mDrawLines) {
				// A translucent white wash dims the map so the red route stands out.
				canvas.drawColor(0xa0ffffff, PorterDuff.Mode.SRC_OVER);
				drawLines(canvas, mRouteInfo);
				drawPoint(canvas, mRouteInfo);
			}

			if (mDrawIcon) {
				canvas.drawColor(0x66ffffff, PorterDuff.Mode.SRC_OVER);
				// mDrawIcon is only set after the icon decodes, and recycleBitmap also clears the
				// map, so this branch always has an icon.
				canvas.drawBitmap(mBitmapIcon, mIconMatrix, mPaint);
			}

			drawNaviMap(canvas);
		} else {
			if (mScreenShot != null) {
				canvas.drawBitmap(mScreenShot, 0, 0, mPaint);
			}
		}
	}

	/**
	 * x and y place the map's top-left corner on screen after scaling by zoom. For example, a
	 * 480x800 display and a 1200x900 bitmap at zoom 0.5 give a 600x450 map, so MAX_X/MAX_Y becomes
	 * x = 240 - 300 = -60 and y = 400 - 225 = 175, before center adjusts it to the view.
	 */
	public void setImageBitmap(Bitmap bitmap, float x, float y, float zoom) {
		super.setImageBitmap(bitmap);

		if (getDrawable() != null) {
			getDrawable().setDither(true);
		}

		mBitmapMap = bitmap;
		mZoom = zoom;
		// A plain map has no icon; setLostCenterMap sets the flag again once its icon is decoded.
		mDrawIcon = false;

		mMapMatrix.reset();

		mMapMatrix.setScale(mZoom, mZoom, 0, 0);
		float[] bitmapSize = getScaledResolution(mMapMatrix, bitmap.getWidth(), bitmap.getHeight());

		// move to the center of screen
		if (x == MAX_X && y == MAX_Y) {
			x = getResources().getDisplayMetrics().widthPixels / 2.0f - bitmapSize[0] / 2.0f;
			y = getResources().getDisplayMetrics().heightPixels / 2.0f - bitmapSize[1] / 2.0f;
		}
		mMapMatrix.postTranslate(x, y);
		setImageMatrix(mMapMatrix);
		center(true, true);
	}

	/**
	 * At full zoom the map's top-left goes to the display center plus (x, y), so map pixel (-x,
	 * -y) lands on the display center. The icon is then drawn with its bottom-center on that spot,
	 * shifted by however far center moved the map; moveX and moveY hold that shift with the sign
	 * reversed.
	 */
	public void setLostCenterMap(Bitmap bitmap, float x, float y) {
		float screenX = x + getResources().getDisplayMetrics().widthPixels / 2.0f;
		float screenY = y + getResources().getDisplayMetrics().heightPixels / 2.0f;

		setImageBitmap(bitmap, screenX, screenY, ZOOM_MAX);

		InputStream icon = getResources().openRawResource(R.raw.ic_subway_lostproperty);
		mBitmapIcon = BitmapFactory.decodeStream(icon);
		try {
			icon.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mBitmapIcon != null) {
			// ImageView is given the icon, while mBitmapMap still holds the map; onDraw draws both
			// itself with their own matrices.
			super.setImageBitmap(mBitmapIcon);
			mDrawIcon = true;

			mIconMatrix.reset();
			mIconMatrix.setScale(1, 1, 0, 0);
			float[] xy = getMapStartXY();
			float[] bitmapSize = getScaledResolution(mIconMatrix, mBitmapIcon.getWidth(), mBitmapIcon.getHeight());

			float moveX = screenX - xy[0];
			float moveY = screenY - xy[1];

			x = getResources().getDisplayMetrics().widthPixels / 2.0f - bitmapSize[0] / 2.0f - moveX;
			y = getResources().getDisplayMetrics().heightPixels / 2.0f - bitmapSize[1] - moveY;
			mIconMatrix.postTranslate(x, y);
			setImageMatrix(mIconMatrix);
		}
	}

	private void drawNaviMap(Canvas canvas) {

		// Exact equality works because zoomOut sets the scale to exactly ZOOM_MIN when it clamps.
		if (mZoom != ZOOM_MIN && !mDrawIcon) {
			// draw background of navi map
			mPaint.setColor(Color.DKGRAY);
			mPaint.setAlpha(ALPHA_VALUE);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(getWidth() - NAVI_SCREEN_OFFSET - NAVI_MAP_WIDTH,
					NAVI_SCREEN_OFFSET,
					getWidth() - NAVI_SCREEN_OFFSET, 
					NAVI_SCREEN_OFFSET + NAVI_MAP_HEIGHT,
					mPaint);

			drawNaviView(canvas, NAVI_MAP_WIDTH, NAVI_MAP_HEIGHT);
		}
	}
	
	/**
	 * The red rectangle marks the visible part of the map inside the overview box, scaled by box
	 * size over the scaled map size.
	 */
	private void drawNaviView(Canvas canvas, int naviMapWidth, int naviMapHeight) {
		float[] bitmapResolution = getScaledResolution(mMapMatrix, mBitmapMap.getWidth(), mBitmapMap.getHeight());

		float[] xy = getMapStartXY();
		// For example, a 480-pixel-wide view over a 1200-pixel scaled map in an 80-pixel box gives
		// a 32-pixel-wide rectangle.
		float naviViewWidth = getWidth() * naviMapWidth / bitmapResolution[0];
		float naviViewHeight = getHeight() * naviMapHeight / bitmapResolution[1];

		// -xy[0] is how far the map has scrolled left. For example, with xy[0] = -600 and a
		// 1200-pixel map, the rectangle starts 40 pixels into the box.
		float naviViewStartX = getWidth() - NAVI_SCREEN_OFFSET - NAVI_MAP_WIDTH - xy[0] * naviMapWidth / bitmapResolution[0];
		float naviViewStartY = NAVI_SCREEN_OFFSET - xy[1] * naviMapHeight / bitmapResolution[1];

		// When the map sits right of or below the origin, the start would fall outside the box, so
		// it is clamped to the box edge.
		if (naviViewStartX < getWidth() - NAVI_SCREEN_OFFSET - NAVI_MAP_WIDTH) {
			naviViewStartX = getWidth() - NAVI_SCREEN_OFFSET - NAVI_MAP_WIDTH;
		}

		if (naviViewStartY < NAVI_SCREEN_OFFSET) {
			naviViewStartY = NAVI_SCREEN_OFFSET;
		}

		// From here the width and height variables hold the right and bottom edges; a viewport
		// larger than the map fills the whole box in that direction.
		if (naviViewWidth >= naviMapWidth) {
			naviViewWidth = naviViewStartX + naviMapWidth;
		} else {
			naviViewWidth = naviViewWidth + naviViewStartX;
		}

		if (naviViewHeight >= naviMapHeight) {
			naviViewHeight = naviViewStartY + naviMapHeight;
		} else {
			naviViewHeight = naviViewStartY + naviViewHeight;
		}

		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(naviViewStartX, naviViewStartY, naviViewWidth, naviViewHeight, mPaint);
	}

	private void captureCurrentScreen() {
		// The old snapshot is recycled before a new one replaces it, so two full-view bitmaps are
		// not held at once.
		if (mScreenShot != null) {
			mScreenShot.recycle();
			mScreenShot = null;
			System.gc();
		}

		int width = getWidth();
		int height = getHeight();

		try {
			// RGB_565 needs no alpha because the snapshot is painted over white; an exception such
			// as one from a zero-sized view is caught and leaves mScreenShot null.
			mScreenShot = Bitmap.createBitmap(width, height, Config.RGB_565);
			Canvas c = new Canvas(mScreenShot);
			c.drawColor(Color.WHITE);
			if (mBitmapMap != null) {
				c.drawBitmap(mBitmapMap, mMapMatrix, mPaint);
				if (mDrawIcon) {
					c.drawColor(0xa0ffffff, PorterDuff.Mode.SRC_OVER);
					c.drawBitmap(mBitmapIcon, mIconMatrix, mPaint);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The snapshot is taken first because it must draw the map before the map is recycled.
	 */
	public void recycleBitmap() {
		if (mBitmapMap != null) {
			captureCurrentScreen();
			mBitmapMap.recycle();
			mBitmapMap = null;
		}

		if (mBitmapIcon != null) {
			mBitmapIcon.recycle();
			mBitmapIcon = null;
		}
		System.gc();
	}

	/**
	 * The matrix is scaled by the ratio of the new scale to the old one, so its absolute scale
	 * ends at the given value; mZoom is not updated here and center is not called.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		float oldScale = getScale(mMapMatrix);
		float deltaScale = scale / oldScale;
		mMapMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(mMapMatrix);
	}

	protected float getScale(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		// MSCALE_X gives the scale only while the matrix has no rotation or skew, which holds for
		// the scale and translate calls in this view.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * When the zoom would reach ZOOM_MAX, scaling by 1/mZoom lands exactly on 1. For example,
	 * mZoom 0.6 with rate 2 would give 1.2, so the map is scaled by 1/0.6 instead.
	 */
	public void zoomIn(float rate, float centerX, float centerY) {
		if (mBitmapMap != null) {
			Matrix tmpMatrix = new Matrix(mMapMatrix);
			tmpMatrix.postScale(rate, rate, centerX, centerY);
			if (getScale(tmpMatrix) >= ZOOM_MAX) {
				mMapMatrix.postScale(1.0f / mZoom, 1.0f / mZoom, centerX, centerY);
			} else {
				mMapMatrix.postScale(rate, rate, centerX, centerY);
			}
			setImageMatrix(mMapMatrix);

			center(true, true);
			mZoom = getScale(mMapMatrix);
		}
	}

	public void zoomOut(float rate, float centerX, float centerY) {
		if (mBitmapMap != null) {
			Matrix tmpMatrix = new Matrix(mMapMatrix);
			tmpMatrix.postScale(1.0f / rate, 1.0f / rate, centerX, centerY);
			// setScale replaces the whole matrix, dropping the old translation; center then puts
			// the map back in place.
			if (getScale(tmpMatrix) < ZOOM_MIN) {
				mMapMatrix.setScale(ZOOM_MIN, ZOOM_MIN, centerX, centerY);
			} else {
				mMapMatrix.postScale(1.0f / rate, 1.0f / rate, centerX, centerY);
			}
			setImageMatrix(mMapMatrix);

			center(true, true);
			mZoom = getScale(mMapMatrix);
		}
	}

	/**
	 * A map smaller than the view is centered; a larger one is shifted only to close a gap at an
	 * edge. For example, a view 800 high with a 600-high map whose top is at 50 gives heightOffset
	 * (800 - 600) / 2 - 50 = 50, which moves the top to 100.
	 */
	private void center(boolean vertical, boolean horizontal) {
		if (mBitmapMap != null) {
			float[] pointsStart = { 0, 0 };
			float[] pointsEnd = { mBitmapMap.getWidth(), mBitmapMap.getHeight() };

			mMapMatrix.mapPoints(pointsStart);
			mMapMatrix.mapPoints(pointsEnd);

			float mapHeight = pointsEnd[1] - pointsStart[1];
			float mapWidth = pointsEnd[0] - pointsStart[0];

			float heightOffset = 0;
			float widthOffset = 0;
			if (vertical) {
				int height = getHeight();
				if (mapHeight < height) {
					heightOffset = (height - mapHeight) / 2.0f - pointsStart[1];
				} else if (pointsStart[1] > 0) {
					heightOffset = -pointsStart[1];
				} else if (pointsEnd[1] < height) {
					heightOffset = getHeight() - pointsEnd[1];
				}
			}
			if (horizontal) {
				int width = getWidth();
				if (mapWidth < width) {
					widthOffset = (width - mapWidth) / 2.0f - pointsStart[0];
				} else if (pointsStart[0] > 0) {
					widthOffset = -pointsStart[0];
				} else if (pointsEnd[0] < width) {
					widthOffset = width - pointsEnd[0];
				}
			}
			mMapMatrix.postTranslate(widthOffset, heightOffset);
			setImageMatrix(mMapMatrix);
		}
	}

	/**
	 * The mapped distance between the bitmap's two corners gives its on-screen width and height
	 * under the matrix.
	 */
	public float[] getScaledResolution(Matrix matrix, float bitmapWidth, float bitmapHeight) {
		float bitmapResolution[] = new float[2];

		float[] pointsStart = { 0, 0 };
		float[] pointsEnd = { bitmapWidth, bitmapHeight };

		matrix.mapPoints(pointsStart);
		matrix.mapPoints(pointsEnd);

		bitmapResolution[0] = pointsEnd[0] - pointsStart[0];
		bitmapResolution[1] = pointsEnd[1] - pointsStart[1];

		return bitmapResolution;
	}

	/**
	 * Maps the bitmap's origin to find where the map's top-left corner is on screen.
	 */
	public float[] getMapStartXY() {
		float[] xy = new float[2];
		mMapMatrix.mapPoints(xy);
		return xy;
	}

	/**
	 * Works on a copy, so it reports where the top-left corner would go at scale 1 around the
	 * given center without moving the map.
	 */
	public float[] getMapZoomMaxXY(float centerX, float centerY) {
		Matrix matrix = new Matrix(mMapMatrix);
		float scaleX = 1.0f / mZoom;
		float scaleY = 1.0f / mZoom;
		matrix.postScale(scaleX, scaleY, centerX, centerY);
		float[] xy = new float[2];
		matrix.mapPoints(xy);
		return xy;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * postInvalidate asks for a redraw and can be called off the UI thread.
	 */
	public void drawShortestPath(ArrayList<SearchRouteInfo> info) {
		mRouteInfo = info;
		mDrawLines = true;
		this.postInvalidate();
	}

	private void drawLines(Canvas canvas, ArrayList<SearchRouteInfo> info) {
		if (info == null || info.size() == 0) {
			return;
		}

		mPaint.setStyle(Style.STROKE);
		// Stroke width follows the zoom; for example, zoom 0.5 gives 6.5 pixels.
		mPaint.setStrokeWidth(MAX_LINE_WIDTH * mZoom);
		mPaint.setAntiAlias(true);

		Path path = new Path();

		float[] pointStart = new float[2];
		pointStart[0] = info.get(0).x;
		pointStart[1] = info.get(0).y;
		mMapMatrix.mapPoints(pointStart);
		path.moveTo(pointStart[0], pointStart[1]);
		// Each step adds a segment from point i to point i + 1, tracing one line through all the
		// points; a single point only moves the pen, so no line is drawn.
		for (int i = 0; i < info.size(); i++) {
			if (i != info.size() - 1) {
				float[] point = new float[2];
				point[0] = info.get(i).x;
				point[1] = info.get(i).y;
				float[] pointNext = new float[2];
				pointNext[0] = info.get(i + 1).x;
				pointNext[1] = info.get(i + 1).y;
				mMapMatrix.mapPoints(point);
				mMapMatrix.mapPoints(pointNext);
				path.lineTo(point[0], point[1]);
				path.lineTo(pointNext[0], pointNext[1]);
			}
		}

		mPaint.setColor(Color.RED);
		canvas.drawPath(path, mPaint);
	}

	private void drawPoint(Canvas canvas, ArrayList<SearchRouteInfo> info) {
		if (info == null || info.size() == 0) {
			return;
		}

		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(MAX_LINE_WIDTH * mZoom);
		mPaint.setAntiAlias(true);

		float[] point = new float[2];
		int len = info.size();
		for (int i = 0; i < len; i++) {
			if (info.get(i).hasCircle) {
				point[0] = info.get(i).x;
				point[1] = info.get(i).y;

				mMapMatrix.mapPoints(point);

				mPaint.setColor(Color.RED);
				float radius;
				// The first and last points get a larger outer ring with a yellow center; points
				// in between get the normal ring with a white center.
				if (i == 0 || i == len - 1) {
					radius = mMapMatrix.mapRadius(BIG_RADIUS + 3);
				} else {
					radius = mMapMatrix.mapRadius(BIG_RADIUS);
				}
				canvas.drawCircle(point[0], point[1], radius, mPaint);

				if (i == 0 || i == len - 1) {
					mPaint.setColor(Color.YELLOW);
					radius = mMapMatrix.mapRadius(SMALL_RADIUS);
				} else {
					mPaint.setColor(Color.WHITE);
					radius = mMapMatrix.mapRadius(SMALL_RADIUS);
				}
				canvas.drawCircle(point[0], point[1], radius, mPaint);
			}
		}
	}
}
