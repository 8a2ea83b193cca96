/*
 * Draws an incoming camera texture, either an external OES texture or a regular 2D texture, into
 * the processor's framebuffer with a small pass-through shader, then lets the inherited filter
 * chain run and returns the texture of the output filter. Shader creation is queued with runOnDraw
 * and only runs inside processFrame, through runPendingOnDrawTasks, so the first frame also builds
 * the program. Surface callbacks call reset and init; onSurfaceCreated also restores the sticker
 * group that was showing before. Still photos go through asyncProcessPictureData, which copies
 * face marks, sets a busy flag and pauses stickers, then runs a cloned filter chain on worker
 * threads; notifyPictureDataCompleted clears the flag, resumes stickers and posts the result to
 * the delegate. Screenshots and frame snatching attach to the same filter chain.
 */
package org.lasque.tusdk.api.video.preproc.filter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.lasque.tusdk.core.face.FaceAligment;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.SelesParameters;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.seles.filters.SelesFilterGroup;
import org.lasque.tusdk.core.seles.sources.VideoFilterDelegate;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.RectHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.core.video.TuSDKVideoCaptureSetting;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * TuSDKFilterEngine 滤镜渲染引擎
 */
public final class TuSDKFilterEngine extends TuSDKVideoProcesser
{
	/** 当前上下文 */
	private Context context;

	/** 纹理是否是OES类型 */
	private boolean isOesSource;
	/** 用于渲染的外部上下文是否存在 */
	private boolean useExternalEglContext;

	/** 用于渲染的 GLProgram */
	private SelesGLProgram program;
	/** Surface 宽度 */
	private int surfaceWidth;
	/** Surface 高度 */
	private int surfaceHeight;
	/** 输入纹理id */
	private int inputTextureId;
	/** 渲染顶点buffer */
	private FloatBuffer vertexBuffer;
	/** 纹理坐标buffer */
	private FloatBuffer textureCoordinateBuffer;

	/** 位置参数引索 */
	private int positionAttributeIndex;
	/** 纹理坐标参数引索 */
	private int textureCoordinateAttributeIndex;
	/** 纹理 uniform 引索 */
	private int textureUniformIndex;

	/** vertex坐标值 */
	private final static float vertexCoordinates[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	/** 纹理坐标值 */
	private final static float textureCoordinates[] = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };

	/** 滤镜引擎事件发送接口引用 */
	private TuSDKFilterEngineDelegate delegate;

	/** 摄像头输出转向关系 */
	private static final int[][] frontRotationTable = { { 270, 180, 90, 0 }, { 180, 90, 0, 270 }, { 90, 0, 270, 180 }, { 0, 270, 180, 90 } };
	/**
	 * Both tables are indexed as [device degree / 90][photo rotation / 90] in getImageOrientation,
	 * so each must stay 4 by 4 and both degrees must be 0, 90, 180 or 270. Each entry is the
	 * degree handed to ImageOrientation.getValue. For example, the back camera at device degree 90
	 * with rotation 180 reads row 1, column 2 and gets 0.
	 */
	private static final int[][] backRotationTable = { { 90, 0, 270, 180 }, { 180, 90, 0, 270 }, { 270, 180, 90, 0 }, { 0, 270, 180, 90 } };

	/** 异步帧捕获器 */
	private TuSDKAsyncFrameSnatcher frameSnatcher;

	/**
	 * TuSDKFilterEngine 构造函数
	 * 
	 * @param context 当前上下文
	 * @param isOesSource 视频纹理是否是OES类型
	 */
	public TuSDKFilterEngine(Context context, boolean isOesSource)
	{
		// Passes false for useExternalEglContext, so init builds a SelesContext from whatever EGL
		// context is current on the calling thread.
		this(context, isOesSource, false);
	}

