/*
 * Draws one dot per page, filled for the current page and outlined otherwise. ViewFlow pushes the
 * page and count through setPage, which remeasures and redraws.
 */
package cn.com.elrotor.mobile.liaoliao.widget.ViewFlow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.com.elrotor.mobile.liaoliao.util.DensityUtil;

/**
 * ViewFlow 的页码指示：每页一个圆点，当前页实心
 */
public class CircleFlowIndicator extends View {
	private Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private int mCurrent;
	private int mCount;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = DensityUtil.dip2px(context, 4);
		mActivePaint.setColor(Color.DKGRAY);
		mInactivePaint.setColor(Color.GRAY);
		mInactivePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Width depends on count, so a layout pass is requested as well as a redraw.
	 */
	void setPage(int current, int count) {
		mCurrent = current;
		mCount = count;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes four radii: its diameter plus an equal gap. For example, 5 pages at
		// radius 4 px need 80 px plus padding.
		int width = (int) (mRadius * 4 * mCount) + getPaddingLeft() + getPaddingRight();
		int height = (int) (mRadius * 2) + 2 + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float step = mRadius * 4;
		// Centers the row: width 100, step 16 and 5 dots put the first center at 10 + 8 = 18.
		float x = (getWidth() - step * mCount) / 2 + step / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			// A current page outside 0..count-1 leaves every dot outlined.
			canvas.drawCircle(x + step * i, y, mRadius, i == mCurrent ? mActivePaint : mInactivePaint);
		}
	}
}
