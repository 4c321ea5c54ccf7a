/*
 * Gallery subclass that draws each child with a 3D camera transform chosen by an aspect mode.
 * Rotary pushes side items back and toward the center, coverflow tilts off-center items by a fixed
 * angle, and plain applies no transform. setAspect stores the mode, spacing and image size, sizes
 * the adapter's view cache, then calls setAdapter, which passes the image size on to the adapter.
 * The transforms measure each child against mCoverflowCenter, which is only computed in
 * onSizeChanged, and getChildDrawingOrder draws the selected child last so it sits on top.
 */
package ro.garnerio.android.commonlibrary.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;


public class CoverFlow extends Gallery
{
	public final static int ASPECT_ROTARY = 0;
	public final static int ASPECT_COVERFLOW = 1;
	public final static int ASPECT_PLAIN = 2;

	private static final String TAG = "CoverFlow";

	/**
	 * Y-axis tilt in degrees given to every coverflow child outside the flat zone near the center.
	 */
	private static final int sMaxRotationAngle = 35;

	private int mAspectType = ASPECT_ROTARY;

	private final Camera mCamera = new Camera();

	private float mRotationLimitRatio = 0.2f;

	/**
	 * Fraction of the image width by which coverflow cells overlap; it makes the spacing negative.
	 */
	private float mSpacingRatio = 0.3f;
	/**
	 * Pixel scale for the rotary sideways pull: 70 density-independent pixels converted with the
	 * display density.
	 */
	private final int mRotaryOverlapFactor;

	private float imageHeight;
	private float imageWidth;

