/*
 * Implements the base online fragment's hooks the same way the filter store does. The difference
 * is that a downloaded group expands into one button per sticker instead of a single "use" button.
 * Both kinds of button share one click listener, which tells them apart by tag type. The shared
 * StickerLocalPackage decides which form each offered item takes on every reload.
 */
package org.lasque.tusdk.geev2.impl.components.sticker;
// Online sticker store: lists the sticker groups the download source offers, downloads one into the sticker
// catalogue, and reports the sticker chosen from a downloaded group.

import android.view.View;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.modules.components.TuOnlineFragmentBase;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * 在线贴纸控制器
 * Each offered group is a "download" button until the catalogue holds it; then its stickers are listed.
 */
public class TuStickerOnlineFragment extends TuOnlineFragmentBase
{
	/** 下载类型 */
	public static final String DOWNLOAD_TYPE = StickerLocalPackage.DOWNLOAD_TYPE;

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_sticker_online_fragment";
	}

	@Override
	protected String getDownloadType()
	{
		return DOWNLOAD_TYPE;
	}

	private TuStickerOnlineFragmentDelegate delegate;

	/** 委托 */
	public void setDelegate(TuStickerOnlineFragmentDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void reloadList()
	{
		LinearLayout list = getViewById("lsq_online_list");
		if (list == null) return;
		list.removeAllViews();
		if (items == null) return;
		for (TuSdkDownloadItem item : items)
		{
			// A group missing from the catalogue shows only a download button. Once the group is
			// present, its stickers replace that button.
			StickerGroup group = StickerLocalPackage.shared().getStickerGroup(item.id);
			if (group == null)
			{
				list.addView(buildButton(TuSdkContext.getString("lsq_online_download", item.name), item, itemClickListener));
				continue;
			}
			// A downloaded group with no stickers contributes no button at all, so it disappears
			// from the list.
			if (group.stickers == null) continue;
			for (StickerData data : group.stickers)
			{
				list.addView(buildButton(data.name == null ? String.valueOf(data.id) : data.name, data, itemClickListener));
			}
		}
	}

	@Override
	protected boolean appendDownloaded(TuSdkDownloadItem item, String text)
	{
		StickerGroup group = JsonWrapper.deserialize(text, StickerGroup.class);
		if (group == null) return false;
		// Overwriting the group id with the item id keeps getStickerGroup(item.id) in reloadList
		// able to find the group.
		group.groupId = item.id;
		StickerLocalPackage.shared().appendDownloadedGroup(group);
		return true;
	}

	private final View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Tag type is the only thing that tells the buttons apart. Every button must therefore
			// carry either a TuSdkDownloadItem tag (which starts a download) or a StickerData tag.
			if (v.getTag() instanceof TuSdkDownloadItem)
			{
				download((TuSdkDownloadItem) v.getTag());
				return;
			}
			// With no delegate, a sticker tap is ignored.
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
