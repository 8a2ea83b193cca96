/*
 * Each OnSafeClickListener keeps its own last-click time, so every listener instance debounces
 * separately. alert builds and shows the dialog at once and routes button presses to the delegate;
 * toast and buildView return quietly on a null context.
 */
package org.lasque.tusdk.core.view;

// View helpers for the SDK's screens: click guard, alerts, toasts and inflating a layout by id.

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * 视图帮助类
 */
public class TuSdkViewHelper
{
	/** 两次点击的最短间隔 (ms) */
	public static final long SAFE_CLICK_INTERVAL = 300;

	/**
	 * 安全点击事件: a second click within {@link #SAFE_CLICK_INTERVAL} is dropped, so a double tap
	 * does not run an action twice.
	 */
	public static abstract class OnSafeClickListener implements View.OnClickListener
	{
		/**
		 * Starting at minus the interval lets the very first click through: at uptime 0, 0 -
		 * (-300) = 300, which is not below 300.
		 */
		private long mLastClickTime = -SAFE_CLICK_INTERVAL;

		@Override
		public final void onClick(View v)
		{
			// Uptime since boot does not jump when the wall clock is changed.
			long now = SystemClock.uptimeMillis();
			// A dropped click does not move the mark: clicks at 1000, 1200 and 1300 ms run the
			// first and the last.
			if (now - mLastClickTime < SAFE_CLICK_INTERVAL) return;
			mLastClickTime = now;
			onSafeClick(v);
		}

		/** 点击事件 */
		public abstract void onSafeClick(View v);
	}

	/** 提示框委托 */
	public interface AlertDelegate
	{
		/** 确认 */
		void onAlertConfirm(AlertDialog dialog);

		/** 取消 */
		void onAlertCancel(AlertDialog dialog);
	}

	/**
	 * 显示提示框
	 * 
	 * @param delegate 委托 (may be null)
	 * @param context 上下文
	 * @param title 标题
	 * @param msg 信息
	 * @param cancel 取消按钮文字 (null: no button)
	 * @param confirm 确认按钮文字 (null: no button)
	 * @return 提示框
	 */
	public static AlertDialog alert(final AlertDelegate delegate, Context context, String title, String msg, String cancel,
			String confirm)
	{
		// Without a context no dialog is made and null is returned.
		if (context == null) return null;

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
		if (cancel != null) builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The cast holds because the dialog passed in is the one builder.create made.
				if (delegate != null) delegate.onAlertCancel((AlertDialog) dialog);
			}
		});
		if (confirm != null) builder.setPositiveButton(confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (delegate != null) delegate.onAlertConfirm((AlertDialog) dialog);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/** 显示短提示 */
	public static void toast(Context context, String msg)
	{
		if (context == null || msg == null) return;
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 创建视图
	 * 
	 * @param context 上下文
	 * @param layoutId 布局ID
	 * @param parent 父视图 (its layout params are used; the view is not attached)
	 * @return 视图, null for layout id 0
	 */
	public static <T extends View> T buildView(Context context, int layoutId, ViewGroup parent)
	{
		if (context == null || layoutId == 0) return null;
		@SuppressWarnings("unchecked")
		T view = (T) LayoutInflater.from(context).inflate(layoutId, parent, false);
		return view;
	}
}
