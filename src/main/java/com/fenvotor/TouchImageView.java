/*
 * An `ImageView` that the user drags with one finger and scales and rotates with two. A drag moves
 * the view inside an `AbsoluteLayout` by rewriting its layout params on every touch event. A pinch
 * rebuilds the displayed bitmap from `bitmapOrg` through `matrix`, with the scale clamped to
 * `maxScale` and rotation about the bitmap origin. The move listener is called after every event.
 * A cut mode swaps in a resource bitmap decoded as `ALPHA_8` and drawn through the same matrix.
 */
package com.fenvotor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

public class TouchImageView extends ImageView implements View.OnTouchListener {
	
	private static final String TAG = "TouchImageView";
	
	// 移动图片的接口
	public interface OnMoveListener {
		void onImageMoved(TouchImageView view);
	}
	
	Bitmap bitmapOrg, bmp;
	Bitmap bitmapCut;
	int idBmpCut;
	
	// touch state
	int mode = NONE;
	static final int NONE = 0; // 初始状态
	static final int DRAG = 1; // 拖动状态
	static final int ZOOM = 2; // 缩放状态

	// remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	
	// for move
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken when a gesture starts. Each move restarts from it, so scale and rotation are
	 * measured from the gesture start rather than piling up.
	 */
	Matrix savedMatrix = new Matrix();
	float maxScale = 1;
	
	// options for decoding the cut image
	BitmapFactory.Options opt = new BitmapFactory.Options();

	public int parentX;
	public int parentY;
	public int parentHeight;
	public int parentWidth;
	public int imgOrgWidth;
	public int imgOrgHeight;
	
	/**
	 * Non-null only while a two-finger gesture is active. It gates the rotation step.
	 */
	float[] lastEvent = null;
	float d = 0f;
	float newRot = 0f;
	float scale = 1f;
	float r = 0.0f;

	private OnMoveListener moveListener;
	
	int imgWidth;
	int imgHeight;
	int x = 0;
	int y = 0;
	
	Context ctx;

	public TouchImageView(Context context) {
		super(context);
		this.ctx = context;
		this.setOnTouchListener(this);
		super.setAdjustViewBounds(false);
		
		// `ALPHA_8` keeps one alpha byte per pixel for the cut image.
		opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
		opt.inPurgeable = true; // 允许系统对图片进行回收
		opt.inInputShareable = true;
	}
	
	/**
	 * 设置圖片
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		// The untouched source is kept so every later transform starts from it. Only a
		// matrix-applied copy is displayed.
		this.bitmapOrg = bm;
		bmp = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
		super.setImageBitmap(bmp);
		bmp = null;
	}
	
	/**
	 * 設置剪切圖片
	 */
	public void setImageBitmapCut() {
		try {
			super.setImageBitmap(null);
			
			if (bitmapOrg != null && !bitmapOrg.isRecycled()) {
				bitmapOrg.recycle();
				bitmapOrg = null;
			}
			
			if (bitmapCut == null) {
				bitmapCut = BitmapFactory.decodeResource(getResources(), idBmpCut, opt);
			}
			
			bmp = Bitmap.createBitmap(bitmapCut, 0, 0, bitmapCut.getWidth(), bitmapCut.getHeight(), matrix, true);
			super.setImageBitmap(bmp);
			bmp = null;
		} catch (OutOfMemoryError e) {
			Toast.makeText(ctx, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
		}
	}
	
	public void setOnTouchListener(Boolean nType) {
		if (nType) {
			super.setOnTouchListener(this);
		} else {
			super.setOnTouchListener(null);
		}
	}
	
	/**
	 * 設置移动的監聽者
	 * @param onMoveListener
	 */
	public void setOnMoveListener(OnMoveListener onMoveListener) {
		this.moveListener = onMoveListener;
	}

	/**
	 * handle touch
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Masking removes the pointer-index bits, so a second finger of any index matches
		// `ACTION_POINTER_DOWN`.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			lastEvent = null;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			savedMatrix.set(matrix);
			midPoint(mid, event);
			mode = ZOOM;
			// Caps zoom at the parent-to-view width ratio. A 480 px parent and a 240 px view give
			// a maximum of 2.
			maxScale =	(float) parentWidth / getMeasuredWidth();

			lastEvent = new float[4];
			lastEvent[0] = event.getX(0);
			lastEvent[1] = event.getX(1);
			lastEvent[2] = event.getY(0);
			lastEvent[3] = event.getY(1);
			d = rotation(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			lastEvent = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// The offset is measured from the touch-down point in view coordinates.
				x = (int) (event.getX() - start.x);
				y = (int) (event.getY() - start.y);
			} // if mode == DRAG
			
			else if (mode == ZOOM && event.getPointerCount() == 2) {
				float newDist = spacing(event);
				matrix.set(savedMatrix);
				// When the fingers are 10 px apart or less, this move applies no scale.
				if (newDist > 10f) {
					// Fingers that start 100 px apart and reach 150 px give a scale of 1.5, unless
					// `maxScale` is lower.
					scale = newDist / oldDist;
					if (scale > maxScale) { scale = maxScale;}
					matrix.postScale(scale, scale, mid.x, mid.y);
				} // if
				if (lastEvent != null) {
					newRot = rotation(event);
					// `r` is the angle change in degrees since the second finger went down.
					r = newRot - d;
					matrix.postRotate(r, 0f, 0f);
				} // if
			} // if mode == ZOOM
			
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		} // switch

		// 计算拖动后图片的位置
		int nX = super.getLeft() + x;
		int nY = super.getTop() + y;
		// The bitmap is rebuilt only when the matrix differs from the snapshot, so a plain drag
		// never redraws it.
		if (!savedMatrix.equals(matrix)) {
			bmp = null;
			System.gc();
			try {
				// Only the `imgOrgWidth` by `imgOrgHeight` region of `bitmapOrg` is redrawn. This
				// class reads those fields but never assigns them.
				bmp = Bitmap.createBitmap(bitmapOrg, 0, 0, imgOrgWidth, imgOrgHeight, matrix, true);
				
				super.setImageBitmap(bmp);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			bmp = null;
			System.gc();
		} // if

		// 回调接口
		if (moveListener != null) {
			moveListener.onImageMoved(this);
		}

		// 移动图片
		super.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, nX, nY));
		// The offset is applied once; later events measure from the new position.
		x = 0;
		y = 0;

		return true;
	}

	// 计算两个触摸点之间的距离
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// 计算两个触摸点的中间点
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	// 计算两个触摸点的旋转角度
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		// `atan2` gives the angle of the line from finger 1 to finger 0, between −180 and 180
		// degrees.
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}
	
	
	/**
	 * Recycles the cached cut bitmap but keeps the reference in `bitmapCut`.
	 */
	public void destroyCut() {
		if (bitmapCut != null && !bitmapCut.isRecycled()) {
			bitmapCut.recycle();
		}
	}
	
	
	/**
	 * Recycles every bitmap this view still holds that is not already recycled.
	 */
	public void destroy() {
		if (bitmapOrg != null && !bitmapOrg.isRecycled()) {
			bitmapOrg.recycle();
		}
		if (bitmapCut != null && !bitmapCut.isRecycled()) {
			bitmapCut.recycle();
		}
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
}
