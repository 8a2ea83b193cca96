/*
 * A horizontal scroll view wrapping one StickerBarTableView, which rebuilds all its cells whenever
 * its sticker list changes. The first cell is always the "more" cell, which calls the delegate's
 * choose method. Each sticker cell after it reports its StickerData on tap. Grid width, height and
 * padding are read only while cells are being built, so changes take effect at the next rebuild.
 */
package org.lasque.tusdk.geev2.impl.components.widget.sticker;
// The sticker editor's bar: a "more" cell that opens the sticker chooser, then the stickers of one group.

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

/**
 * 贴纸栏
 */
public class StickerBarView extends HorizontalScrollView
{
	private int gridLayoutId;
	private int gridWidth;
	/**
	 * -1 selects the default 4 dp gap, while 0 means no gap.
	 */
	private int gridPadding = -1;
	private int gridHeight;
	/** 委托 */
	private StickerBarViewDelegate delegate;
	/** 单元列表 */
	private final StickerBarTableView tableView;

	public StickerBarView(Context context)
	{
		this(context, null);
	}

	public StickerBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		tableView = new StickerBarTableView(context);
		addView(tableView);
	}

	public void setGridLayoutId(int gridLayoutId) { this.gridLayoutId = gridLayoutId; }

	public void setGridWidth(int gridWidth) { this.gridWidth = gridWidth; }

	/** 单元间距 (-1 为默认) */
	public void setGridPadding(int gridPadding) { this.gridPadding = gridPadding; }

	public void setGridHeight(int gridHeight) { this.gridHeight = gridHeight; }

	public void setDelegate(StickerBarViewDelegate delegate) { this.delegate = delegate; }

	/** 单元列表 */
	public StickerBarTableView getTableView()
	{
		return tableView;
	}

	/** 显示分组的贴纸 */
	public void setStickerGroup(StickerGroup group)
	{
		// A null group, or one without stickers, gives an empty list and leaves only the "more"
		// cell. Otherwise the stickers are copied, so later changes to the group's own list do not
		// reach the bar until the group is set again.
		tableView.setModeList(group == null || group.stickers == null ? new ArrayList<StickerData>()
				: new ArrayList<StickerData>(group.stickers));
	}

	/** 贴纸单元列表 */
	public class StickerBarTableView extends LinearLayout
	{
		/** 贴纸 (未设置分组时为 null) */
		private List<StickerData> modeList;

		public StickerBarTableView(Context context)
		{
			super(context);
			// Building in the constructor shows the "more" cell before any group is set, using the
			// default grid sizes.
			reloadData();
		}

		/** 贴纸 */
		public List<StickerData> getModeList()
		{
			return modeList;
		}

		/** 贴纸 */
		public void setModeList(List<StickerData> modeList)
		{
			this.modeList = modeList;
			reloadData();
		}

		private void reloadData()
		{
			// Every rebuild discards all cells, including the "more" cell, and recreates them.
			removeAllViews();
			TextView more = new TextView(getContext());
			more.setText(TuSdkContext.getString("lsq_sticker_more"));
			more.setGravity(Gravity.CENTER);
			more.setTextColor(0xFFFFFFFF);
			more.setBackgroundColor(0xFF1E88E5);
			more.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (delegate != null) delegate.onStickerBarViewChooseStickerItemSelected(StickerBarView.this);
				}
			});
			addView(more, cellParams());
			if (modeList == null) return;
			for (final StickerData data : modeList)
			{
				TextView cell = new TextView(getContext());
				// A sticker whose preview bitmap is null gets a plain coloured background instead.
				Bitmap preview = data.getStickerImage(data.preivewName);
				if (preview != null) cell.setBackground(new android.graphics.drawable.BitmapDrawable(getResources(), preview));
				else cell.setBackgroundColor(0xFFFFC107);
				cell.setText(data.name);
				cell.setGravity(Gravity.CENTER);
				cell.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (delegate != null) delegate.onStickerBarViewSelected(StickerBarView.this, data);
					}
				});
				addView(cell, cellParams());
			}
		}

		private LayoutParams cellParams()
		{
			// Non-positive grid sizes fall back to 60 dp. Example: gridWidth 0 and gridHeight 120
			// give cells 60 dp wide and 120 px high.
			int width = gridWidth > 0 ? gridWidth : TuSdkContext.dip2px(60);
			int height = gridHeight > 0 ? gridHeight : TuSdkContext.dip2px(60);
			LayoutParams params = new LayoutParams(width, height);
			params.rightMargin = gridPadding >= 0 ? gridPadding : TuSdkContext.dip2px(4);
			return params;
		}
	}

	/** 贴纸栏委托 */
	public interface StickerBarViewDelegate
	{
		/** 选中贴纸 */
		void onStickerBarViewSelected(StickerBarView barView, StickerData data);

		/** 选择更多贴纸 */
		void onStickerBarViewChooseStickerItemSelected(StickerBarView barView);
	}
}
