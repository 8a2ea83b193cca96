/*
 * Reuses the album component's pick-one screen, but instead of returning the photo it pushes a
 * crop-only editor fixed to 1:1 onto the album's own screen stack. The editor reads the photo from
 * its file path and saves its output to the temp folder. This class is the editor's delegate, and
 * the edited result goes out through notifyResult; the async edit hook returns false.
 */
package org.lasque.tusdk.impl.components;

// The avatar component TuSdk opens: pick a photo in the album, crop it square in the editor, hand back the result.

import android.app.Activity;

import java.io.File;
import java.util.Arrays;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.impl.components.album.TuAlbumMultipleListFragment;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditFragment;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditOption;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

/**
 * 头像组件: the album, then the crop editor at 1:1 on the same screen stack; the cropped image is saved to
 * the temp folder.
 */
public class TuAvatarComponent extends TuAlbumComponent implements TuEditFragment.TuGeeV2EditFragmentDelegate
{
	/**
	 * 创建头像组件
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件 (call showComponent to open it)
	 */
	public static TuAvatarComponent component(Activity activity, TuSdkComponentDelegate delegate)
	{
		TuAvatarComponent component = new TuAvatarComponent(activity);
		component.setDelegate(delegate);
		return component;
	}

	/** 裁剪选项 */
	private TuEditOption mEditOption;

	public TuAvatarComponent(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void initComponent()
	{
		// super sets up the one-photo album option, which showComponent needs; skipping it would
		// leave that option null.
		super.initComponent();
		mEditOption = new TuEditOption();
		// Only the cutter module is offered.
		mEditOption.setModules(Arrays.asList(TuEditActionType.TypeCuter));
		mEditOption.editCuterOption().setRatioType(RatioType.ratio_1_1);
		mEditOption.setSaveToTemp(true);
	}

	@Override
	protected void onAlbumSelected(TuAlbumMultipleListFragment albumFragment, ImageSqlInfo photo)
	{
		TuEditFragment fragment = mEditOption.fragment();
		// The photo goes in as a file built from its path rather than as the album record.
		fragment.setTempFilePath(new File(photo.path));
		fragment.setDelegate(this);
		// Pushed within the album's activity rather than opening another one.
		albumFragment.pushFragment(fragment);
	}

	@Override
	public void onTuEditFragmentEdited(TuEditFragment editFragment, TuSdkResult result)
	{
		notifyResult(result, null, editFragment);
	}

	@Override
	public boolean onTuEditFragmentEditedAsync(TuEditFragment editFragment, TuSdkResult result)
	{
		// Returns false, so the result is not claimed here and arrives in onTuEditFragmentEdited.
		return false;
	}
}
