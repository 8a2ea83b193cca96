/*
 * Lays out filter names as TextViews in a horizontal LinearLayout inside the scroll view.
 * setFilters rebuilds every item from a copy of the list and then reapplies the remembered
 * selection. Clicks report the name and index to the delegate, and setSelectedPosition restyles
 * every item. The selection index survives rebuilds, so after the list changes it can point at a
 * different name or past the end.
 */
package org.lasque.tusdk.impl.components.widget;

// A horizontal row of filter names; tapping one reports it, and the selected one is highlighted.

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;

/**
 * 滤镜列表
 */
public class FilterTableView extends HorizontalScrollView
{
	/** 列表委托 */
	public interface FilterTableViewDelegate
	{
		/** 点击滤镜 */
		void onFilterTableViewItemClick(FilterTableView tableView, String filterName, int position);
	}

	private final LinearLayout mItemsView;
	private final List<String> mFilters = new ArrayList<String>();
	/**
	 * -1 means nothing is highlighted, because no child index ever equals it in
	 * setSelectedPosition.
	 */
	private int mSelectedPosition = -1;
	private FilterTableViewDelegate mDelegate;

	public FilterTableView(Context context)
	{
		this(context, null);
	}

	public FilterTableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mItemsView = new LinearLayout(context);
		mItemsView.setOrientation(LinearLayout.HORIZONTAL);
		addView(mItemsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setDelegate(FilterTableViewDelegate delegate)
	{
		mDelegate = delegate;
	}

	/** 滤镜列表 (滤镜代号) */
	public void setFilters(List<String> filters)
	{
		// The names are copied into mFilters, so later changes to the caller's list reach neither
		// the items nor the click handler. A null list gives an empty row.
		mFilters.clear();
		if (filters != null) mFilters.addAll(filters);
		mItemsView.removeAllViews();
		int padding = TuSdkContext.dip2px(12);
		for (int i = 0; i < mFilters.size(); i++)
		{
			final int position = i;
			TextView item = new TextView(getContext());
			item.setText(mFilters.get(i));
			item.setGravity(Gravity.CENTER);
			item.setPadding(padding, 0, padding, 0);
			item.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each listener captures its own position. mFilters is only rebuilt together
					// with the views, so the index still names this item's text.
					if (mDelegate != null) mDelegate.onFilterTableViewItemClick(FilterTableView.this, mFilters.get(position), position);
				}
			});
			mItemsView.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// Applies the old index to the new views. If the list shrank below that index, no item is
		// highlighted.
		setSelectedPosition(mSelectedPosition);
	}

	/** 选中位置 (高亮) */
	public void setSelectedPosition(int position)
	{
		mSelectedPosition = position;
		for (int i = 0; i < mItemsView.getChildCount(); i++)
		{
			TextView item = (TextView) mItemsView.getChildAt(i);
			boolean selected = i == position;
			item.setSelected(selected);
			item.setTextColor(selected ? Color.WHITE : Color.LTGRAY);
			item.setBackgroundColor(selected ? 0xFF1E88E5 : Color.TRANSPARENT);
		}
	}
}
