/*
 * Pages adapter views horizontally: child i is laid out at x = (mFirstPosition + i) × width, and
 * the view scrolls to page × width. setSelection rebuilds the window of children around a page and
 * jumps there. Touches drag the scroll position, and release starts a Scroller snap. The snap's
 * end, seen in computeScroll, commits the new page through setSelection, which also updates the
 * optional CircleFlowIndicator.
 */
package cn.com.elrotor.mobile.liaoliao.widget.ViewFlow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * 横向翻页的 AdapterView：每页一个 adapter 的 View，左右滑动翻页，
 * 只保留当前页两侧各 mSideBuffer 页的 View
 */
public class ViewFlow extends AdapterView<Adapter> {
	/**
	 * Fling speed in pixels per second past which a release turns the page whatever the scroll
	 * position.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private Adapter mAdapter;
	private int mSideBuffer = 2;
	private int mCurrentScreen;
	/**
	 * Adapter position of child 0 in the current window.
	 */
	private int mFirstPosition;
	/**
	 * Page a running snap will settle on, or -1 when none is pending.
	 */
	private int mNextScreen = -1;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging;
	private CircleFlowIndicator mIndicator;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		updateIndicator();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// Children are dropped before setSelection(0), so the early return in fillWindow cannot
		// keep views from the old adapter.
		removeAllViewsInLayout();
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		int index = mCurrentScreen - mFirstPosition;
		// null when the current page has no child, for example before an adapter is set.
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		mCurrentScreen = position;
		fillWindow();
		// A jump, not an animation. If the width is still 0 before the first layout, onLayout
		// repeats the scroll once the size is known.
		scrollTo(mCurrentScreen * getWidth(), 0);
		updateIndicator();
	}

	private void fillWindow() {
		if (mAdapter == null) {
			return;
		}
		// Page 5 with buffer 2 and 7 items gives positions 3 to 6. An empty adapter gives last -1
		// and no children.
		int first = Math.max(0, mCurrentScreen - mSideBuffer);
		int last = Math.min(mAdapter.getCount() - 1, mCurrentScreen + mSideBuffer);
		if (first == mFirstPosition && getChildCount() == last - first + 1) {
			return;
		}
		removeAllViewsInLayout();
		mFirstPosition = first;
		for (int i = first; i <= last; i++) {
			// With a null convertView, each rebuild inflates fresh views for every position in the
			// window.
			View child = mAdapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
		requestLayout();
		invalidate();
	}

	private void updateIndicator() {
		if (mIndicator != null && mAdapter != null) {
			mIndicator.setPage(mCurrentScreen, mAdapter.getCount());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Every page is exactly as wide as this view, and the height is the tallest child within
		// the parent's limit.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec,
					getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = (mFirstPosition + i) * width;
			child.layout(left, 0, left + width, child.getMeasuredHeight());
		}
		// After a size change the scroll is realigned to the current page's new offset. This is
		// skipped mid-animation, where computeScroll owns the position.
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch landing during a snap takes the gesture at once, so the user can catch the
			// moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Children keep taps; only horizontal movement past the touch slop hands the gesture
			// to onTouchEvent. The reset x makes the first drag delta start where the drag was
			// claimed.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mNextScreen = -1;
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging moves the scroll by the finger's delta, clamped between the first and last
			// page.
			int max = (mAdapter.getCount() - 1) * getWidth();
			int scrollX = (int) Math.max(0, Math.min(max, getScrollX() + mLastMotionX - x));
			mLastMotionX = x;
			scrollTo(scrollX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Units of 1000 give pixels per second, to compare with SNAP_VELOCITY.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// Nearest page to the scroll position: scrollX 1450 on width 1000 gives
			// (1450+500)/1000 = 1.
			int page = (getScrollX() + getWidth() / 2) / getWidth();
			// A fast fling overrides that and moves one page from mCurrentScreen. Positive
			// velocity (finger moving right) goes back; negative goes forward.
			if (velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
				page = mCurrentScreen - 1;
			} else if (velocity < -SNAP_VELOCITY && mCurrentScreen < mAdapter.getCount() - 1) {
				page = mCurrentScreen + 1;
			}
			snapToScreen(page);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int page) {
		mNextScreen = page;
		int dx = page * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, so 300 px takes 600 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// postInvalidate keeps computeScroll being called each frame until the Scroller
			// finishes.
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		} else if (mNextScreen != -1) {
			int page = mNextScreen;
			mNextScreen = -1;
			if (page != mCurrentScreen) {
				setSelection(page);
			}
		}
	}
}
