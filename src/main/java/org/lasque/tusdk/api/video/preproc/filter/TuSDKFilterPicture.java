package org.lasque.tusdk.api.video.preproc.filter;

// A still picture as the source of a filter chain: renders one bitmap through the chain in an
// offscreen GL context of its own and reads the filtered result back.

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.egl.SelesEGLCore;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * 滤镜图片处理
 */
public class TuSDKFilterPicture extends SelesOutput
{
	/** 图片 */
	private Bitmap mImage;
	/** 图片尺寸 */
	private final TuSdkSize mImageSize;
	/** 缩小输出时是否平滑 (线性采样) */
	private final boolean mSmoothlyScaleOutput;
	/** 上传后是否回收图片 */
	private final boolean mRecycleAfterUpload;
	/** 输出旋转 */
	private ImageOrientation mOutputRotation = ImageOrientation.Up;
	/** 处理结果 */
	private IntBuffer mOutputBuffer;
	/** 结果尺寸 */
	private TuSdkSize mOutputSize;

	/**
	 * @param image 图片
	 * @param smoothlyScaleOutput 是否平滑采样
	 * @param recycleAfterUpload 上传后是否回收图片
	 */
	public TuSDKFilterPicture(Bitmap image, boolean smoothlyScaleOutput, boolean recycleAfterUpload)
	{
		mImage = image;
		mImageSize = TuSdkSize.create(image);
		mSmoothlyScaleOutput = smoothlyScaleOutput;
		mRecycleAfterUpload = recycleAfterUpload;
	}

	/**
	 * 输出旋转 (图片转正的方向)
	 *
	 * @param rotation 方向
	 */
	public void setOutputRotation(ImageOrientation rotation)
	{
		mOutputRotation = rotation == null ? ImageOrientation.Up : rotation;
	}

	/**
	 * 在处理的 GL 上下文中, 处理前执行
	 *
	 * @param runnable 任务
	 */
	public void mountAtGLThread(Runnable runnable)
	{
		runOnDraw(runnable);
	}

	/**
	 * 处理图片: 在本线程建立 GL 上下文, 把图片交给滤镜链, 读出第一个目标的结果
	 */
	public void processImage()
	{
		if (mImage == null) return;

		SelesEGLCore eglCore = new SelesEGLCore(null);
		eglCore.makeCurrent(eglCore.createOffscreenSurface(1, 1));

		SelesFramebuffer.SelesTextureOptions options = new SelesFramebuffer.SelesTextureOptions();
		if (!mSmoothlyScaleOutput)
		{
			options.minFilter = GLES20.GL_NEAREST;
			options.magFilter = GLES20.GL_NEAREST;
		}
		SelesFramebuffer input = new SelesFramebuffer(SelesFramebuffer.SelesFramebufferMode.TEXTURE, mImageSize, 0, options);
		input.disableReferenceCounting();
		input.bindTexture(mImage, mRecycleAfterUpload);
		if (mRecycleAfterUpload) mImage = null;

		runPendingOnDrawTasks();

		SelesFilter capture = captureFilter();
		if (capture != null) capture.useNextFrameForImageCapture();

		mOutputFramebuffer = input;
		informTargets(mOutputRotation, mImageSize, 0);
		removeOutputFramebuffer();

		Bitmap result = capture == null ? null : capture.imageFromCurrentlyProcessedOutput();
		if (result != null)
		{
			mOutputSize = TuSdkSize.create(result);
			mOutputBuffer = IntBuffer.allocate(result.getWidth() * result.getHeight());
			result.copyPixelsToBuffer(mOutputBuffer);
			mOutputBuffer.position(0);
			result.recycle();
		}

		input.destroy();
		eglCore.destroy();
	}

	/**
	 * 读出结果的滤镜: 第一个目标
	 */
	private SelesFilter captureFilter()
	{
		return !mTargets.isEmpty() && mTargets.get(0) instanceof SelesFilter ? (SelesFilter) mTargets.get(0) : null;
	}

	/**
	 * 处理结果 (RGBA); 未处理时为 null
	 */
	public IntBuffer bufferFromCurrentlyProcessedOutput()
	{
		return mOutputBuffer;
	}

	/**
	 * 结果尺寸; 未处理时为 null
	 */
	public TuSdkSize outputImageSize()
	{
		return mOutputSize;
	}
}
