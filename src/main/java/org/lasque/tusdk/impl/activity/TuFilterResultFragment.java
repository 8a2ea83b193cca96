/*
 * Routes the base image fragment's two result hooks to a single delegate. One hook runs on the UI
 * thread; the other runs on a worker thread, and a true return from it means the delegate has
 * taken the result. Setting the delegate also installs it as the error listener.
 */
package org.lasque.tusdk.impl.activity;

// Base of the filter-style image editors: hands its processed image to a TuFilterResultFragmentDelegate.

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 滤镜结果界面基类
 */
public class TuFilterResultFragment extends TuImageResultFragment
{
	/** 滤镜结果委托 */
	public interface TuFilterResultFragmentDelegate extends TuSdkComponentErrorListener
	{
		/**
		 * 编辑完成 (UI thread)
		 * 
		 * @param fragment 编辑界面
		 * @param result 处理结果
		 */
		void onTuFilterResultFragmentEdited(TuFilterResultFragment fragment, TuSdkResult result);

		/**
		 * 编辑完成 (worker thread)
		 * 
		 * @return true when the delegate has taken the result (the editor saves nothing)
		 */
		boolean onTuFilterResultFragmentEditedAsync(TuFilterResultFragment fragment, TuSdkResult result);
	}

	/** 滤镜结果委托 */
	private TuFilterResultFragmentDelegate mDelegate;

	/** 滤镜结果委托 */
	public TuFilterResultFragmentDelegate getDelegate()
	{
		return mDelegate;
	}

	/** 滤镜结果委托 (also the error listener) */
	public void setDelegate(TuFilterResultFragmentDelegate delegate)
	{
		mDelegate = delegate;
		setErrorListener(delegate);
	}

	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		// With no delegate, the result is dropped silently.
		if (mDelegate != null) mDelegate.onTuFilterResultFragmentEdited(this, result);
	}

	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// No delegate means the result is not claimed, so false is returned.
		if (mDelegate == null) return false;
		return mDelegate.onTuFilterResultFragmentEditedAsync(this, result);
	}
}
