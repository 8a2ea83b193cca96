package org.lasque.tusdk.geev2.impl.components.sticker;
// Online sticker store: lists the sticker groups the download source offers, downloads one into the sticker
// catalogue, and reports the sticker chosen from a downloaded group.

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
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * 在线贴纸控制器
 * Each offered group is a "download" button until the catalogue holds it; then its stickers are listed.
 */
public class TuStickerOnlineFragment extends TuFragment
{
	/** 下载类型 */
	public static final String DOWNLOAD_TYPE = "sticker";

	/** 布局ID */
	public static int getLayoutId()
	{
		return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_sticker_online_fragment");
	}

	private TuStickerOnlineFragmentDelegate delegate;
	/** 下载源提供的贴纸组 */
	private List<TuSdkDownloadItem> items;

	/** 委托 */
	public void setDelegate(TuStickerOnlineFragmentDelegate delegate)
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
			StickerGroup group = StickerLocalPackage.shared().getStickerGroup(item.id);
			if (group == null)
			{
				list.addView(buildButton(TuSdkContext.getString("lsq_online_download", item.name), item));
				continue;
			}
			if (group.stickers == null) continue;
			for (StickerData data : group.stickers)
			{
				list.addView(buildButton(data.name == null ? String.valueOf(data.id) : data.name, data));
			}
		}
	}

	private Button buildButton(String title, Object tag)
	{
		Button button = new Button(getActivity());
		button.setAllCaps(false);
		button.setText(title);
		button.setTag(tag);
		button.setOnClickListener(itemClickListener);
		return button;
	}

	/** 下载贴纸组 (后台线程), 完成后加入贴纸包 */
	protected void download(final TuSdkDownloadItem item)
	{
		hubStatus(TuSdkContext.getString("lsq_online_downloading"));
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				String text = TuSdkDownloadManger.download(item);
				final StickerGroup group = text == null ? null : JsonWrapper.deserialize(text, StickerGroup.class);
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
						StickerLocalPackage.shared().appendDownloadedGroup(group);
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
			if (v.getTag() instanceof TuSdkDownloadItem)
			{
				download((TuSdkDownloadItem) v.getTag());
				return;
			}
			if (delegate != null) delegate.onTuStickerOnlineFragmentSelected(TuStickerOnlineFragment.this, (StickerData) v.getTag());
		}
	};

	/** 在线贴纸委托 */
	public interface TuStickerOnlineFragmentDelegate
	{
		/** 选中贴纸 */
		void onTuStickerOnlineFragmentSelected(TuStickerOnlineFragment fragment, StickerData data);
	}
}
