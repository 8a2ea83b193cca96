/*
 * Keeps the activity it was built with and starts TuSdkFragmentActivity from it for a given
 * fragment. The shorter overloads default to not full screen, with the push animation in and the
 * pop animation out.
 */
package org.lasque.tusdk.modules.components;

// Opens a configured screen (fragment) in the SDK's fragment activity, from any activity.

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.impl.TuAnimType;

/**
 * 组件帮助类
 */
public class TuSdkHelperComponent
{
	/** 当前activity */
	private final Activity mActivity;

	public TuSdkHelperComponent(Activity activity)
	{
		mActivity = activity;
	}

	/** 当前activity */
	public Activity activity()
	{
		return mActivity;
	}

	/**
	 * 模态显示界面
	 * 
	 * @param fragment 界面
	 */
	public void presentModalNavigationActivity(Fragment fragment)
	{
		presentModalNavigationActivity(fragment, false);
	}

	/**
	 * 模态显示界面
	 * 
	 * @param fragment 界面
	 * @param fullScreen 是否全屏
	 */
	public void presentModalNavigationActivity(Fragment fragment, boolean fullScreen)
	{
		presentModalNavigationActivity(fragment, TuAnimType.push, TuAnimType.pop, fullScreen);
	}

	/**
	 * 模态显示界面
	 * 
	 * @param fragment 界面
	 * @param in 显示动画
	 * @param out 关闭动画
	 * @param fullScreen 是否全屏
	 */
	public void presentModalNavigationActivity(Fragment fragment, TuAnimType in, TuAnimType out, boolean fullScreen)
	{
		// With no activity or no fragment, nothing opens and nothing is reported.
		if (mActivity == null || fragment == null) return;

		// The out animation's pair goes into the intent, or 0 when absent. The in pair is applied
		// just after startActivity, which is when overridePendingTransition takes effect.
		Intent intent = TuSdkFragmentActivity.buildIntent(mActivity, fragment, fullScreen,
				out == null ? 0 : out.enterAnim, out == null ? 0 : out.exitAnim);
		mActivity.startActivity(intent);
		if (in != null) mActivity.overridePendingTransition(in.enterAnim, in.exitAnim);
	}
}