	/**
	 * TuSDKFilterEngine 构造函数
	 * 
	 * @param context 当前上下文
	 * @param isOesSource 视频纹理是否是OES类型
	 * @param useExternalEglContext 外部的 eglContext 是否存在
	 */
	public TuSDKFilterEngine(Context context, boolean isOesSource, boolean useExternalEglContext)
	{
		this.context = context;
		this.isOesSource = isOesSource;
		// When true, init and reset skip SelesContext creation and destruction, and the caller
		// must manage it.
		this.useExternalEglContext = useExternalEglContext;
	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void init()
	{
		// Without an external context, the EGL context is read as the current one, so init must
		// run on a thread that has a current GL context.
		if (!this.useExternalEglContext)
		{
			// 基于当前 EGLContext 创建 SelesContext
			SelesContext.createEGLContext(((EGL10) EGLContext.getEGL()).eglGetCurrentContext());
		}
		// prepareProgram only builds buffers and queues shader creation, so the program exists
		// only after the next processFrame has run its pending tasks.
		prepareProgram();
		super.init();
	}

	/**
	 * 重置
	 */
	@Override
	protected void reset()
	{
		// Destroys the SelesContext for the context that is current now, so reset should run on
		// the same thread and context that init used.
		if (!this.useExternalEglContext)
		{
			// 释放当前 EGLContext 对应的 SelesContext
			SelesContext.destroyContext(((EGL10) EGLContext.getEGL()).eglGetCurrentContext());
		}

		// Nulling the program lets the next prepareProgram rebuild it instead of returning early.
		if (program != null)
		{
			program.destory();
			program = null;
		}
		super.reset();
	}

	/**
	 * 准备 GLProgram 数据
	 */
	private void prepareProgram()
	{
		// 如果程序初始化已经完成，不在执行初始化代码
		if (program != null)
		{
			// An existing program is kept together with its attribute indexes, and the buffers are
			// not rebuilt.
			return;
		}

		// The vertices form a full-screen quad in triangle-strip order: (-1,-1), (1,-1), (-1,1),
		// (1,1). The texture coordinates map the same corners to 0..1, so the input fills the
		// framebuffer without flipping.
		vertexBuffer = SelesFilter.buildBuffer(vertexCoordinates);
		textureCoordinateBuffer = SelesFilter.buildBuffer(textureCoordinates);

		// Shader compile and link need the GL context, so this work is deferred until
		// runPendingOnDrawTasks runs it inside processFrame.
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				// The vertex shaders are the same; an OES source needs the external-image
				// extension directive and samplerExternalOES, while a 2D source uses sampler2D.
				if (isOesSource)
				{
					program = SelesContext.program("attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}",
							"#extension GL_OES_EGL_image_external : require\nvarying highp vec2 textureCoordinate;uniform samplerExternalOES inputImageTexture;void main(){     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}");
				}
				else
				{
					program = SelesContext.program("attribute vec4 position;attribute vec4 inputTextureCoordinate;varying vec2 textureCoordinate;void main(){    gl_Position = position;    textureCoordinate = inputTextureCoordinate.xy;}",
							"varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;void main(){     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);}");
				}

				// Attributes are added before linking so their locations are bound; a program that
				// already reports itself initialized skips both steps.
				if (!program.isInitialized())
				{
					program.addAttribute("position");
					program.addAttribute("inputTextureCoordinate");

					// Link the program
					if (!program.link())
					{
						TLog.i("Program link log: %s", program.getProgramLog());
						TLog.i("Fragment shader compile log: %s", program.getFragmentShaderLog());
						TLog.i("Vertex link log: %s", program.getVertexShaderLog());
						// On link failure the logs are written and program stays null, so a later
						// prepareProgram call will try again.
						program = null;
						TLog.e("Filter shader link failed: %s", getClass());
						return;
					}
				}

				// The indexes are looked up after linking and used by both draw methods on every
				// frame.
				positionAttributeIndex = program.attributeIndex("position");
				textureCoordinateAttributeIndex = program.attributeIndex("inputTextureCoordinate");

				textureUniformIndex = program.uniformIndex("inputImageTexture");

				// The program is made active before its attribute arrays are enabled.
				SelesContext.setActiveShaderProgram(program);

				GLES20.glEnableVertexAttribArray(positionAttributeIndex);
				GLES20.glEnableVertexAttribArray(textureCoordinateAttributeIndex);
			}
		});
	}

	/**
	 * 处理OES纹理帧数据
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	protected void processVideoSampleBufferOES()
	{
		// Activating the processor framebuffer makes the draw land in the texture the filter chain
		// reads, not on the screen.
		SelesContext.setActiveShaderProgram(program);
		activateFramebuffer();

		// Clears to opaque black first, so any area the quad does not cover is black.
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// Texture unit 2 and the uniform value 2 must match; change both together.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId);
		GLES20.glUniform1i(textureUniformIndex, 2);

		// Arrays and pointers are set again on every frame rather than relying on the state left
		// by prepareProgram.
		GLES20.glEnableVertexAttribArray(positionAttributeIndex);
		GLES20.glEnableVertexAttribArray(textureCoordinateAttributeIndex);
		GLES20.glVertexAttribPointer(positionAttributeIndex, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glVertexAttribPointer(textureCoordinateAttributeIndex, 2, GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
		// Four vertices drawn as a triangle strip make two triangles that cover the whole quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Unbinding leaves unit 2 with no external texture after the draw.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
	}

	/**
	 * 处理2D纹理帧数据
	 */
	protected void process2DTexture()
	{
		// Same steps as the OES path, except that the input is bound to GL_TEXTURE_2D.
		SelesContext.setActiveShaderProgram(program);
		activateFramebuffer();

		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);
		GLES20.glUniform1i(textureUniformIndex, 2);

		GLES20.glEnableVertexAttribArray(positionAttributeIndex);
		GLES20.glEnableVertexAttribArray(textureCoordinateAttributeIndex);
		GLES20.glVertexAttribPointer(positionAttributeIndex, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glVertexAttribPointer(textureCoordinateAttributeIndex, 2, GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	/**
	 * 获取用当前滤镜引擎的上下文
	 * 
	 * @return 上下文
	 */
	public Context getContext()
	{
		return context;
	}

	/**
	 * 设置滤镜引擎事件发送接口
	 * 
	 * @param delegate 滤镜引擎事件接口引用
	 */
	public void setDelegate(TuSDKFilterEngineDelegate delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * 获取滤镜引擎事件接口
	 * 
	 * @return 滤镜引擎事件接口引用
	 */
	public TuSDKFilterEngineDelegate getDelegate()
	{
		return delegate;
	}

	/**
	 * 更新FilterWrap输出画面的图片方向
	 */
	@Override
	protected void updateOutputFilterOutputOrientation()
	{
		// Before an output filter exists there is nothing to orient.
		if (mOutputFilter == null) return;

		if (mIsOutputOriginalImageOrientation)
		{
			// When original orientation is requested, a fixed DownMirrored is used; otherwise the
			// configured output orientation is applied.
			mOutputFilter.setOutputOrientation(ImageOrientation.DownMirrored);
		}
		else
		{
			mOutputFilter.setOutputOrientation(mOutputImageOrientation);
		}
	}

	/**
	 * OpenGL 环境创建完成处理事件.
	 */
	public final void onSurfaceCreated()
	{
		// -1 means no sticker. The group id is read before reset and init so the group shown
		// before the surface was recreated can be looked up again.
		long lastGroupId = -1;
		if (mLiveStickerPlayController != null) lastGroupId = mLiveStickerPlayController.getCurrentGroupId();

		// 释放原有环境并重新创建
		reset();
		init();

		// 恢复原有贴纸
		if (lastGroupId > -1)
		{
			// A group missing from the local package is not restored.
			StickerGroup group = StickerLocalPackage.shared().getStickerGroup(lastGroupId);
			if (group != null) showGroupSticker(group);
		}
	}

	/**
	 * OpenGL 环境发生变化处理事件.
	 * 
	 * @param width 宽度
	 * @param height 高度
	 */
	public final void onSurfaceChanged(int width, int height)
	{
		// The surface size is used only to restore the viewport at the end of processFrame; it
		// stays 0 until this is called.
		this.surfaceWidth = width;
		this.surfaceHeight = height;
	}

	/**
	 * OpenGL 环境销毁处理事件.
	 */
	public final void onSurfaceDestroy()
	{
		// Same teardown as onDestroy; init runs again in onSurfaceCreated.
		reset();
	}

	/**
	 * 滤镜修改完成后调用
	 */
	@Override
	protected void onFilterChanged()
	{
		// The superclass handles the change first; the delegate is told only when both it and
		// mFilterWrap are set.
		super.onFilterChanged();
		if (this.getDelegate() != null && mFilterWrap != null)
		{
			this.getDelegate().onFilterChanged(mFilterWrap);
		}
	}

	/**
	 * 处理帧数据
	 * 
	 * @param textureId 输入纹理id
	 * @param width 输入纹理尺寸的宽度
	 * @param height 输入纹理尺寸的高度
	 * @param timeStamp 当前数据的时间戳(单位: ns)
	 * @return int 返回滤镜处理完成的纹理
	 */
	public int processFrame(int textureId, int width, int height, long timeStamp)
	{
		// A non-positive size skips all drawing and hands back the input texture unchanged.
		if (width <= 0 || height <= 0) return textureId;

		// 更新输入纹理尺寸
		if (!mInputTextureSize.isSize() || mInputTextureSize.width != width || mInputTextureSize.height != height)
		{
			// Runs only on the first frame and on size changes, for example 1280x720 followed by
			// 720x1280, not on every frame.
			setInputImageSize(new TuSdkSize(width, height));
		}

		// Must be set before the draw methods run, because they bind this id.
		this.inputTextureId = textureId;
		// 处理之前的渲染工作
		runPendingOnDrawTasks();

		// 渲染处理
		if (isOesSource)
		{
			// The path follows the constructor flag, so an OES engine must receive an external
			// texture id and a 2D engine a GL_TEXTURE_2D id.
			this.processVideoSampleBufferOES();
		}
		else
		{
			this.process2DTexture();
		}

		// 处理结果纹理回调至各个 target
		updateTargetsForVideoCameraUsingCacheTexture(timeStamp);

		// Read after the targets are updated, so it is the filtered result; mOutputFilter must be
		// set by this point.
		int result = mOutputFilter.framebufferForOutput().getTexture();

		// Rebinding the default framebuffer and restoring the surface viewport lets the caller
		// draw the returned texture to the screen right away.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

		return result;
	}

	/**
	 * 处理帧数据
	 * 
	 * @param textureId 输入纹理id
	 * @param width 输入纹理尺寸的宽度
	 * @param height 输入纹理尺寸的高度
	 * @return int 返回滤镜处理完成的纹理
	 */
	public int processFrame(int textureId, int width, int height)
	{
		// Uses System.nanoTime, matching the nanosecond unit of the timestamped overload.
		return processFrame(textureId, width, height, System.nanoTime());
	}

	/**
	 * 根据图像方向获得图像尺寸
	 * 
	 * @param outputImageOrientation 图像方向
	 * @param size 图像尺寸
	 * @return 尺寸
	 */
	private TuSdkSize sizeForOrientation(ImageOrientation outputImageOrientation, TuSdkSize size)
	{
		// Works on a copy, so the size passed in is left untouched. A transposed orientation swaps
		// the sides, for example 1920x1080 becomes 1080x1920; null keeps them.
		TuSdkSize orientationSize = TuSdkSize.create(size);
		if (outputImageOrientation != null && outputImageOrientation.isTransposed())
		{
			orientationSize.width = size.height;
			orientationSize.height = size.width;
		}
		return orientationSize;
	}

	/**
	 * 图像方向镜像
	 * 
	 * @param orientation 当前图片方向
	 * @return 镜像后的图片方向
	 */
	private ImageOrientation mirrorOrientation(ImageOrientation orientation)
	{
		// Each listed orientation maps to its mirrored partner, so applying this twice restores
		// the input; null and any other value give Up.
		if (orientation == null) return ImageOrientation.Up;

		switch (orientation)
		{
			case Up:
				return ImageOrientation.UpMirrored;
			case UpMirrored:
				return ImageOrientation.Up;
			case Down:
				return ImageOrientation.DownMirrored;
			case DownMirrored:
				return ImageOrientation.Down;
			case Right:
				return ImageOrientation.RightMirrored;
			case RightMirrored:
				return ImageOrientation.Right;
			case Left:
				return ImageOrientation.LeftMirrored;
			case LeftMirrored:
				return ImageOrientation.Left;
			default:
				return ImageOrientation.Up;
		}
	}

	/**
	 * 根据屏幕方向&图片朝向获取图片输出方向
	 * 
	 * @param deviceOrientation 屏幕输出方向
	 * @param rotation 图片朝向
	 * @return 图片输出方向
	 */
	private ImageOrientation getImageOrientation(InterfaceOrientation deviceOrientation, int rotation)
	{
		// A null device orientation counts as Portrait; a camera facing that is neither front nor
		// back gives Up.
		if (deviceOrientation == null) deviceOrientation = InterfaceOrientation.Portrait;

		// 前置摄像头
		if (mCameraFacing == CameraConfigs.CameraFacing.Front)
		{
			// Only the front camera passes true to getValue; the rotation was already limited to
			// multiples of 90 by the caller.
			return ImageOrientation.getValue(frontRotationTable[deviceOrientation.getDegree() / 90][rotation / 90], true);
		}
		// 后置摄像头
		else if (mCameraFacing == CameraConfigs.CameraFacing.Back)
		{
			return ImageOrientation.getValue(backRotationTable[deviceOrientation.getDegree() / 90][rotation / 90], false);
		}

		return ImageOrientation.Up;
	}

	/**
	 * 处理照片 byte 数据
	 * 
	 * @note 异步处理,每次只允许一个并发
	 * @param data 照片 byte 数据
	 */
	public final void asyncProcessPictureData(byte[] data)
	{
		asyncProcessPictureData(data, InterfaceOrientation.Portrait, 0);
	}

	/**
	 * 处理照片 byte 数据
	 * 
	 * @note 异步处理,每次只允许一个并发
	 * @param data 照片 byte 数据
	 * @param deviceOrientation 屏幕方向
	 */
	public final void asyncProcessPictureData(byte[] data, InterfaceOrientation deviceOrientation)
	{
		asyncProcessPictureData(data, deviceOrientation, 0);
	}

	/**
	 * 处理照片 byte 数据
	 * 
	 * @note 异步处理,每次只允许一个并发
	 * @param data 照片 byte 数据
	 * @param deviceOrientation 屏幕方向
	 * @param rotation 照片方向,只允许：0 , 90 , 180 , 270
	 */
	public final void asyncProcessPictureData(byte[] data, InterfaceOrientation deviceOrientation, int rotation)
	{
		// Any other rotation would index past the 4-column tables, so it is rejected with
		// IllegalStateException.
		if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)
		{
			throw new IllegalStateException("Invalid rotation=" + rotation);
		}

		asyncProcessPictureData(data, deviceOrientation, getImageOrientation(deviceOrientation, rotation));
	}

	/**
	 * 处理照片 byte 数据
	 * 
	 * @note 异步处理,每次只允许一个并发
	 * @param data 照片 byte 数据
	 * @param interfaceOrientation 界面方向
	 * @param imageOrientation 照片方向
	 */
	@SuppressWarnings("deprecation")
	public final void asyncProcessPictureData(final byte[] data, final InterfaceOrientation interfaceOrientation, final ImageOrientation imageOrientation)
	{
		// A request made while a photo is still processing, or with null data, is dropped without
		// any delegate callback.
		if (mIsProcessingPictureData || data == null)
		{
			return;
		}

		final InterfaceOrientation deviceOrientation = interfaceOrientation == null ? InterfaceOrientation.Portrait : interfaceOrientation;

		// The face features are snapshotted on the calling thread before any worker thread starts.
		final FaceAligment[] faceFeatures = new FaceAligment[(getFaceFeatures() != null) ? getFaceFeatures().length : 0];
		// Each face is copied with marks of its own, because transformFaceMarksToSize and
		// rotateFaceMarks change the marks in place while the live filter still holds the
		// detected ones.
		for (int i = 0; i < faceFeatures.length; i++)
		{
			PointF[] detected = getFaceFeatures()[i].getMarks();
			PointF[] marks = new PointF[detected.length];
			for (int j = 0; j < marks.length; j++) marks[j] = new PointF(detected[j].x, detected[j].y);
			faceFeatures[i] = new FaceAligment(marks);
		}
		// The flag is set before the threads start and is cleared only in
		// notifyPictureDataCompleted.
		mIsProcessingPictureData = true;
		// Stickers stay paused until notifyPictureDataCompleted resumes them.
		if (mLiveStickerPlayController != null) mLiveStickerPlayController.pauseAllStickers();

		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A clone is processed so the live mFilterWrap keeps serving preview frames.
				final FilterWrap filterWrap = mFilterWrap.clone();
				filterWrap.processImage();
				// If decoding yields null, processPictureBitmap still reports completion with null
				// values.
				final Bitmap bitmap = BitmapHelper.imageDecode(data, true);

				// The clone is destroyed only after processPictureBitmap has returned on this
				// second thread.
				ThreadHelper.runThread(new Runnable()
				{
					@Override
					public void run()
					{
						processPictureBitmap(bitmap, faceFeatures, filterWrap, deviceOrientation, imageOrientation);
						filterWrap.destroy();
					}
				});
			}
		});
	}

	/**
	 * 处理Bitmap格式照片数据
	 * 
	 * @param bitmap 照片
	 * @param faceFeatures 人脸特征
	 * @param filterWrap 滤镜
	 * @param deviceOrientation 屏幕方向
	 * @param outputImageOrientation 输出图片方向
	 */
	private void processPictureBitmap(Bitmap bitmap, final FaceAligment[] faceFeatures, final FilterWrap filterWrap, InterfaceOrientation deviceOrientation,
			ImageOrientation outputImageOrientation)
	{
		// Completion is reported even on failure, so the busy flag is cleared and stickers resume;
		// the delegate gets nulls.
		if (filterWrap == null || bitmap == null)
		{
			notifyPictureDataCompleted(null, null);
			return;
		}

		// In original capture orientation, the face marks are remapped from the output image size
		// to the bitmap size after mOutputRotation.
		if (isIsOriginalCaptureOrientation())
		{
			TuSdkSize originalSize = TuSdkSize.create(bitmap.getWidth(), bitmap.getHeight());
			// calc output rotation size
			TuSdkSize outputSize = sizeForOrientation(mOutputRotation, originalSize);
			// calc face features image size
			TuSdkSize faceSize = getOutputImageSize();
			// adjust image size
			transformFaceMarksToSize(faceFeatures, faceSize, outputSize);
		}

		TuSDKFilterPicture sdPic = new TuSDKFilterPicture(bitmap, false, true);
		// important mirror output orientation
		boolean mirror = false;
		// Mirroring happens only for the front camera with capture mirroring on; it flips the
		// output orientation here and the face marks below.
		if (outputImageOrientation == null) outputImageOrientation = ImageOrientation.Up;
		if (mIsOutputCaptureMirrorEnabled && mCameraFacing == CameraConfigs.CameraFacing.Front)
		{
			mirror = true;
			outputImageOrientation = mirrorOrientation(outputImageOrientation);
		}
		sdPic.setOutputRotation(outputImageOrientation);
		// rotateFaceMarks acts only on 90, 180 and 270; any other degree leaves the marks
		// unrotated.
		int degree = deviceOrientation.getDegree();
		rotateFaceMarks(faceFeatures, degree, mirror);
		// Face features are pushed on the picture's GL thread before processing, and only to
		// filter wraps that implement FilterFacePositionInterface.
		sdPic.mountAtGLThread(new Runnable()
		{

			@Override
			public void run()
			{
				if (filterWrap instanceof SelesParameters.FilterFacePositionInterface)
				{
					((SelesParameters.FilterFacePositionInterface) filterWrap).updateFaceFeatures(faceFeatures, mDeviceAngle);
				}
			}

		});

		// The picture becomes the source of the cloned chain and is processed here; its pixel
		// buffer and size are what the delegate receives.
		filterWrap.addOrgin(sdPic);
		sdPic.processImage();

		notifyPictureDataCompleted(sdPic.bufferFromCurrentlyProcessedOutput(), sdPic.outputImageSize());
	}

	/**
	 * 通知拍摄结束
	 * 
	 * @param buffer 图片数据
	 * @param imageSize 图片尺寸
	 */
	private void notifyPictureDataCompleted(final IntBuffer buffer, final TuSdkSize imageSize)
	{
		// 标记处理完成
		mIsProcessingPictureData = false;
		// The delegate is read when the posted runnable runs, so a delegate cleared in the
		// meantime gets no call.
		if (mLiveStickerPlayController != null) mLiveStickerPlayController.resumeAllStickers();
		ThreadHelper.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getDelegate() != null)
				{
					getDelegate().onPictureDataCompleted(buffer, imageSize);
				}
			}
		});
	}

	/**
	 * 检查exif方向信息
	 * 
	 * @param deviceOrientation 屏幕方向
	 * @return exif方向
	 */
	public int getExifOrientation(InterfaceOrientation deviceOrientation)
	{
		// A mirrored capture (front camera with capture mirroring, as processPictureBitmap
		// mirrors) returns the mirrored EXIF variant, 2, 4, 5 or 7, of each base value. Any other
		// orientation falls through to 3 or 4.
		boolean mirror = mIsOutputCaptureMirrorEnabled && mCameraFacing == CameraConfigs.CameraFacing.Front;
		// Orientations are compared by identity, so null and any value not listed here reach the
		// final return.
		if (deviceOrientation == InterfaceOrientation.Portrait)
		{
			return mirror ? ExifInterface.ORIENTATION_FLIP_HORIZONTAL : ExifInterface.ORIENTATION_NORMAL;
		}
		else if (deviceOrientation == InterfaceOrientation.LandscapeLeft)
		{
			return mirror ? ExifInterface.ORIENTATION_TRANSVERSE : ExifInterface.ORIENTATION_ROTATE_270;
		}
		else if (deviceOrientation == InterfaceOrientation.LandscapeRight)
		{
			return mirror ? ExifInterface.ORIENTATION_TRANSPOSE : ExifInterface.ORIENTATION_ROTATE_90;
		}
		return mirror ? ExifInterface.ORIENTATION_FLIP_VERTICAL : ExifInterface.ORIENTATION_ROTATE_180;
	}

	/**
	 * transform face marks to new image size
	 * 
	 * @param aligments face features
	 * @param originalSize original image size
	 * @param adjustSize new image size
	 */
	private void transformFaceMarksToSize(FaceAligment[] aligments, TuSdkSize originalSize, TuSdkSize adjustSize)
	{
		// Null or empty input is a no-op. The marks are edited in place, which is why the caller
		// works on copies.
		if (aligments == null || aligments.length == 0) return;

		// adjust image size
		Rect insideRect = new Rect(0, 0, adjustSize.width, adjustSize.height);
		// clipRect holds the original image's aspect ratio inside the new size. Marks normalised
		// to the original are placed in it and normalised again, for example x 0.5 with clip left
		// 500 and width 1000 in a 2000-wide image gives (500 + 500) / 2000 = 0.5.
		Rect clipRect = RectHelper.makeRectWithAspectRatioInsideRect(originalSize, insideRect);

		for (FaceAligment aligment : aligments)
		{
			int pointCount = aligment.getMarks().length;
			PointF[] points = aligment.getMarks();
			for (int i = 0; i < pointCount; i++)
			{
				PointF point = points[i];
				point.x = (point.x * clipRect.width() + clipRect.left) / adjustSize.width;
				point.y = (point.y * clipRect.height() + clipRect.top) / adjustSize.height;
			}
		}
	}

	/**
	 * rotate face marks by degree
	 * 
	 * @param aligments face features
	 * @param degree rotation degree
	 * @param mirror whether to mirror horizontally
	 */
	private void rotateFaceMarks(FaceAligment[] aligments, int degree, boolean mirror)
	{
		if (aligments == null || aligments.length == 0) return;
		// Nothing changes when there is no rotation of 90, 180 or 270 and no mirror; a degree of 0
		// or less with no mirror returns early.
		if (degree <= 0 && !mirror) return;

		// One scratch point holds the old values, because point.x is overwritten before point.y is
		// computed from them.
		PointF originalPoint = new PointF(0F, 0F);

		for (FaceAligment aligment : aligments)
		{
			int pointCount = aligment.getMarks().length;
			PointF[] points = aligment.getMarks();
			for (int i = 0; i < pointCount; i++)
			{
				PointF point = points[i];
				originalPoint.x = point.x;
				originalPoint.y = point.y;

				// In normalised coordinates, (0.2, 0.7) becomes (0.8, 0.3) at 180, (0.3, 0.2) at
				// 90 and (0.7, 0.8) at 270.
				if (degree == 180)
				{
					point.x = 1 - originalPoint.x;
					point.y = 1 - originalPoint.y;
				}
				else if (degree == 90)
				{
					point.x = 1 - originalPoint.y;
					point.y = originalPoint.x;
				}
				else if (degree == 270)
				{
					point.x = originalPoint.y;
					point.y = 1 - originalPoint.x;
				}

				// The mirror is applied after the rotation, so at 90 with mirror (0.2, 0.7) ends
				// at (0.7, 0.2).
				if (mirror)
				{
					point.x = 1 - point.x;
				}
			}
		}
	}

	/**
	 * 捕获的当前帧数据
	 * 
	 * @param outputBytes 输出帧数据
	 * @param imageFormatType 帧数据颜色类型
	 * @param orientation 输出图片的方向
	 */
	public void snatchFrame(byte[] outputBytes, TuSDKVideoCaptureSetting.ImageFormatType imageFormatType, ImageOrientation orientation)
	{
		// The snatcher is built once, from the input size and EGL context of the first call, and
		// attached as target 0 of mFilterWrap; orientation and format from later calls are not
		// applied.
		if (frameSnatcher == null)
		{
			frameSnatcher = new TuSDKAsyncFrameSnatcher(getInputImageSize(), mCurrentEGLContext);
			frameSnatcher.setOutputOrientation(orientation);
			// 设置图片输出色彩类型
			frameSnatcher.setOutputImageFormatType(imageFormatType);
			mFilterWrap.addTarget(frameSnatcher, 0);
		}

		// Each call hands a new buffer to the already attached snatcher.
		frameSnatcher.snatchFrame(outputBytes);
	}

	/**
	 * 获取在上下文中执行的屏幕截图交换器
	 */
	private SelesFilter.FrameProcessingDelegate screenShotProcessingDelegate = new SelesFilter.FrameProcessingDelegate()
	{
		@Override
		public void onFrameCompletion(SelesFilter imageReader, long frameTime)
		{
			// The bitmap is read inside the frame-completion callback, where the captured frame is
			// available.
			final Bitmap bitmap = imageReader.imageFromCurrentlyProcessedOutput();
			// Removing the delegate limits the screenshot to this one frame.
			imageReader.setFrameProcessingDelegate(null);
			ThreadHelper.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (getDelegate() != null)
					{
						getDelegate().onPreviewScreenShot(bitmap);
					}
				}
			});
		}
	};

	/**
	 * 屏幕截图
	 * 
	 * @note 调用后自动结束
	 */
	public final void takeShot()
	{
		// With no filter chain there is nothing to capture, and no callback follows.
		if (mFilterWrap == null) return;

		// For a group, its terminal filter is used so the shot shows the final output of the
		// chain.
		final SelesFilter filter = mFilterWrap.getLastFilter() instanceof SelesFilterGroup ? (SelesFilter) ((SelesFilterGroup) mFilterWrap.getLastFilter()).getTerminalFilter()
				: (SelesFilter) mFilterWrap.getLastFilter();

		if (filter == null)
		{
			return;
		}

		// The capture request runs on the next processFrame; useNextFrameForImageCapture is set
		// before the delegate is attached.
		runOnDraw(new Runnable()
		{
			@Override
			public void run()
			{
				filter.useNextFrameForImageCapture();
				filter.setFrameProcessingDelegate(screenShotProcessingDelegate);
			}
		});
	}

	/**
	 * 销毁组件
	 */
	protected void onDestroy()
	{
		// 释放资源
		reset();
	}

	/**
	 * TuSDKFilterEngine事件发送接口
	 */
	public interface TuSDKFilterEngineDelegate extends VideoFilterDelegate
	{
		/**
		 * 图片拍摄完成
		 * 
		 * @param buffer 图片数据
		 * @param imageSize 图片尺寸
		 */
		public void onPictureDataCompleted(IntBuffer buffer, TuSdkSize imageSize);

		/**
		 * 预览屏幕截图完成
		 * 
		 * @param bitmap 截图
		 */
		public void onPreviewScreenShot(Bitmap bitmap);
	}
}
