/*
 * Turns raw sensor angles into orientation callbacks. Every known angle goes to the degree
 * delegate, but the orientation delegate hears only when the angle maps to a different
 * OrientationType than the one last reported. Readings arrive only while the listener is enabled
 * through the platform's enable().
 */
package org.lasque.tusdk.core.listener;

// Device orientation sensor listener that reports changes of the 90-degree orientation.

import android.content.Context;
import android.view.OrientationEventListener;

import org.lasque.tusdk.core.type.OrientationType;

/**
 * 设备方向监听
 */
public class TuSdkOrientationEventListener extends OrientationEventListener
{
	/** 方向改变委托 */
	public interface TuSdkOrientationDelegate
	{
		/**
		 * 设备方向改变
		 *
		 * @param orientation 设备方向
		 */
		void onOrientationChanged(OrientationType orientation);
	}

	/** 角度改变委托 */
	public interface TuSdkOrientationDegreeDelegate
	{
		/**
		 * 设备角度改变
		 *
		 * @param degree 传感器角度 (0 - 359)
		 */
		void onOrientationDegreeChanged(int degree);
	}

	/**
	 * Both delegates may be null; a null delegate is simply skipped.
	 */
	private TuSdkOrientationDelegate mDelegate;
	private TuSdkOrientationDegreeDelegate mDegreeDelegate;
	/** 当前设备方向 */
	private OrientationType mOrientation = OrientationType.Portrait;

	public TuSdkOrientationEventListener(Context context)
	{
		super(context);
	}

	/**
	 * 设置委托
	 *
	 * @param delegate       方向改变委托
	 * @param degreeDelegate 角度改变委托 (可为 null)
	 */
	public void setDelegate(TuSdkOrientationDelegate delegate, TuSdkOrientationDegreeDelegate degreeDelegate)
	{
		mDelegate = delegate;
		mDegreeDelegate = degreeDelegate;
	}

	@Override
	public void onOrientationChanged(int orientation)
	{
		// Flat on a table the sensor gives no angle; the last orientation stays.
		if (orientation == ORIENTATION_UNKNOWN) return;

		// The degree delegate runs before the type check, so it gets every known reading, even
		// when the orientation is unchanged.
		if (mDegreeDelegate != null) mDegreeDelegate.onOrientationDegreeChanged(orientation);

		OrientationType type = OrientationType.getValue(orientation);
		// Only a change of type is reported, which suppresses repeats while the angle wobbles
		// inside one orientation.
		if (type == mOrientation) return;
		mOrientation = type;
		if (mDelegate != null) mDelegate.onOrientationChanged(type);
	}
}
