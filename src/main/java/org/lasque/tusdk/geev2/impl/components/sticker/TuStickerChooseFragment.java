/*
 * Builds the whole list once, in loadView. For each category of the shared StickerLocalPackage,
 * every group gets a title row followed by one button per sticker. A tap passes that button's
 * StickerData to the delegate, and the fragment keeps no other state.
 */
package org.lasque.tusdk.geev2.impl.components.sticker;
// Sticker chooser: lists the stickers of the local sticker catalogue by group and reports the one tapped.

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * 贴纸选择控制器
 */
public class TuStickerChooseFragment extends TuFragment
{
	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_sticker_choose_fragment";
	}

	/** 委托 */
	private TuStickerChooseFragmentDelegate delegate;

	/** 委托 */
	public void setDelegate(TuStickerChooseFragmentDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		super.loadView(view);
		bindCancelButton();

		LinearLayout list = getViewById("lsq_sticker_list");
		list.removeAllViews();
		for (StickerCategory category : StickerLocalPackage.shared().getCategories())
		{
			// Categories with no groups are skipped. A group with no stickers still gets its title
			// row, just no buttons.
			if (category.datas == null) continue;
			for (StickerGroup group : category.datas)
			{
				TextView title = new TextView(getActivity());
				// The group name is first looked up as a string resource key. If that lookup
				// yields null, the raw name is shown instead.
				String name = group.name == null ? null : TuSdkContext.getString(group.name);
				title.setText(name == null ? group.name : name);
				list.addView(title);
				if (group.stickers == null) continue;
				// A sticker with no name is labelled by its numeric id.
				for (StickerData data : group.stickers)
					list.addView(buildButton(data.name == null ? String.valueOf(data.id) : data.name, data, stickerClickListener));
			}
		}
	}

	private final View.OnClickListener stickerClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The cast relies on buildButton storing the StickerData as the button's tag. Without
			// a delegate, taps are ignored.
			if (delegate != null) delegate.onTuStickerChooseFragmentSelected(TuStickerChooseFragment.this, (StickerData) v.getTag());
		}
	};

	/** 贴纸选择委托 */
	public interface TuStickerChooseFragmentDelegate
	{
		/** 选中贴纸 */
		void onTuStickerChooseFragmentSelected(TuStickerChooseFragment fragment, StickerData data);
	}
}
