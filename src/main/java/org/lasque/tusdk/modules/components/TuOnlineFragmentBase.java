/*
 * Subclasses name the download type and render the items. This base fetches the list and runs
 * downloads on background threads, then returns to the UI thread to update items and the list. A
 * hub status shows while each task runs and is dismissed on return.
 */
package org.lasque.tusdk.modules.components;
// Base of the online stores: lists the packages the download source offers of one type and downloads one.

import android.view.ViewGroup;

import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.network.TuSdkDownloadManger;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * 在线商店控制器基类: lsq_cancelButton closes it; the list loads when the view is ready.
 */
public abstract class TuOnlineFragmentBase extends TuFragment
{
	/** 下载源提供的包 */
	protected List<TuSdkDownloadItem> items;

	/** 下载类型 */
	protected abstract String getDownloadType();

	/** 重建列表 (UI thread) */
	protected abstract void reloadList();

	/**
	 * 加入已下载的包 (UI thread)
	 * 
	 * @return false when the text is no package
	 */
	protected abstract boolean appendDownloaded(TuSdkDownloadItem item, String text);

	@Override
	protected void loadView(ViewGroup view)
	{
		super.loadView(view);
		bindCancelButton();
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		super.viewDidLoad(view);
		hubStatus(TuSdkContext.getString("lsq_refresh_list_view_state_loading"));
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the background thread, so getDownloadType is called there too and must
				// not touch views.
				final List<TuSdkDownloadItem> list = TuSdkDownloadManger.list(getDownloadType());
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						hubDismissRightNow();
						// items stays null until this first fetch returns and is only assigned
						// here, on the UI thread. reloadList and any code that reads items earlier
						// must allow for null.
						items = list;
						reloadList();
					}
				});
			}
		});
	}

	/** 下载 (后台线程), 完成后加入目录 */
	protected void download(final TuSdkDownloadItem item)
	{
		hubStatus(TuSdkContext.getString("lsq_online_downloading"));
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				final String text = TuSdkDownloadManger.download(item);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						hubDismissRightNow();
						// A null download result and a text the subclass rejects end in the same
						// failure toast. The list is rebuilt only on success.
						if (text == null || !appendDownloaded(item, text))
						{
							TuSdkViewHelper.toast(getActivity(), TuSdkContext.getString("lsq_online_download_failed"));
							return;
						}
						reloadList();
					}
				});
			}
		});
	}
}
