/*
 * Shows the camera preview in a SelesView. The camera renders into a SurfaceTexture owned by a
 * SelesSurfaceReceiver, and each GL frame pulls the latest image through the linked targets to the
 * view. setUpCamera starts the preview on the caller's thread and hands the camera to the GL
 * thread through the volatile mPendingCamera; onDrawFrame attaches it before updating the texture.
 * Nothing is attached or drawn until setGLSurfaceView installs the renderer.
 */
package org.lasque.tusdk.core.gpuimage;

// The camera preview renderer: camera frames through the Seles pipeline into a Seles view.

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.core.seles.output.SelesView;
import org.lasque.tusdk.core.seles.sources.SelesSurfaceReceiver;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * 相机预览渲染: 相机画面 → 滤镜链 → 视图
 */
public class GPUImage
{
	/** 相机启动监听 */
	public interface OnGPUImageStartListener
	{
		/** 相机预览已启动 (主线程) */
		void onCameraInitEnded();
	}

	protected final Context mContext;
	/** 相机画面来源 (GL 线程) */
	protected final SelesSurfaceReceiver mSource = new SelesSurfaceReceiver();
	/** 显示视图 */
	protected SelesView mView;
	private OnGPUImageStartListener mStartListener;
	/** 等待接入预览纹理的相机 */
	private volatile Camera mPendingCamera;
	/** 相机画面方向 */
	private volatile ImageOrientation mCameraRotation = ImageOrientation.Up;

	public GPUImage(Context context)
	{
		mContext = context;
	}

	/**
	 * 显示视图: 由本对象渲染, 持续刷新
	 */
	public void setGLSurfaceView(SelesView view)
	{
		mView = view;
		linkTargets();
		// Continuous rendering makes onDrawFrame run every frame, which is what pulls new camera
		// images and attaches a pending camera.
		view.setRenderer(mRenderer);
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	/** 相机启动监听 */
	public void setStartListener(OnGPUImageStartListener listener)
	{
		mStartListener = listener;
	}

	/** 在 GL 线程下次绘制前执行 */
	protected void runOnDraw(Runnable runnable)
	{
		// Queued on the source, so the runnable runs on the GL thread at the next draw.
		mSource.runOnDraw(runnable);
	}

	/** 连接来源与视图 (GL 线程) */
	protected void linkTargets()
	{
		mSource.removeAllTargets();
		if (mView != null) mSource.addTarget(mView, 0);
	}

	/**
	 * 放下当前相机 (已由其所有者释放); 视图保留最后的画面直到新相机的画面到来
	 */
	public void deleteImage()
	{
		// Only clears the hand-off; a camera that is already attached is not detached here.
		mPendingCamera = null;
	}

	/**
	 * 显示相机预览
	 *
	 * @param camera         已设置参数的相机
	 * @param degrees        画面显示角度 (顺时针)
	 * @param flipHorizontal 水平镜像
	 * @param flipVertical   垂直翻转
	 */
	public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical)
	{
		// A vertical flip is a half turn with a horizontal mirror.
		mCameraRotation = ImageOrientation.getValue(degrees + (flipVertical ? 180 : 0), flipHorizontal ^ flipVertical);
		// For example, 90 degrees with flipVertical and no horizontal flip passes 270 and a mirror
		// flag of true to ImageOrientation.getValue.
		try
		{
			// The preview starts without a texture; the GL thread sets it once its surface is
			// ready, which Camera allows once after such a start.
			camera.startPreview();
		}
		catch (RuntimeException e)
		{
			TLog.e(e, "GPUImage setUpCamera");
			// On failure the camera is not handed over and the start listener is not called.
			return;
		}
		// Set only after startPreview succeeds; the GL thread reads and clears it in
		// attachPendingCamera.
		mPendingCamera = camera;
		// Asks for a draw so the camera is attached soon.
		if (mView != null) mView.requestRender();

		ThreadHelper.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mStartListener != null) mStartListener.onCameraInitEnded();
			}
		});
	}

	/** 相机接入预览纹理 (GL 线程) */
	private void attachPendingCamera()
	{
		// The field is read into a local once, because setUpCamera or deleteImage may change it
		// from another thread. Clearing it before the attempt means a failed attach is not
		// retried.
		Camera camera = mPendingCamera;
		if (camera == null) return;
		mPendingCamera = null;
		try
		{
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The output framebuffer is sized from the preview size in the camera's parameters,
			// and the rotation is set before the texture starts receiving frames.
			mSource.genOutputFrameBuffer(TuSdkSize.create(size.width, size.height));
			mSource.setInputRotation(mCameraRotation);
			camera.setPreviewTexture(mSource.requestSurfaceTexture());
		}
		catch (Exception e)
		{
			// The camera may have been released before its texture was set.
			TLog.e(e, "GPUImage attach camera");
		}
	}

	private final GLSurfaceView.Renderer mRenderer = new GLSurfaceView.Renderer()
	{
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			mSource.initInGLThread();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// Attaching first puts a new camera's texture in place before updateSurfaceTexImage
			// pulls a frame.
			attachPendingCamera();
			mSource.updateSurfaceTexImage(System.nanoTime());
		}
	};
}
