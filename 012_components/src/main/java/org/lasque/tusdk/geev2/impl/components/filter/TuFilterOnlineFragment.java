package org.lasque.tusdk.geev2.impl.components.filter;
// Online filter store: lists the filter groups the download source offers, downloads one into the filter catalogue,
// and reports a downloaded group when it is chosen.

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.network.TuSdkDownloadManger;
import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.filter.TuFilterOnlineFragmentInterface;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface.GroupFilterAction;

/**
 * 在线滤镜控制器
 * Each offered group is one button: "download" until the catalogue holds the group, then "use".
 */
public class TuFilterOnlineFragment extends TuFragment implements TuFilterOnlineFragmentInterface
{
	/** 下载类型 */
	public static final String DOWNLOAD_TYPE = "filter";

	/** 布局ID */
	public static int getLayoutId()
	{
		return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_filter_online_fragment");
	}

	private GroupFilterAction action;
	private TuFilterOnlineFragmentDelegate delegate;
	/** 下载源提供的分组 */
	private List<TuSdkDownloadItem> items;

	@Override
	public void setAction(GroupFilterAction action)
	{
		this.action = action;
	}

	@Override
	public void setDelegate(TuFilterOnlineFragmentDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getRootViewLayoutId() == 0) setRootViewLayoutId(getLayoutId());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		super.loadView(view);
		getViewById("lsq_cancelButton").setOnClickListener(new TuSdkViewHelper.OnSafeClickListener()
		{
			@Override
			public void onSafeClick(View v)
			{
				dismissActivityWithAnim();
			}
		});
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
				final List<TuSdkDownloadItem> list = TuSdkDownloadManger.list(DOWNLOAD_TYPE);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						hubDismissRightNow();
						items = list;
						reloadList();
					}
				});
			}
		});
	}

	/** 重建列表 */
	protected void reloadList()
	{
		LinearLayout list = getViewById("lsq_online_list");
		if (list == null) return;
		list.removeAllViews();
		if (items == null) return;
		for (TuSdkDownloadItem item : items)
		{
			boolean downed = FilterLocalPackage.shared().getGroup(item.id) != null;
			Button button = new Button(getActivity());
			button.setAllCaps(false);
			button.setText(TuSdkContext.getString(downed ? "lsq_online_use" : "lsq_online_download", item.name));
			button.setTag(item);
			button.setOnClickListener(itemClickListener);
			list.addView(button);
		}
	}

	/** 下载分组 (后台线程), 完成后加入滤镜包 */
	protected void download(final TuSdkDownloadItem item)
	{
		hubStatus(TuSdkContext.getString("lsq_online_downloading"));
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				String text = TuSdkDownloadManger.download(item);
				final FilterGroup group = text == null ? null : JsonWrapper.deserialize(text, FilterGroup.class);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						hubDismissRightNow();
						if (group == null)
						{
							TuSdkViewHelper.toast(getActivity(), TuSdkContext.getString("lsq_online_download_failed"));
							return;
						}
						group.groupId = item.id;
						FilterLocalPackage.shared().appendDownloadedGroup(item, group);
						reloadList();
					}
				});
			}
		});
	}

	private final View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TuSdkDownloadItem item = (TuSdkDownloadItem) v.getTag();
			if (FilterLocalPackage.shared().getGroup(item.id) == null)
			{
				download(item);
				return;
			}
			if (delegate != null) delegate.onTuFilterOnlineFragmentSelected(TuFilterOnlineFragment.this, item.id);
		}
	};
}
