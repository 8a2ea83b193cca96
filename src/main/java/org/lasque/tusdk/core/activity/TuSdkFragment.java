/*
 * onCreateView resolves the layout id, from setRootViewLayoutId or else getLayoutName, inflates it
 * into mRootView and calls loadView; onViewCreated then calls viewDidLoad with the same root, and
 * subclasses override those two hooks. onDestroyView clears the root, which the name-based helpers
 * read. The pause flag follows onResume and onPause, and the message and close helpers hand off to
 * TuProgressHub and the host activity.
 */
package org.lasque.tusdk.core.activity;

// Base of the SDK's screens: inflates its layout by id, finds views by resource name, shows messages.

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.impl.view.widget.TuProgressHub;

/**
 * SDK 界面基类: {@link #loadView} runs once the layout is inflated, {@link #viewDidLoad} once the view is
 * created.
 */
public class TuSdkFragment extends Fragment
{
	/** 根视图布局ID */
	private int mRootViewLayoutId;
	/** 根视图 */
	private ViewGroup mRootView;
	/** 是否已暂停 */
	private boolean mFragmentPause;

	/** 根视图布局ID */
	public int getRootViewLayoutId()
	{
		return mRootViewLayoutId;
	}

	/** 根视图布局ID */
	public void setRootViewLayoutId(int layoutId)
	{
		mRootViewLayoutId = layoutId;
	}

	/** 布局名称 (the screen's layout when no layout ID is set; null: none) */
	protected String getLayoutName()
	{
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The name is used only while no id is set; the id found is stored, so a recreated view
		// reuses it.
		if (mRootViewLayoutId == 0 && getLayoutName() != null) mRootViewLayoutId = TuSdkContext.getLayoutResId(getLayoutName());
		// With no layout the fragment returns no view, so onViewCreated and viewDidLoad do not
		// run.
		if (mRootViewLayoutId == 0) return null;
		// The fragment manager attaches the view to container itself, hence false; a layout whose
		// root is not a ViewGroup throws ClassCastException here.
		mRootView = (ViewGroup) inflater.inflate(mRootViewLayoutId, container, false);
		loadView(mRootView);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		viewDidLoad(mRootView);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Releases the old view tree; getViewById then finds nothing until the view is created
		// again.
		mRootView = null;
	}

	/**
	 * 装载视图
	 * 
	 * @param view 根视图
	 */
	protected void loadView(ViewGroup view)
	{
	}

	/**
	 * 视图已加载
	 * 
	 * @param view 根视图
	 */
	protected void viewDidLoad(ViewGroup view)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The flag starts false, so it reads as not paused even before the first onResume.
		mFragmentPause = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mFragmentPause = true;
	}

	/** 是否已暂停 */
	public boolean isFragmentPause()
	{
		return mFragmentPause;
	}

	/**
	 * 按资源名称查找视图
	 * 
	 * @param name ID 名称
	 * @return 视图, null if the layout has none
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getViewById(String name)
	{
		View root = mRootView != null ? mRootView : getView();
		int id = TuSdkContext.getIDResId(name);
		if (root == null || id == 0) return null;
		// The cast is unchecked: asking for the wrong view type fails with ClassCastException
		// where the result is assigned.
		return (T) root.findViewById(id);
	}

	/** 按资源名称读取字符串 */
	public String getResString(String name)
	{
		return TuSdkContext.getString(name);
	}

	/** 显示或隐藏视图 (hidden views keep their place) */
	public void showView(View view, boolean isShow)
	{
		if (view == null) return;
		view.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}

	/** 显示或隐藏视图 (hidden views leave the layout) */
	public void showViewIn(View view, boolean isShow)
	{
		if (view == null) return;
		view.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/** 两个视图是否同一个ID */
	public boolean equalViewIds(View a, View b)
	{
		if (a == null || b == null) return false;
		// Two views without ids both report View.NO_ID and so count as equal.
		return a.getId() == b.getId();
	}

	/** 在主线程运行 */
	public void runOnUiThread(Runnable runnable)
	{
		// On the main thread the runnable runs at once, before this method returns; on any other
		// thread it is handed to ThreadHelper.post.
		if (ThreadHelper.isMainThread()) runnable.run();
		else ThreadHelper.post(runnable);
	}

	/** 显示状态信息 */
	public void hubStatus(String message)
	{
		TuProgressHub.status(getActivity(), message);
	}

	/** 显示成功信息 */
	public void hubSuccess(String message)
	{
		TuProgressHub.showSuccess(getActivity(), message);
	}

	/** 立即关闭信息提示 */
	public void hubDismissRightNow()
	{
		TuProgressHub.shared().dismissRightNow();
	}

	/** 关闭界面所在的activity */
	public void dismissActivity()
	{
		Activity activity = getActivity();
		if (activity == null) return;
		// A host other than TuSdkFragmentActivity is simply finished.
		if (activity instanceof TuSdkFragmentActivity) ((TuSdkFragmentActivity) activity).dismissActivity();
		else activity.finish();
	}

	/** 关闭界面所在的activity (with its dismiss animation) */
	public void dismissActivityWithAnim()
	{
		Activity activity = getActivity();
		if (activity == null) return;
		if (activity instanceof TuSdkFragmentActivity) ((TuSdkFragmentActivity) activity).dismissActivityWithAnim();
		else activity.finish();
	}
}
