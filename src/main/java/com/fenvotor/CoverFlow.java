/*
 * A Gallery that asks for a static transformation for each child. It answers with a Camera
 * rotation about the Y axis, in proportion to how far the child's centre sits from the gallery's
 * centre. setMaxRotationAngle changes the cap, which is 60 degrees by default, for later layouts.
 */
package com.fenvotor;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Category carousel: a Gallery whose items away from the centre turn toward the sides, by at most
 * the maximum rotation angle.
 */
public class CoverFlow extends Gallery {

	private Camera mCamera = new Camera();
	private int mMaxRotationAngle = 60;

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	/**
	 * The angle grows with the child's distance from the centre, reaching the maximum one child
	 * width away.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = getWidth() / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int angle = 0;
		// Zero-width children, which are not yet measured, stay unrotated, and the division by
		// zero is avoided.
		if (child.getWidth() > 0) {
			// Example: a gallery width of 480 gives a centre of 240. A 100-wide child centred at
			// 190 gives (240-190)/100*60 = 30 degrees. Centred at 440 it gives -120, which is
			// clamped to -60.
			angle = (int) ((float) (center - childCenter) / child.getWidth() * mMaxRotationAngle);
			angle = Math.max(-mMaxRotationAngle, Math.min(mMaxRotationAngle, angle));
		}
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (angle != 0) {
			Matrix matrix = t.getMatrix();
			mCamera.save();
			mCamera.rotateY(angle);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			float halfW = child.getWidth() / 2f, halfH = child.getHeight() / 2f;
			// The translations before and after make the rotation turn about the child's centre
			// instead of its top-left corner.
			matrix.preTranslate(-halfW, -halfH);
			matrix.postTranslate(halfW, halfH);
		}
		// Returns true in every case, so an unrotated child still gets the cleared identity
		// matrix.
		return true;
	}
}
