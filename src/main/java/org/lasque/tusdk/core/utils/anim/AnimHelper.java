/*
 * Animates views through ViewPropertyAnimator. The rotateAnimation overloads take either
 * orientation enum and both call rotate, which turns the view against the device angle by the
 * shortest path. alphaHidden and alphaShow each cancel the view's running animation first, so a
 * fade that is still running cannot override the next one.
 */
package org.lasque.tusdk.core.utils.anim;

// Small view animations of the screens: turn a control with the device, fade a panel in or out.

import android.view.View;

import org.lasque.tusdk.core.type.OrientationType;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;

/**
 * 动画帮助类
 */
public class AnimHelper
{
	/** 渐变时长 (ms) */
	public static final long ALPHA_DURATION = 200;

	/**
	 * 旋转视图, so it stays upright while the device turns
	 * 
	 * @param view 视图
	 * @param orientation 设备方向
	 * @param duration 时长 (ms)
	 */
	public static void rotateAnimation(View view, OrientationType orientation, long duration)
	{
		if (view == null || orientation == null) return;
		rotate(view, orientation.degree(), duration);
	}

	/**
	 * 旋转视图, so it stays upright while the device turns
	 * 
	 * @param view 视图
	 * @param orientation 界面方向
	 * @param duration 时长 (ms)
	 */
	public static void rotateAnimation(View view, InterfaceOrientation orientation, long duration)
	{
		if (view == null || orientation == null) return;
		rotate(view, orientation.getDegree(), duration);
	}

	/**
	 * The view is turned by the negative of the device angle, so its content stays upright when
	 * the device turns.
	 */
	private static void rotate(View view, int degree, long duration)
	{
		// The shorter way round from the current angle
		float target = -degree;
		// Gives a delta in [-180, 180). From rotation 0 towards 270 degrees, target -270 gives
		// ((-270 % 360) + 540) % 360 - 180 = 90, a 90-degree turn instead of 270.
		float delta = ((target - view.getRotation()) % 360 + 540) % 360 - 180;
		// The target is added to the current rotation, so the view's rotation can grow past 360
		// over many turns; the animation starts on its own.
		view.animate().rotation(view.getRotation() + delta).setDuration(duration);
	}

	/** 渐隐并隐藏视图 */
	public static void alphaHidden(final View view)
	{
		if (view == null) return;
		// A cancelled fade does not run its end action, so a show arriving mid-fade is not undone
		// by GONE.
		view.animate().cancel();
		// GONE is set only after the fade completes, so the view stays visible while it fades out.
		view.animate().alpha(0).setDuration(ALPHA_DURATION).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				view.setVisibility(View.GONE);
			}
		});
	}

	/** 显示并渐现视图 */
	public static void alphaShow(View view)
	{
		if (view == null) return;
		view.animate().cancel();
		// Alpha is reset to 0 only for a hidden view; a visible view fades up from its current
		// alpha.
		if (view.getVisibility() != View.VISIBLE)
		{
			view.setAlpha(0);
			view.setVisibility(View.VISIBLE);
		}
		view.animate().alpha(1).setDuration(ALPHA_DURATION);
	}
}
