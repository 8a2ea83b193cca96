/*
 * Fills in the hooks of the base online fragment: the layout name, the download type, the list
 * rebuild and the handling of downloaded text. Downloaded JSON becomes a FilterGroup keyed by the
 * item id and is added to the shared FilterLocalPackage. The list and the click handler both
 * consult that catalogue. Whether a group counts as downloaded is therefore decided again on every
 * rebuild and every tap.
 */
package org.lasque.tusdk.geev2.impl.components.filter;
// Online filter store: lists the filter groups the download source offers, downloads one into the filter catalogue,
// and reports a downloaded group when it is chosen.

import android.view.View;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.modules.components.TuOnlineFragmentBase;
import org.lasque.tusdk.modules.components.filter.TuFilterOnlineFragmentInterface;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface.GroupFilterAction;

/**
 * 在线滤镜控制器
 * Each offered group is one button: "download" until the catalogue holds the group, then "use".
 */
public class TuFilterOnlineFragment extends TuOnlineFragmentBase implements TuFilterOnlineFragmentInterface
{
	/** 下载类型 */
	public static final String DOWNLOAD_TYPE = FilterLocalPackage.DOWNLOAD_TYPE;

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_filter_online_fragment";
	}

	@Override
	protected String getDownloadType()
	{
		return DOWNLOAD_TYPE;
	}

	private TuFilterOnlineFragmentDelegate delegate;

	/** 动作 (every group is listed whatever the action) */
	@Override
	public void setAction(GroupFilterAction action)
	{
	}

	@Override
	public void setDelegate(TuFilterOnlineFragmentDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void reloadList()
	{
		// Returns quietly when the layout lacks the list view. The list is cleared before
		// rebuilding, so repeated reloads do not pile up duplicate buttons.
		LinearLayout list = getViewById("lsq_online_list");
		if (list == null) return;
		list.removeAllViews();
		if (items == null) return;
		for (TuSdkDownloadItem item : items)
		{
			// Download state is read from the shared catalogue, not from the item, so the label
			// switches to "use" on the first reload after the group is appended.
			boolean downed = FilterLocalPackage.shared().getGroup(item.id) != null;
			list.addView(buildButton(TuSdkContext.getString(downed ? "lsq_online_use" : "lsq_online_download", item.name), item,
					itemClickListener));
		}
	}

	@Override
	protected boolean appendDownloaded(TuSdkDownloadItem item, String text)
	{
		// Text that does not deserialize into a group reports false to the base class, and nothing
		// is added to the catalogue.
		FilterGroup group = JsonWrapper.deserialize(text, FilterGroup.class);
		if (group == null) return false;
		// The item id overwrites the group id, so the getGroup(item.id) lookups in reloadList and
		// the click handler find this group.
		group.groupId = item.id;
		FilterLocalPackage.shared().appendDownloadedGroup(item, group);
		return true;
	}

	private final View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The cast relies on buildButton storing the download item as the button's tag.
			TuSdkDownloadItem item = (TuSdkDownloadItem) v.getTag();
			if (FilterLocalPackage.shared().getGroup(item.id) == null)
			{
				download(item);
				return;
			}
			// Only a group already in the catalogue is reported, by its item id. With no delegate,
			// the tap does nothing.
			if (delegate != null) delegate.onTuFilterOnlineFragmentSelected(TuFilterOnlineFragment.this, item.id);
		}
	};
}
