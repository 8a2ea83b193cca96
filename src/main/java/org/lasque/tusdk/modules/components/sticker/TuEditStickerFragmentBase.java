/*
 * Lets stickers be placed over the image, and on completion records where each one sits relative
 * to the shown image area. It then draws them onto a copy of the image at the same fractions of
 * its size. The subclass supplies the sticker view and the region view.
 */
package org.lasque.tusdk.modules.components.sticker;
// Base of the sticker editor: stickers placed over the image are merged into it when the edit completes.

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import org.lasque.tusdk.core.view.widget.TuMaskRegionView;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.impl.components.widget.sticker.StickerView;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;

/**
 * 贴纸编辑控制器基类
 */
public abstract class TuEditStickerFragmentBase extends TuImageResultFragment
{
	/** 完成时贴纸的位置 */
	private List<StickerView.StickerResult> stickerResults;

	/** 贴纸视图 */
	public abstract StickerView getStickerView();

	/** 图片区域视图 (其区域即图片显示的区域) */
	public abstract TuMaskRegionView getCutRegionView();

	/** 添加贴纸 */
	public void appendStickerItem(StickerData data)
	{
		if (getStickerView() == null) return;
		getStickerView().appendSticker(data);
	}

	/** 返回 (放弃编辑) */
	protected void handleBackButton()
	{
		dismissActivityWithAnim();
	}

	/** 完成: 记录贴纸位置, 然后合成图片 */
	protected void handleCompleteButton()
	{
		if (getStickerView() == null || getCutRegionView() == null) return;
		Rect region = getCutRegionView().getRegionRect();
		// The region is shifted by the difference between the two views' left and top, so it is
		// measured in the sticker view's frame. For example, a region view at left 0 and a sticker
		// view at left 20 moves it 20 px left.
		region.offset(getCutRegionView().getLeft() - getStickerView().getLeft(), getCutRegionView().getTop() - getStickerView().getTop());
		stickerResults = getStickerView().getResults(region);
		// stickerResults must be set before this call, because asyncProcessingImage reads them.
		processingImage();
	}

	/** 把贴纸画到图片上 */
	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		if (stickerResults == null || stickerResults.isEmpty()) return image;
		// A Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on and the input
		// is left untouched.
		Bitmap output = image.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(output);
		for (StickerView.StickerResult result : stickerResults)
		{
			// rectPercent holds fractions, so a left of 0.25 on an 800 px wide image lands at 200
			// px.
			RectF rect = new RectF(result.rectPercent.left * output.getWidth(), result.rectPercent.top * output.getHeight(),
					result.rectPercent.right * output.getWidth(), result.rectPercent.bottom * output.getHeight());
			canvas.drawBitmap(result.image, null, rect, null);
		}
		return output;
	}
}
