/*
 * setAdapter enables the index only for SectionIndexer adapters, and draw paints the section
 * labels over the list. The two touch methods claim any gesture that begins inside the right-hand
 * strip and map its y position to a section.
 */
package cn.com.elrotor.mobile.liaoliao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import cn.com.elrotor.mobile.liaoliao.util.DensityUtil;

/**
 * 右侧画出 adapter(SectionIndexer) 的分组索引，触摸某个字母时跳到该分组
 */
public class IndexableListView extends ListView {
	private SectionIndexer mIndexer;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Strip width in pixels (20dp); it also caps the label text size.
	 */
	private float mBarWidth;
	/**
	 * True for the rest of a gesture whose down event landed in the strip.
	 */
	private boolean mIndexing;

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBarWidth = DensityUtil.dip2px(context, 20);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mIndexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mIndexer == null || mIndexer.getSections().length == 0) {
			return;
		}
		Object[] sections = mIndexer.getSections();
		// Each section gets an equal cell, and the text is 70% of the smaller of cell and strip
		// width. The baseline centers the glyphs: cell 40, ascent -20 and descent 5 give 27.5.
		float cell = (float) getHeight() / sections.length;
		mPaint.setTextSize(Math.min(cell, mBarWidth) * 0.7f);
		float baseline = (cell - mPaint.ascent() - mPaint.descent()) / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(sections[i].toString(), getWidth() - mBarWidth / 2, cell * i + baseline, mPaint);
		}
	}

	private boolean inIndexBar(MotionEvent ev) {
		return mIndexer != null && mIndexer.getSections().length > 0
				&& ev.getX() > getWidth() - mBarWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the gesture here keeps child rows from receiving touches meant for the strip.
		return inIndexBar(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mIndexing = inIndexBar(ev);
		}
		if (!mIndexing) {
			return super.onTouchEvent(ev);
		}
		int count = mIndexer.getSections().length;
		// With height 1000 and 10 sections, y 455 maps to section 4. The clamp keeps drags past
		// either end on the first or last section.
		int section = Math.max(0, Math.min(count - 1, (int) (ev.getY() * count / getHeight())));
		// Header views come before adapter positions in the list, so their count is added back.
		setSelection(mIndexer.getPositionForSection(section) + getHeaderViewsCount());
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mIndexing = false;
		}
		return true;
	}
}
