/*
 * Hands a captured result back in two steps. A result with no picture becomes TypeInputImageEmpty
 * for the error listener. Otherwise asyncNotifyProcessing runs on a worker thread, and then
 * notifyProcessing, which subclasses must supply, runs on the UI thread. The class also owns an
 * optional device orientation listener: addOrientationListener creates it once with this class as
 * its delegate, and it is disabled when the view is destroyed.
 */
package org.lasque.tusdk.impl.activity;

// Base of the older result screens (camera): hands a result back off and on the UI thread, or an error to the
// error listener.

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.listener.TuSdkOrientationEventListener;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.modules.components.ComponentErrorType;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 结果界面基类: {@link #asyncNotifyProcessing} runs off the UI thread, {@link #notifyProcessing} on it.
 */
public abstract class TuResultFragment extends TuFragment implements TuSdkOrientationEventListener.TuSdkOrientationDelegate
{
	/** 方向监听 */
	private TuSdkOrientationEventListener mOrientationListener;
	/** 错误监听 */
	private TuSdkComponentErrorListener mErrorListener;

	/** 错误监听 */
	public void setErrorListener(TuSdkComponentErrorListener errorListener)
	{
		mErrorListener = errorListener;
	}

	/** 开始监听设备方向 ({@link #onOrientationChanged} then follows the device) */
	protected void addOrientationListener()
	{
		// Created lazily and then reused, so repeated calls only re-enable the same listener.
		if (mOrientationListener == null)
		{
			mOrientationListener = new TuSdkOrientationEventListener(getActivity());
			mOrientationListener.setDelegate(this, null);
		}
		mOrientationListener.enable();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The listener is disabled but kept, so a later addOrientationListener enables it again.
		if (mOrientationListener != null) mOrientationListener.disable();
	}

	/**
	 * 交回结果: {@link #asyncNotifyProcessing} on a worker thread, then {@link #notifyProcessing} on the UI thread;
	 * a result with no picture goes to the error listener instead
	 */
	protected void asyncProcessingIfNeedSave(final TuSdkResult result)
	{
		// Either a bitmap or raw image data counts as a picture.
		if (result.image == null && result.imageData == null)
		{
			notifyError(result, ComponentErrorType.TypeInputImageEmpty);
			return;
		}
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				asyncNotifyProcessing(result);
				// notifyProcessing always follows the async hook, whatever that hook did with the
				// result.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						notifyProcessing(result);
					}
				});
			}
		});
	}

	/** 通知处理结果 (UI thread) */
	protected abstract void notifyProcessing(TuSdkResult result);

	/** 通知错误 (on the UI thread, to the error listener) */
	public void notifyError(final TuSdkResult result, final ComponentErrorType type)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hubDismissRightNow();
				if (mErrorListener != null) mErrorListener.onComponentError(TuResultFragment.this, result, type.getError());
			}
		});
	}

	/** 通知处理结果 (worker thread) */
	protected void asyncNotifyProcessing(TuSdkResult result)
	{
	}
}
