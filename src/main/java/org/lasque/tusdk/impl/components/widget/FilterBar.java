/*
 * Wraps one FilterTableView that fills the bar and passes its item clicks on to an optional
 * FilterBarDelegate, adding nothing but that relay. loadFilters fills the row from
 * FilterManager.shared, and the visibility helpers switch the whole bar between VISIBLE and GONE.
 */
package org.lasque.tusdk.impl.components.widget;

// The camera screen's filter bar: the catalogue's filters in a row, the picked one reported to a delegate.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.lasque.tusdk.core.seles.tusdk.FilterManager;

/**
 * 滤镜栏
 */
public class FilterBar extends FrameLayout
{
	/** 滤镜栏委托 */
	public interface FilterBarDelegate
	{
		/**
		 * 选中滤镜
		 *
		 * @param filterName 滤镜代号
		 * @param position   位置
		 * @param tableView  滤镜列表
		 */
		void onFilterBarSelectedFilter(String filterName, int position, FilterTableView tableView);
	}

	private final FilterTableView mTableView;
	private FilterBarDelegate mDelegate;

	public FilterBar(Context context)
	{
		this(context, null);
	}

	public FilterBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTableView = new FilterTableView(context);
		mTableView.setDelegate(new FilterTableView.FilterTableViewDelegate()
		{
			@Override
			public void onFilterTableViewItemClick(FilterTableView tableView, String filterName, int position)
			{
				// Clicks that come before setDelegate, or after the delegate is set to null, are
				// dropped. The table view is passed along because it does not highlight the
				// clicked item itself; the delegate must call setSelectedPosition if it wants a
				// highlight.
				if (mDelegate != null) mDelegate.onFilterBarSelectedFilter(filterName, position, tableView);
			}
		});
		addView(mTableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setDelegate(FilterBarDelegate delegate)
	{
		mDelegate = delegate;
	}

	/** 载入滤镜管理器中的滤镜 */
	public void loadFilters()
	{
		mTableView.setFilters(FilterManager.shared.getFilterNames());
	}

	/** 显示或隐藏 */
	public void setIsShowed(boolean isShowed)
	{
		setVisibility(isShowed ? View.VISIBLE : View.GONE);
	}

	/** 切换显示状态 */
	public void toggleBarShowState()
	{
		// Any state other than VISIBLE counts as hidden, INVISIBLE set elsewhere included, so a
		// toggle from that state shows the bar.
		setIsShowed(getVisibility() != View.VISIBLE);
	}
}
