/*
 * Holds the image to edit, as a bitmap or an album record, set through chainable setters, and lets
 * subclasses check storage before the editor opens. showAlertIfCannotSaveFile shows an alert on
 * the component's activity and returns true when saving cannot go ahead, and returns false
 * otherwise.
 */
package org.lasque.tusdk.modules.components;
// Base of the multi-image editor component: its input, and the storage check before the editor opens.

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.core.view.TuSdkViewHelper;

/**
 * 多图编辑组件基类
 */
public abstract class TuEditMultipleComponentBase extends TuSdkComponent
{
	/** 最少剩余空间 (bytes) */
	private static final long MIN_FREE_SPACE = 5L * 1024 * 1024;

	/** 待编辑图片数据库信息 */
	private ImageSqlInfo imageSqlInfo;
	/** 待编辑图片 */
	private Bitmap image;

	public TuEditMultipleComponentBase(Activity activity)
	{
		super(activity);
	}

	/** 待编辑图片数据库信息 */
	public TuEditMultipleComponentBase setImageSqlInfo(ImageSqlInfo imageSqlInfo)
	{
		this.imageSqlInfo = imageSqlInfo;
		return this;
	}

	/** 待编辑图片 */
	public TuEditMultipleComponentBase setImage(Bitmap image)
	{
		this.image = image;
		return this;
	}

	/**
	 * 无法保存文件时提示
	 *
	 * @return 是否已提示 (不能保存)
	 */
	protected boolean showAlertIfCannotSaveFile()
	{
		ComponentErrorType error = null;
		File dir = TuSdk.getAppTempPath();
		// A null temp directory counts as no SD card. An existing directory with less than 5 MiB
		// usable space gives the space error. A directory that does not exist yet passes the
		// check.
		if (dir == null) error = ComponentErrorType.TypeNotFoundSDCard;
		else if (dir.exists() && dir.getUsableSpace() < MIN_FREE_SPACE) error = ComponentErrorType.TypeStorageSpaceNotEnough;
		if (error == null) return false;

		TuSdkViewHelper.alert(null, activity(), TuSdkContext.getString("lsq_edit_alert_title"),
				error.getError().getMessage(), TuSdkContext.getString("lsq_button_close"), null);
		return true;
	}
}
