package org.lasque.tusdk.modules.components.camera;
// Base of the screen that previews a captured photo before it is kept.

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.lasque.tusdk.impl.activity.TuImageResultFragment;

/**
 * 拍摄预览控制器基类
 */
public abstract class TuCameraPreviewFragmentBase extends TuImageResultFragment
{
	/** 预览视图 */
	public abstract ImageView getImageView();

	/** 图片已读取: 显示 */
	@Override
	protected void asyncLoadImageCompleted(Bitmap image)
	{
		super.asyncLoadImageCompleted(image);
		if (image != null && getImageView() != null) getImageView().setImageBitmap(image);
	}
}
