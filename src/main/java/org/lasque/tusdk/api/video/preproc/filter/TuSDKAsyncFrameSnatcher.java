package org.lasque.tusdk.api.video.preproc.filter;

// Keeps a copy of the latest frame of a filter chain, turned to an output orientation and
// converted to a pixel format, for callers that take frames as bytes.

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLContext;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.core.video.TuSDKVideoCaptureSetting;

/**
 * 异步帧捕获: 每帧在 GL 线程读出并转换, snatchFrame 取最近一帧
 */
public class TuSDKAsyncFrameSnatcher implements SelesContext.SelesInput
{
	/** 输入尺寸 */
	private TuSdkSize mInputSize;
	/** 输入帧缓存 */
	private SelesFramebuffer mInputFramebuffer;
	/** 输出方向 */
	private ImageOrientation mOutputOrientation = ImageOrientation.Up;
	/** 输出色彩格式 */
	private TuSDKVideoCaptureSetting.ImageFormatType mImageFormatType = TuSDKVideoCaptureSetting.ImageFormatType.RGBA;
	/** 最近一帧 (已转换) */
	private byte[] mLatestFrame;

	/**
	 * @param inputSize 输入尺寸
	 * @param eglContext 帧所在的 EGL 上下文 (the frames are read on its GL thread)
	 */
	public TuSDKAsyncFrameSnatcher(TuSdkSize inputSize, EGLContext eglContext)
	{
		mInputSize = TuSdkSize.create(inputSize);
	}

	/**
	 * 输出方向 (帧顺时针转动的方向, Mirrored 再水平翻转)
	 *
	 * @param orientation 方向
	 */
	public void setOutputOrientation(ImageOrientation orientation)
	{
		mOutputOrientation = orientation == null ? ImageOrientation.Up : orientation;
	}

	/**
	 * 输出色彩格式
	 *
	 * @param type 格式
	 */
	public void setOutputImageFormatType(TuSDKVideoCaptureSetting.ImageFormatType type)
	{
		if (type != null) mImageFormatType = type;
	}

	/**
	 * 输出尺寸 (输入尺寸按输出方向)
	 */
	public TuSdkSize outputSize()
	{
		return mInputSize.transforOrientation(mOutputOrientation);
	}

	/**
	 * 复制最近一帧到 outputBytes (没有帧时不变)
	 *
	 * @param outputBytes 输出数据, 长度为输出格式一帧的字节数
	 * @return 是否复制了一帧
	 */
	public synchronized boolean snatchFrame(byte[] outputBytes)
	{
		if (outputBytes == null || mLatestFrame == null) return false;
		System.arraycopy(mLatestFrame, 0, outputBytes, 0, Math.min(outputBytes.length, mLatestFrame.length));
		return true;
	}

	@Override
	public void newFrameReady(long frameTime, int textureIndex)
	{
		if (mInputFramebuffer == null || mInputSize == null || !mInputSize.isSize()) return;

		int width = mInputSize.width, height = mInputSize.height;
		ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
		mInputFramebuffer.activateFramebuffer();
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		mInputFramebuffer.unlock();
		mInputFramebuffer = null;

		byte[] rgba = rotate(pixels.array(), width, height, mOutputOrientation);
		TuSdkSize size = outputSize();
		byte[] frame = convert(rgba, size.width, size.height, mImageFormatType);
		synchronized (this)
		{
			mLatestFrame = frame;
		}
	}

	/**
	 * RGBA 像素按方向转动 (顺时针), Mirrored 再水平翻转
	 */
	static byte[] rotate(byte[] rgba, int width, int height, ImageOrientation orientation)
	{
		boolean transposed = orientation.isTransposed();
		int outWidth = transposed ? height : width;
		int outHeight = transposed ? width : height;
		byte[] out = new byte[rgba.length];
		for (int y = 0; y < outHeight; y++)
		{
			for (int x = 0; x < outWidth; x++)
			{
				int ox = orientation.isMirrored() ? outWidth - 1 - x : x;
				int sx, sy;
				switch (orientation.getDegree())
				{
					case 90:
						sx = y;
						sy = height - 1 - ox;
						break;
					case 180:
						sx = width - 1 - ox;
						sy = height - 1 - y;
						break;
					case 270:
						sx = width - 1 - y;
						sy = ox;
						break;
					default:
						sx = ox;
						sy = y;
						break;
				}
				System.arraycopy(rgba, (sy * width + sx) * 4, out, (y * outWidth + x) * 4, 4);
			}
		}
		return out;
	}

	/**
	 * RGBA 转为输出格式 (YUV 为 BT.601 有限范围)
	 */
	static byte[] convert(byte[] rgba, int width, int height, TuSDKVideoCaptureSetting.ImageFormatType type)
	{
		if (type == TuSDKVideoCaptureSetting.ImageFormatType.RGBA) return rgba;

		int frameSize = width * height;
		int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
		int chromaSize = chromaWidth * chromaHeight;
		byte[] out = new byte[frameSize + chromaSize * 2];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int i = (y * width + x) * 4;
				int r = rgba[i] & 0xff, g = rgba[i + 1] & 0xff, b = rgba[i + 2] & 0xff;
				out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((x & 1) != 0 || (y & 1) != 0) continue;

				int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
				int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
				int c = (y / 2) * chromaWidth + x / 2;
				if (type == TuSDKVideoCaptureSetting.ImageFormatType.NV21)
				{
					out[frameSize + c * 2] = (byte) v;
					out[frameSize + c * 2 + 1] = (byte) u;
				}
				else
				{
					out[frameSize + c] = (byte) v;
					out[frameSize + chromaSize + c] = (byte) u;
				}
			}
		}
		return out;
	}

	@Override
	public void setInputFramebuffer(SelesFramebuffer newInputFramebuffer, int textureIndex)
	{
		mInputFramebuffer = newInputFramebuffer;
		if (newInputFramebuffer != null) newInputFramebuffer.lock();
	}

	@Override
	public int nextAvailableTextureIndex()
	{
		return 0;
	}

	@Override
	public void setInputSize(TuSdkSize newSize, int textureIndex)
	{
		if (newSize != null) mInputSize = TuSdkSize.create(newSize);
	}

	@Override
	public void setInputRotation(ImageOrientation newInputRotation, int textureIndex)
	{
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}
}