	public float getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight(float imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	public float getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth(float imageWidth)
	{
		this.imageWidth = imageWidth;
	}

	public CoverFlow(Context context)
	{
		super(context);
		setStaticTransformationsEnabled(true);
		mRotaryOverlapFactor = (int) (70 * context.getResources().getDisplayMetrics().density);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		parseAttributes(context, attrs);
		setStaticTransformationsEnabled(true);
		mRotaryOverlapFactor = (int) (70 * context.getResources().getDisplayMetrics().density);
	}

	public CoverFlow(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public void setAspect(int type, int width, int height, SimpleCoverFlowImageAdapter adapter, int coverFlowWidth)
	{
		if (type == ASPECT_COVERFLOW)
		{
			mAspectType = ASPECT_COVERFLOW;
			setSpacing((int) (-width * mSpacingRatio));
			if (adapter != null && coverFlowWidth > 0)
			{
				// Each cell advances by the width minus the overlap: width 200 gives 140, so a 700
				// pixel strip gets ceil(700/140 + 1) = 6 cached views.
				double cellWidth = width * (1 - mSpacingRatio);
				cellWidth = Math.floor(cellWidth);

				//setup the cache size to a "safe size"
				adapter.setMaxCacheSize((int) Math.ceil(coverFlowWidth / cellWidth + 1)); //divide by the cell width
				adapter.setAntiAliasOnBitmaps(true);
			}
		} else if (type == ASPECT_PLAIN)
		{
			mAspectType = ASPECT_PLAIN;
			setSpacing(0);
			if (adapter != null)
			{
				// Plain cells do not overlap: width 200 in a 700 pixel strip gives ceil(3.5) + 1 =
				// 5.
				adapter.setMaxCacheSize((int) Math.ceil((double) coverFlowWidth / width) + 1);
			}
		} else
		{
			mAspectType = ASPECT_ROTARY;
			setSpacing(0);
		}

		setImageHeight(height);
		setImageWidth(width);

		setAdapter(adapter);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		// Any other adapter, including null, is rejected because this class sizes its cells
		// through this adapter type.
		if (!(adapter instanceof SimpleCoverFlowImageAdapter))
			throw new IllegalArgumentException("The adapter should derive from " + SimpleCoverFlowImageAdapter.class.getName());

		final SimpleCoverFlowImageAdapter coverAdapter = (SimpleCoverFlowImageAdapter) adapter;
		coverAdapter.setWidth(imageWidth);
		coverAdapter.setHeight(imageHeight);

		setChildrenDrawingOrderEnabled(true);
		super.setAdapter(adapter);
	}

	private int getCenterOfCoverflow()
	{
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view)
	{
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		final int childCenter = getCenterOfView(child);
		boolean res = false;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (mAspectType == ASPECT_PLAIN)
		{
			return false;
		} else if (mAspectType == ASPECT_ROTARY)
		{
			transformImageBitmapRotary((ImageView) child, t, childCenter - mCoverflowCenter);
			res = true;
		} else
		{
			final int childWidth = child.getWidth();
			final int oneSide = mCoverflowCenter - childCenter;
			// Example: a 200 pixel child has a 40 pixel flat zone; one centered 60 pixels left of
			// center has oneSide +60 and gets +35 degrees, and one 60 pixels right gets -35.
			final float rotation = Math.abs(oneSide) < childWidth * mRotationLimitRatio ? 0.0f : sMaxRotationAngle * Math.signum(oneSide);

			transformImageBitmapCoverflow(child, t, rotation);
			res = true;
		}
		return res;
	}

	private void transformImageBitmapRotary(ImageView child, Transformation t, int centerOffset)
	{
		mCamera.save();

		final Matrix imageMatrix = t.getMatrix();

		// push items further away and towards the center the farther they are from it
		final float widthRatio = Math.abs(centerOffset) * 0.3f;
		// Example at density 1: an offset of 100 gives widthRatio 30 and zRatio 30/70*0.6 ≈ 0.257,
		// so the child shifts about 25.7 pixels toward the center and 30 units deeper.
		final float zRatio = widthRatio / mRotaryOverlapFactor * .6f;
		mCamera.translate(-centerOffset * zRatio, 0, widthRatio);
		mCamera.getMatrix(imageMatrix);

		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;

		// Moves the pivot to the child's center, taken from its layout params, so the camera
		// transform acts about the middle of the cell rather than its top-left corner.
		imageMatrix.preTranslate(-(imageWidth / 2f), -(imageHeight / 2f));
		imageMatrix.postTranslate((imageWidth / 2f), (imageHeight / 2f));

		mCamera.restore();
	}

	private void transformImageBitmapCoverflow(View child, Transformation t, float rotationAngle)
	{
		mCamera.save();

		final Matrix imageMatrix = t.getMatrix();
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);

		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;

		imageMatrix.preTranslate(-(imageWidth / 2f), -(imageHeight / 2f));
		imageMatrix.postTranslate((imageWidth / 2f), (imageHeight / 2f));

		mCamera.restore();
	}

	int lastPosition;

	/**
	 * Children left of the selection draw in index order, those right of it from the far right
	 * inward, and the selected child last. lastPosition counts the right-side ones and resets at i
	 * 0. Example: 5 children with selection at index 2 give 0, 1, 4, 3, 2.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		if (i == 0)
		{
			lastPosition = 0;
		}

		int position = getSelectedItemPosition() - getFirstVisiblePosition();
		int res;
		if (i == childCount - 1)
		{
			res = position;
		} else if (i < position)
		{
			res = i;
		} else
		{
			lastPosition++;
			res = childCount - lastPosition;
		}
		if (res >= childCount)
		{
			res %= childCount;
		} else if (res < 0)
		{
			res = 0;

		}
		return res;
	}

	// API level >= 16
	@Override
	protected void onScrollChanged(int horz, int vert, int oldHorz, int oldVert)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			for (int i = getChildCount() - 1; i >= 0; i--)
			{

			}
		}

		super.onScrollChanged(horz, vert, oldHorz, oldVert);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Plain mode halves the horizontal fling speed; the other modes pass it through unchanged.
		if (mAspectType == ASPECT_PLAIN)
			return super.onFling(e1, e2, velocityX / 2f, velocityY);
		else
			return super.onFling(e1, e2, velocityX, velocityY);
	}

	/**
	 * Center x inside the padding, read by getChildStaticTransformation; it stays 0 until the
	 * first size change.
	 */
	private int mCoverflowCenter;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		mCoverflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void parseAttributes(Context context, AttributeSet attrs)
	{
		Log.w(TAG, "cannot parseAtributes.");
	}

}
