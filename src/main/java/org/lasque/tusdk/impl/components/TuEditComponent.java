/*
 * Builds an edit screen from the component's TuEditOption, hands it the input bitmap and file, and
 * presents it full screen in a new activity. This class is the screen's delegate, so the edited
 * result comes back through onTuEditFragmentEdited to notifyResult. The setters return the
 * component for chaining and must be called before showComponent, which reads the fields only at
 * that moment. An album record is turned into a file path and stored in the same field that
 * setTempFilePath uses.
 */
package org.lasque.tusdk.impl.components;

// The edit component TuSdk opens: the single-image editor on an image, file or album photo, handing back the saved result.

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditFragment;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditOption;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * 图片编辑组件. Set the input with {@link #setImage}, {@link #setTempFilePath} or {@link #setImageSqlInfo},
 * then {@link #showComponent()}. The result is saved to the temp folder, or to the album when the option
 * says so.
 */
public class TuEditComponent extends TuSdkComponent implements TuEditFragment.TuGeeV2EditFragmentDelegate
{
	/**
	 * 创建图片编辑组件
	 * 
	 * @param fragment 当前界面
	 * @param delegate 组件委托
	 * @return 组件
	 */
	public static TuEditComponent component(TuFragment fragment, TuSdkComponentDelegate delegate)
	{
		// The fragment's activity is read once here, so the fragment must be attached.
		TuEditComponent component = new TuEditComponent(fragment.getActivity());
		component.setDelegate(delegate);
		return component;
	}

	/**
	 * 创建图片编辑组件
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件
	 */
	public static TuEditComponent component(Activity activity, TuSdkComponentDelegate delegate)
	{
		TuEditComponent component = new TuEditComponent(activity);
		component.setDelegate(delegate);
		return component;
	}

	private TuEditOption mEditOption;
	private Bitmap mImage;
	private File mTempFilePath;

	public TuEditComponent(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void initComponent()
	{
		// Each component gets a new option; change it through componentOption before
		// showComponent.
		mEditOption = new TuEditOption();
	}

	/** 编辑选项 */
	public TuEditOption componentOption()
	{
		return mEditOption;
	}

	/** 输入图片 */
	public TuEditComponent setImage(Bitmap image)
	{
		mImage = image;
		return this;
	}

	/** 输入文件 */
	public TuEditComponent setTempFilePath(File tempFilePath)
	{
		mTempFilePath = tempFilePath;
		return this;
	}

	/** 输入相册照片 */
	public TuEditComponent setImageSqlInfo(ImageSqlInfo imageSqlInfo)
	{
		// Overwrites whatever setTempFilePath set, and a null record or one without a path clears
		// the file input.
		mTempFilePath = imageSqlInfo == null || imageSqlInfo.path == null ? null : new File(imageSqlInfo.path);
		return this;
	}

	@Override
	public TuEditComponent showComponent()
	{
		TuEditFragment fragment = mEditOption.fragment();
		fragment.setImage(mImage);
		fragment.setTempFilePath(mTempFilePath);
		fragment.setDelegate(this);
		presentModalNavigationActivity(fragment, true);
		return this;
	}

	@Override
	public void onTuEditFragmentEdited(TuEditFragment editFragment, TuSdkResult result)
	{
		notifyResult(result, null, editFragment);
	}

	@Override
	public boolean onTuEditFragmentEditedAsync(TuEditFragment editFragment, TuSdkResult result)
	{
		// Returning false leaves the result unclaimed on the worker thread.
		return false;
	}
}
