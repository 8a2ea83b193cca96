/*
 * Wraps the album screen as a component. showComponent builds the photo-list fragment from the
 * current options and gives it a delegate that packs the chosen photos into a TuSdkResult. It then
 * presents the fragment modally, and the result goes to the component's own delegate through
 * notifyResult.
 */
package org.lasque.tusdk.geev2.impl.components;

// The multi-select album component: opens the album screen and hands back the picked photos.

import android.app.Activity;

import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.impl.components.album.TuAlbumMultipleListFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * 多选相册组件: the result holds the picked photos in {@code images}, the first also in {@code imageSqlInfo}.
 */
public class TuAlbumMultipleComponent extends TuSdkComponent
{
	/** 组件选项 */
	private TuAlbumMultipleComponentOption mComponentOption;

	public TuAlbumMultipleComponent(Activity activity)
	{
		super(activity);
	}

	/**
	 * Nothing to prepare here; all setup happens in showComponent.
	 */
	@Override
	protected void initComponent()
	{
	}

	/** 组件选项 */
	public TuAlbumMultipleComponentOption componentOption()
	{
		// Created lazily and then kept, so option changes made before showComponent are the ones
		// used.
		if (mComponentOption == null) mComponentOption = new TuAlbumMultipleComponentOption();
		return mComponentOption;
	}

	/** 组件选项 */
	public void setComponentOption(TuAlbumMultipleComponentOption componentOption)
	{
		mComponentOption = componentOption;
	}

	@Override
	public TuAlbumMultipleComponent showComponent()
	{
		TuAlbumMultipleListFragment fragment = componentOption().albumListOption().fragment();
		fragment.setDelegate(new TuAlbumMultipleListFragment.TuAlbumMultipleListFragmentDelegate()
		{
			@Override
			public void onTuAlbumMultipleListFragmentSelected(TuAlbumMultipleListFragment fragment, List<ImageSqlInfo> photos)
			{
				TuSdkResult result = new TuSdkResult();
				result.images = photos;
				// The fragment reports only a non-empty list, so index 0 always exists.
				result.imageSqlInfo = photos.get(0);
				notifyResult(result, null, fragment);
			}
		});
		presentModalNavigationActivity(fragment, true);
		return this;
	}
}
