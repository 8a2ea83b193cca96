/*
 * A relative layout that holds one centred white title. setModel sets the title from the item, and
 * setSelected switches the background between a blue resource colour and a fixed colour.
 */
package org.lasque.tusdk.modules.view.widget.filter;
// One cell of a filter bar: shows its item's title and whether it is selected.

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.lasque.tusdk.core.TuSdkContext;

/**
 * 滤镜栏单元视图
 */
public class GroupFilterItemViewBase extends RelativeLayout implements GroupFilterItemViewInterface
{
	/** 单元数据 */
	private GroupFilterItem mModel;
	/** 标题 */
	private TextView mTitleView;

	public GroupFilterItemViewBase(Context context)
	{
		super(context);
		initView();
	}

	public GroupFilterItemViewBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public GroupFilterItemViewBase(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	/** 初始化视图 */
	protected void initView()
	{
		mTitleView = new TextView(getContext());
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setTextColor(Color.WHITE);
		mTitleView.setTextSize(12);
		addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The unselected background is set at once, so the cell is coloured even if no selection
		// call comes before it is shown.
		setSelected(false);
	}

	@Override
	public void setModel(GroupFilterItem model)
	{
		mModel = model;
		// The title is set only when the model is set, so changes to the item's name afterwards
		// are not shown.
		mTitleView.setText(getTitle(model));
	}

	@Override
	public GroupFilterItem getModel()
	{
		return mModel;
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		setBackgroundColor(selected ? TuSdkContext.getColor("lsq_color_blue") : 0xFF333333);
	}

	/** 单元标题: 名称作为字符串资源名, 无资源时为名称本身 */
	protected String getTitle(GroupFilterItem item)
	{
		// A null item or type gives a null title, which leaves the text empty.
		if (item == null || item.type == null) return null;
		String name;
		switch (item.type)
		{
			case TypeFilter:
				// A filter cell without an option is the normal cell and uses the
				// lsq_filter_Normal resource.
				name = item.filterOption == null ? "lsq_filter_Normal" : item.filterOption.name;
				break;
			case TypeGroup:
				name = item.filterGroup.name;
				break;
			case TypeHistory:
				name = "lsq_filter_history";
				break;
			case TypeOnline:
				name = "lsq_filter_online";
				break;
			default:
				// Holder cells return null before any resource lookup.
				return null;
		}
		String title = name == null ? null : TuSdkContext.getString(name);
		return title == null ? name : title;
	}
}
