/*
 * Subclasses set themselves up in initComponent, called from the constructor, and start with
 * showComponent. An error from a screen arrives through onComponentError and takes the same path
 * as a result: notifyResult tells the delegate and then, by default, closes that screen.
 */
package org.lasque.tusdk.modules.components;

// Base of the components an app opens: a flow of screens that ends by handing a result to its delegate.

import android.app.Activity;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * 组件基类
 */
public abstract class TuSdkComponent extends TuSdkHelperComponent implements TuSdkComponentErrorListener
{
	/** 组件委托 */
	public interface TuSdkComponentDelegate
	{
		/**
		 * 组件已完成
		 * 
		 * @param result 处理结果 (null on error)
		 * @param error 错误 (null on success)
		 * @param lastFragment 最后显示的界面
		 */
		void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
	}

	/** 组件委托 */
	private TuSdkComponentDelegate mDelegate;
	/** 完成后自动关闭界面 */
	private boolean mAutoDismissWhenCompleted = true;

	public TuSdkComponent(Activity activity)
	{
		super(activity);
		// Runs inside the base constructor, before subclass field initialisers, so values it
		// assigns to subclass fields that have initialisers are overwritten afterwards.
		initComponent();
	}

	/** 初始化组件 */
	protected abstract void initComponent();

	/** 显示组件 */
	public abstract TuSdkComponent showComponent();

	/** 组件委托 */
	public TuSdkComponentDelegate getDelegate()
	{
		return mDelegate;
	}

	/** 组件委托 */
	public TuSdkComponent setDelegate(TuSdkComponentDelegate delegate)
	{
		mDelegate = delegate;
		return this;
	}

	/** 完成后自动关闭界面 */
	public boolean isAutoDismissWhenCompleted()
	{
		return mAutoDismissWhenCompleted;
	}

	/** 完成后自动关闭界面 */
	public TuSdkComponent setAutoDismissWhenCompleted(boolean autoDismissWhenCompleted)
	{
		mAutoDismissWhenCompleted = autoDismissWhenCompleted;
		return this;
	}

	/**
	 * 通知组件结果: the delegate is told, then the last screen is closed when auto-dismiss is on.
	 */
	protected void notifyResult(TuSdkResult result, Error error, TuFragment lastFragment)
	{
		if (mDelegate != null) mDelegate.onComponentFinished(result, error, lastFragment);
		// The delegate is called first, so it sees the last screen before that screen closes. With
		// auto-dismiss off, or with no screen, closing is left to the delegate.
		if (mAutoDismissWhenCompleted && lastFragment != null) lastFragment.dismissActivityWithAnim();
	}

	@Override
	public void onComponentError(TuFragment fragment, TuSdkResult result, Error error)
	{
		notifyResult(result, error, fragment);
	}
}
