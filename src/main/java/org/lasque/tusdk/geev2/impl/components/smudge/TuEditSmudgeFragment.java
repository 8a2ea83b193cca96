/*
 * The touch listener collects points in image pixels by mapping them through the inverted image
 * matrix. They are applied only when the base class runs asyncProcessingImage on the loaded
 * bitmap. The result then reaches the delegate through notifyProcessing and asyncNotifyProcessing.
 * The points list is the state shared between touch handling and processing, and nothing here ever
 * clears it.
 */
package org.lasque.tusdk.geev2.impl.components.smudge;
// Smudge editor: finger strokes over the image mark where it is smudged (a mosaic brush) on completion.

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * 涂抹编辑控制器
 * Each touched point (in image pixels) smudges the square of blocks around it (brush radius 24 px): every
 * 12 px block takes the colour of its top-left pixel.
 */
public class TuEditSmudgeFragment extends TuImageResultFragment
{
	/** 笔刷半径 (图片像素) */
	private static final int BRUSH_RADIUS = 24;
	/** 马赛克块尺寸 (图片像素) */
	private static final int BLOCK = 12;

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_edit_smudge_fragment";
	}

	/** 委托 */
	private TuEditSmudgeFragmentDelegate delegate;
	/** 涂抹点 (图片像素) */
	private final List<float[]> points = new ArrayList<float[]>();

	/** 委托 */
	public void setDelegate(TuEditSmudgeFragmentDelegate delegate)
	{
		this.delegate = delegate;
		// The delegate doubles as the error listener, so replacing it also replaces where errors
		// are reported.
		setErrorListener(delegate);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void loadView(ViewGroup view)
	{
		super.loadView(view);
		bindCancelAndComplete();
		getViewById("lsq_imageView").setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// 视图坐标换算为图片像素
				Matrix inverse = new Matrix();
				((ImageView) v).getImageMatrix().invert(inverse);
				// Every touch event adds a point, whether it is down, move or up. Returning true
				// consumes the down event, so the rest of the gesture keeps coming to this
				// listener.
				float[] point = { event.getX(), event.getY() };
				inverse.mapPoints(point);
				points.add(point);
				return true;
			}
		});
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		super.viewDidLoad(view);
		loadImageWithThread();
	}

	@Override
	protected Bitmap asyncProcessingImage(Bitmap image)
	{
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		// Iterates over a copy of the points taken when processing starts.
		for (float[] point : new ArrayList<float[]>(points))
		{
			// Start corners are floored to the 12 px block grid and clamped to 0. Example: a point
			// at (30, 50) gives left = 6/12*12 = 0 and top = 26/12*12 = 24. Blocks then start at x
			// 0, 12, 24, 36, 48 (all below 54) and y 24, 36, 48, 60, 72 (all below 74).
			int left = Math.max(0, (int) (point[0] - BRUSH_RADIUS) / BLOCK * BLOCK);
			int top = Math.max(0, (int) (point[1] - BRUSH_RADIUS) / BLOCK * BLOCK);
			for (int by = top; by < Math.min(height, point[1] + BRUSH_RADIUS); by += BLOCK)
			{
				for (int bx = left; bx < Math.min(width, point[0] + BRUSH_RADIUS); bx += BLOCK)
				{
					// Each block is filled with the colour of its top-left pixel. The inner bounds
					// clip partial blocks at the right and bottom edges of the image.
					int color = pixels[by * width + bx];
					for (int y = by; y < Math.min(height, by + BLOCK); y++)
						for (int x = bx; x < Math.min(width, bx + BLOCK); x++)
							pixels[y * width + x] = color;
				}
			}
		}
		// The result is always a new ARGB_8888 bitmap built from the edited pixel copy. The input
		// bitmap is only read.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		if (delegate != null) delegate.onTuEditSmudgeFragmentEdited(this, result);
	}

	@Override
	protected boolean asyncNotifyProcessing(TuSdkResult result)
	{
		// With no delegate the result is not claimed, so false is returned.
		if (delegate == null) return false;
		return delegate.onTuEditSmudgeFragmentEditedAsync(this, result);
	}

	/** 涂抹编辑委托 */
	public interface TuEditSmudgeFragmentDelegate extends TuSdkComponentErrorListener
	{
		/** 编辑完成 */
		void onTuEditSmudgeFragmentEdited(TuEditSmudgeFragment fragment, TuSdkResult result);

		/**
		 * 编辑完成 (后台线程)
		 *
		 * @return 是否已处理 (不再保存)
		 */
		boolean onTuEditSmudgeFragmentEditedAsync(TuEditSmudgeFragment fragment, TuSdkResult result);
	}
}
