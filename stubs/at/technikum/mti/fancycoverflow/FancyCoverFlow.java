// Stand-in for FancyCoverFlow: a Gallery that shows the selected cover at full size and its neighbours scaled down.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {

	/**
	 * This scale is fixed here; the library sets it through setUnselectedScale.
	 */
	private static final float UNSELECTED_SCALE = 0.8f;

	public FancyCoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// 0 for a cover in the centre, 1 for one a full cover width or more away from it
		float offset = Math.abs(child.getLeft() + child.getWidth() / 2f - getWidth() / 2f) / Math.max(1, child.getWidth());
		float scale = 1f - (1f - UNSELECTED_SCALE) * Math.min(1f, offset);
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		t.getMatrix().setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}

	public static class LayoutParams extends Gallery.LayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
