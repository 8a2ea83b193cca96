/*
 * Fills a list with a Normal entry followed by every filter of every group in the local package,
 * and records the tapped entry's code as the selected filter. Selecting only marks list entries;
 * nothing is rendered until processing. At that point the selected code is passed to the filter
 * manager, while the Normal code returns the input unchanged. Results reach the delegate on the UI
 * thread and the worker thread.
 */
package org.lasque.tusdk.geev2.impl.components.filter;
// Filter editor: lists the catalogue's filters, previews the chosen one and applies it to the image on completion.

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.seles.tusdk.FilterOption;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 滤镜编辑控制器
 */
public class TuEditFilterFragment extends TuImageResultFragment
{
	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_filter_fragment";
	}

	/** 委托 */
	private TuEditFilterFragmentDelegate delegate;
	/** 选中的滤镜代号 */
	private String filterCode = FilterLocalPackage.NORMAL_CODE;

	/** 委托 */
	public void setDelegate(TuEditFilterFragmentDelegate delegate)
	{
		this.delegate = delegate;
		setErrorListener(delegate);
	}

	/** 选中的滤镜代号 */
	public String getFilterCode()
	{
		return filterCode;
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		super.loadView(view);
		bindCancelAndComplete();

		LinearLayout list = getViewById("lsq_filter_list");
		list.removeAllViews();
		// Normal comes first and is also the initial selection held in filterCode.
		list.addView(buildButton(TuSdkContext.getString("lsq_filter_Normal"), FilterLocalPackage.NORMAL_CODE, filterClickListener));
		for (FilterGroup group : FilterLocalPackage.shared().getGroups())
		{
			for (FilterOption option : FilterLocalPackage.shared().getGroupFilters(group))
			{
				// Titles are looked up by the option's name; a missing name or a failed lookup
				// falls back to the raw code.
				String title = option.name == null ? null : TuSdkContext.getString(option.name);
				list.addView(buildButton(title == null ? option.code : title, option.code, filterClickListener));
			}
		}
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		super.viewDidLoad(view);
		loadImageWithThread();
	}

	/** 选择滤镜 */
	protected void handleSelectFilter(String code)
	{
		filterCode = code;
		// Entries are matched by their tag, the same tag the click listener reads back as the
		// code.
		LinearLayout list = getViewById("lsq_filter_list");
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View child = list.getChildAt(i);
			child.setSelected(code.equals(child.getTag()));
		}
	}

	/** 应用滤镜 */
	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		// Normal skips the manager and returns the input bitmap itself.
		if (FilterLocalPackage.NORMAL_CODE.equals(filterCode)) return image;
		return FilterManager.shared().process(image, filterCode, null, 1f);
	}

	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		if (delegate != null) delegate.onTuEditFilterFragmentEdited(this, result);
	}

	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// With no delegate, the result is reported as not handled.
		if (delegate == null) return false;
		return delegate.onTuEditFilterFragmentEditedAsync(this, result);
	}

	private final View.OnClickListener filterClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag is the code this entry was built with.
			handleSelectFilter((String) v.getTag());
		}
	};

	/** 滤镜编辑委托 */
	public interface TuEditFilterFragmentDelegate extends TuSdkComponentErrorListener
	{
		/** 编辑完成 */
		void onTuEditFilterFragmentEdited(TuEditFilterFragment fragment, TuSdkResult result);

		/**
		 * 编辑完成 (后台线程)
		 *
		 * @return 是否已处理 (不再保存)
		 */
		boolean onTuEditFilterFragmentEditedAsync(TuEditFilterFragment fragment, TuSdkResult result);
	}
}
