/*
 * Builds a hidden text badge and, in the constructor, splices it into the view tree beside its
 * target. show() and hide() only toggle visibility, and setBadgeBackgroundColor supplies the
 * rounded background the badge otherwise lacks.
 */
package cn.com.elrotor.mobile.liaoliao.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.elrotor.mobile.liaoliao.util.DensityUtil;

/**
 * 显示在 target 右上角的数字角标：target 被换成一个 FrameLayout，里面放 target 和角标
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		int pad = DensityUtil.dip2px(context, 5);
		setPadding(pad, 0, pad, 0);
		// Starts GONE, so a new badge takes no space until show().
		setVisibility(View.GONE);

		// target must already sit in a ViewGroup. Its index and layout params are read before
		// removal so the container takes exactly the same slot.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		// The container shares the target's id, and as the ancestor it is reached first by lookups
		// on that id.
		container.setId(target.getId());
		parent.addView(container, index, lp);
		container.addView(target);
		// Added after the target, so the badge is drawn above it.
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
	}

	public void setBadgeBackgroundColor(int color) {
		// One 8dp radius is repeated for both axes of all four corners.
		float r = DensityUtil.dip2px(getContext(), 8);
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(
				new float[] { r, r, r, r, r, r, r, r }, null, null));
		drawable.getPaint().setColor(color);
		setBackgroundDrawable(drawable);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
