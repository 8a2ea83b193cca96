/*
 * Opens the album list screen, limited to one selection, full screen in a new activity. The chosen
 * photo becomes a TuSdkResult with only imageSqlInfo set, sent through notifyResult.
 * onAlbumSelected is the point subclasses override to do something else with the pick.
 */
package org.lasque.tusdk.impl.components;

// The album component TuSdk opens: the album screen picking one photo, handed back in imageSqlInfo.

import android.app.Activity;

import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.impl.components.album.TuAlbumMultipleListFragment;
import org.lasque.tusdk.geev2.impl.components.album.TuAlbumMultipleListOption;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * 相册组件
 */
public class TuAlbumComponent extends TuSdkComponent
{
	/**
	 * 创建相册组件
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件 (call showComponent to open it)
	 */
	public static TuAlbumComponent component(Activity activity, TuSdkComponentDelegate delegate)
	{
		TuAlbumComponent component = new TuAlbumComponent(activity);
		component.setDelegate(delegate);
		return component;
	}

	/** 相册选项 */
	private TuAlbumMultipleListOption mAlbumOption;

	public TuAlbumComponent(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void initComponent()
	{
		mAlbumOption = new TuAlbumMultipleListOption();
		// With at most one pick allowed, the selection callback takes the list's first entry as
		// the choice.
		mAlbumOption.setMaxSelection(1);
	}

	@Override
	public TuAlbumComponent showComponent()
	{
		TuAlbumMultipleListFragment fragment = mAlbumOption.fragment();
		fragment.setDelegate(new TuAlbumMultipleListFragment.TuAlbumMultipleListFragmentDelegate()
		{
			@Override
			public void onTuAlbumMultipleListFragmentSelected(TuAlbumMultipleListFragment fragment, List<ImageSqlInfo> photos)
			{
				onAlbumSelected(fragment, photos.get(0));
			}
		});
		// Shown full screen in its own activity; the method returns this for chaining.
		presentModalNavigationActivity(fragment, true);
		return this;
	}

	/** 照片已选择 */
	protected void onAlbumSelected(TuAlbumMultipleListFragment fragment, ImageSqlInfo photo)
	{
		TuSdkResult result = new TuSdkResult();
		result.imageSqlInfo = photo;
		notifyResult(result, null, fragment);
	}
}
