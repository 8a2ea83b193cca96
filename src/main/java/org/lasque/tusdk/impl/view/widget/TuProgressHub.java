/*
 * One shared instance owns at most one Dialog. status and showSuccess bump a generation counter
 * and post their work through ThreadHelper. The posted task builds the box only if no newer show
 * or dismiss came in between, closes any earlier box first, and for a success also schedules a
 * close that runs only if the generation is still its own. dismissRightNow bumps the counter too,
 * so pending shows and timed closes do nothing.
 */
package org.lasque.tusdk.impl.view.widget;

// The SDK's message hub: a small modal box with a status or success message over the current screen.

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.utils.ThreadHelper;

/**
 * 信息提示框: one box at a time; a status stays until dismissed, a success closes itself.
 */
public class TuProgressHub
{
	/** 成功信息显示时长 (ms) */
	public static final long SUCCESS_DURATION = 1000;

	private static final TuProgressHub shared = new TuProgressHub();

	/** 提示框单例 */
	public static TuProgressHub shared()
	{
		return shared;
	}

	/** 当前提示框 */
	private Dialog mDialog;

	/** 每次显示或关闭加一: a show posted before a dismiss is dropped */
	private int mGeneration;

	private TuProgressHub()
	{
	}

	/** 显示状态信息 (stays until dismissed) */
	public static void status(Context context, String message)
	{
		shared.show(context, message, 0);
	}

	/** 显示成功信息 (closes itself) */
	public static void showSuccess(Context context, String message)
	{
		shared.show(context, message, SUCCESS_DURATION);
	}

	/** 立即关闭提示框 */
	public synchronized void dismissRightNow()
	{
		// Bumping first cancels any show still queued, even when the close itself runs later on
		// the main thread.
		mGeneration++;
		if (ThreadHelper.isMainThread())
		{
			closeDialog();
			return;
		}
		ThreadHelper.post(new Runnable()
		{
			@Override
			public void run()
			{
				closeDialog();
			}
		});
	}

	private synchronized void show(final Context context, final String message, final long duration)
	{
		if (context == null || message == null) return;
		// A null context or message returns before the bump, so an earlier pending show is not
		// cancelled.
		final int generation = ++mGeneration;
		ThreadHelper.post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (TuProgressHub.this)
				{
					if (generation != mGeneration) return;
					closeDialog();
					// Only a running Activity can host the Dialog. Otherwise a success falls back
					// to a short toast and a status shows nothing.
					if (!(context instanceof Activity) || ((Activity) context).isFinishing())
					{
						// No screen to put the box on
						if (duration > 0) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						return;
					}
					mDialog = buildDialog(context, message);
					mDialog.show();
				}
				// Scheduled after the box exists. If a newer show or dismiss arrives within the
				// 1000 ms, the generation check leaves the newer box open.
				if (duration > 0) ThreadHelper.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (TuProgressHub.this)
						{
							if (generation == mGeneration) closeDialog();
						}
					}
				}, duration);
			}
		});
	}

	private Dialog buildDialog(Context context, String message)
	{
		TextView text = new TextView(context);
		int padding = TuSdkContext.dip2px(16);
		text.setPadding(padding, padding, padding, padding);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(0xcc000000);
		text.setText(message);

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(text);
		dialog.setCancelable(false);
		if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	private synchronized void closeDialog()
	{
		if (mDialog == null) return;
		if (mDialog.isShowing())
		{
			try
			{
				mDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				// Its screen is already gone
			}
		}
		mDialog = null;
	}
}
