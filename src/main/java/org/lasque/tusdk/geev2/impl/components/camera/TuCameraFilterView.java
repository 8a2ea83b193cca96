/*
 * Adapts the group filter bar for the camera screen. Showing and hiding change its visibility and
 * tell the delegate the new state, while setDefaultShowState changes visibility without telling
 * anyone. Filter selections from the base bar are passed to the delegate, and its answer decides
 * whether the base view accepts them.
 */
package org.lasque.tusdk.geev2.impl.components.camera;
// The camera screen's filter bar: shown or hidden over the preview, and telling the camera which filter was chosen.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBaseView;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;

/**
 * 相机滤镜栏
 */
public class TuCameraFilterView extends GroupFilterBaseView
{
	/** 委托 */
	private TuCameraFilterViewDelegate delegate;

	public TuCameraFilterView(Context context)
	{
		super(context);
	}

	public TuCameraFilterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** 委托 */
	public void setDelegate(TuCameraFilterViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	/** 默认显示状态 (不通知委托) */
	public void setDefaultShowState(boolean isShow)
	{
		// Hiding uses INVISIBLE rather than GONE, so the bar keeps its space in the layout.
		setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}

	/** 显示滤镜栏 */
	public void showGroupView()
	{
		setDefaultShowState(true);
		if (delegate != null) delegate.onGroupFilterShowStateChanged(this, true);
	}

	/** 隐藏滤镜栏 */
	public void hidGroupViewAnimated(float duration)
	{
		// Any open group is closed before hiding, so no group stays open while the bar is hidden.
		closeGroup();
		setDefaultShowState(false);
		if (delegate != null) delegate.onGroupFilterShowStateChanged(this, false);
	}

	/** 打开上一个分组 (未打开分组时打开最后一个) */
	public void previousGroup()
	{
		// With no group open (index below 0), the search starts past the end, so it finds the last
		// group. For example, with 5 items and group 3 open, it checks 2, 1 and 0 and opens the
		// first of type group or history. If there is none, nothing happens.
		int index = getOpenGroupIndex() < 0 ? getGroupItems().size() : getOpenGroupIndex();
		for (int i = index - 1; i >= 0; i--)
		{
			GroupFilterItem.GroupFilterItemType type = getGroupItems().get(i).type;
			if (type == GroupFilterItem.GroupFilterItemType.TypeGroup || type == GroupFilterItem.GroupFilterItemType.TypeHistory)
			{
				openGroup(i);
				return;
			}
		}
	}

	@Override
	protected boolean onFilterItemSelected(GroupFilterItem item, GroupFilterItemViewBase view, boolean inGroupRow)
	{
		// Without a delegate, every selection is accepted.
		if (delegate == null) return true;
		return delegate.onGroupFilterSelected(this, item, inGroupRow);
	}

	/** 相机滤镜栏委托 */
	public interface TuCameraFilterViewDelegate
	{
		/**
		 * 选中滤镜
		 *
		 * @param isShowGroup 是否在分组行中选中
		 * @return 是否接受
		 */
		boolean onGroupFilterSelected(TuCameraFilterView view, GroupFilterItem item, boolean isShowGroup);

		/** 显示状态改变 */
		void onGroupFilterShowStateChanged(TuCameraFilterView view, boolean isShowing);
	}
}
