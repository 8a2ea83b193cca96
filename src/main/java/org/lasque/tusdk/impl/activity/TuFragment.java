/*
 * Gives the SDK's screens shared helpers: it reads whether the hosting activity was opened full
 * screen, presents another screen modally in a new activity through TuSdkHelperComponent, and
 * pushes or pops screens on the host when it is a TuSdkFragmentActivity. Navigation-bar back and
 * cancel, and the lsq_cancelButton binding, all lead into popFragment or dismissActivityWithAnim.
 * Runtime permissions run as a cycle. A subclass lists them in getRequiredPermissions, checks them
 * with hasRequiredPermission, asks with requestRequiredPermissions and hears the combined answer
 * in onPermissionGrantedResult. permissionAlertDelegate serves an alert that either leaves the
 * screen or opens the app's settings.
 */
package org.lasque.tusdk.impl.activity;

// Base of the SDK's component screens: presents further screens and moves within its activity.

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import org.lasque.tusdk.core.activity.TuSdkFragment;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.TuAnimType;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;

/**
 * 组件界面基类
 */
public class TuFragment extends TuSdkFragment
{
	/** 是否全屏 (as the screen was presented) */
	public boolean isFullScreen()
	{
		// A screen detached from its activity reports false rather than reading an intent.
		Activity activity = getActivity();
		return activity != null && activity.getIntent().getBooleanExtra(TuSdkFragmentActivity.EXTRA_FULL_SCREEN, false);
	}

	/**
	 * 模态显示界面 (in a new activity)
	 * 
	 * @param fragment 界面
	 * @param fullScreen 是否全屏
	 */
	public void presentModalNavigationActivity(Fragment fragment, boolean fullScreen)
	{
		// A new helper is built from the current activity on each call, so the screen must be
		// attached when this runs.
		new TuSdkHelperComponent(getActivity()).presentModalNavigationActivity(fragment, fullScreen);
	}

	/**
	 * 模态显示界面 (in a new activity)
	 * 
	 * @param fragment 界面
	 * @param in 显示动画
	 * @param out 关闭动画
	 * @param fullScreen 是否全屏
	 */
	public void presentModalNavigationActivity(Fragment fragment, TuAnimType in, TuAnimType out, boolean fullScreen)
	{
		new TuSdkHelperComponent(getActivity()).presentModalNavigationActivity(fragment, in, out, fullScreen);
	}

	/** 导航栏返回: back to the previous screen of this activity, or closes it */
	public void navigatorBarBackAction(View sender)
	{
		popFragment();
	}

	/** 导航栏取消: closes this activity */
	public void navigatorBarCancelAction(View sender)
	{
		dismissActivityWithAnim();
	}

	/** 取消按钮 (call from loadView): lsq_cancelButton closes this activity */
	protected void bindCancelButton()
	{
		// Needs the layout loaded, since the listener is set on the view found by name with no
		// null check.
		getViewById("lsq_cancelButton").setOnClickListener(new TuSdkViewHelper.OnSafeClickListener()
		{
			@Override
			public void onSafeClick(View v)
			{
				// The click goes through navigatorBarCancelAction, so a subclass that overrides it
				// changes both the bar and this button.
				navigatorBarCancelAction(v);
			}
		});
	}

	/** 列表按钮: its text as given, the tag for the listener to read */
	protected Button buildButton(String title, Object tag, View.OnClickListener listener)
	{
		Button button = new Button(getActivity());
		// All-caps is turned off so the title shows exactly as passed; the tag lets one shared
		// listener tell buttons apart through getTag.
		button.setAllCaps(false);
		button.setText(title);
		button.setTag(tag);
		button.setOnClickListener(listener);
		return button;
	}

	//********************************** Permissions ***********************************//

	/** 权限请求码 */
	private static final int REQUEST_PERMISSIONS = 0x1a5;

	/** 权限提示委托: close leaves the screen, the other button opens the app's settings */
	protected TuSdkViewHelper.AlertDelegate permissionAlertDelegate = new TuSdkViewHelper.AlertDelegate()
	{
		@Override
		public void onAlertConfirm(AlertDialog dialog)
		{
			Activity activity = getActivity();
			// The dialog can outlive the screen, and with no activity there is nothing to start
			// the settings page from.
			if (activity == null) return;
			// Opens the system page for this app's details, addressed by a package: URI built from
			// the activity's package name.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", activity.getPackageName(), null));
			activity.startActivity(intent);
		}

		@Override
		public void onAlertCancel(AlertDialog dialog)
		{
			dismissActivityWithAnim();
		}
	};

	/** 界面需要的权限 (none here; screens that need some say which) */
	protected String[] getRequiredPermissions()
	{
		// A fresh empty array, so with no override hasRequiredPermission is true whenever the
		// screen is attached.
		return new String[0];
	}

	/** 是否已有全部需要的权限 */
	public boolean hasRequiredPermission()
	{
		Activity activity = getActivity();
		if (activity == null) return false;
		for (String permission : getRequiredPermissions())
		{
			// Returns at the first permission not granted, since every listed permission must be
			// held.
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	/** 请求需要的权限 ({@link #onPermissionGrantedResult} tells the answer) */
	protected void requestRequiredPermissions()
	{
		requestPermissions(getRequiredPermissions(), REQUEST_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The super call runs first, so the base class sees every result, including those with
		// other request codes.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only answers to this class's own request code go on to onPermissionGrantedResult.
		if (requestCode != REQUEST_PERMISSIONS) return;
		boolean granted = true;
		// ANDs all results, so a single denial makes the whole answer false; an empty results
		// array leaves it true.
		for (int result : grantResults)
			granted &= result == PackageManager.PERMISSION_GRANTED;
		onPermissionGrantedResult(granted);
	}

	/** 权限请求结果 */
	protected void onPermissionGrantedResult(boolean granted)
	{
	}

	/** 压入界面 (in this activity) */
	public void pushFragment(Fragment fragment)
	{
		Activity activity = getActivity();
		// Outside a TuSdkFragmentActivity the push is dropped without notice.
		if (activity instanceof TuSdkFragmentActivity) ((TuSdkFragmentActivity) activity).pushFragment(fragment);
	}

	/** 弹出当前界面 */
	public void popFragment()
	{
		Activity activity = getActivity();
		if (activity instanceof TuSdkFragmentActivity) ((TuSdkFragmentActivity) activity).popFragment();
	}
}
