/*
 * Extends a video touch-focus view so that face detection results from the camera feed face
 * landmark points back to the camera. When a camera is set, a downscaled offscreen render target
 * is attached to it. Each frame it renders is passed to the face detector together with the latest
 * face rectangles, and the landmark results are stored. The next face detection callback pairs
 * those results with the current faces by index, sends the first complete set of marks to the
 * camera, and restarts the offscreen if it had stopped. Starting the camera clears faces and
 * landmarks and stops the offscreen.
 */
package org.lasque.tusdk.impl.components.camera;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.components.camera.TuVideoFocusTouchViewBase;
import org.lasque.tusdk.core.face.TuSdkFaceDetector;
import org.lasque.tusdk.core.seles.output.SelesOffscreen;
import org.lasque.tusdk.core.seles.sources.SelesOutInput;
import org.lasque.tusdk.core.seles.sources.SelesVideoCameraInterface;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.hardware.TuSdkFace;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraInterface;

/**
 * 视频镜头触摸对焦
 */
public class TuVideoFocusTouchView extends TuVideoFocusTouchViewBase
{
    public TuVideoFocusTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TuVideoFocusTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TuVideoFocusTouchView(Context context) {
        super(context);
    }

    @Override
    public View buildFaceDetectionView()
    {
        // Returns no view, so no face detection overlay is built by this class.
        return null;
    }

    /**
     * 隐藏人脸识别时显示的元素
     */
    @Override
    protected void hiddenFaceViews()
    {
    }

    @Override
    public void setCameraFaceDetection(List<TuSdkFace> faces, TuSdkSize imageSize)
    {
        // The base class handles the call first; the early return then skips feature work when
        // detection is disabled, the input is null or empty, or no camera is attached.
        super.setCameraFaceDetection(faces, imageSize);
        if (!isEnableFaceFeatureDetection() || faces == null || imageSize == null || faces.isEmpty()
                || getCamera() == null) return;

        // Stored so the offscreen delegate can read these face rectangles when it renders its next
        // frame.
        this.faces = faces;

        // 将第一个有效的人脸特征点传给相机
        TuSdkFaceDetector.FaceAligment[] aligments = faceAligments;
        List<TuSdkFace> currentFaces = this.faces;
        // Landmarks come from an earlier frame, so they are used only when their count equals the
        // current face count, pairing entries by index; e.g. 2 faces with 2 alignments pair up,
        // while 3 faces with 2 alignments skip the update.
        if (aligments != null && aligments.length != 0 && currentFaces != null
                && currentFaces.size() == aligments.length && getCamera() != null)
        {
            int length = aligments.length;
            for (int i = 0; i < length; i++)
            {
                TuSdkFaceDetector.FaceAligment aligment = aligments[i];
                TuSdkFace face = currentFaces.get(i);
                if (aligment.marks != null && aligment.rect != null && face.rect != null)
                {
                    getCamera().updateFaceFeatures(aligment.marks);
                    // Only the first pair where the alignment has marks and a rect, and the face
                    // has a rect, reaches the camera.
                    break;
                }
            }
        }

        // 刷新后继续等待渲染
        if (faceOffscreen != null && !faceOffscreen.isWorking())
        {
            // Restarts frame capture after a camera start has stopped it.
            faceOffscreen.startWork();
        }
    }

    /** 人脸离屏渲染元素 */
    private SelesOffscreen faceOffscreen;
    /** 人脸 */
    private List<TuSdkFace> faces;
    /** 人脸矫正方式 */
    private TuSdkFaceDetector.FaceAligment[] faceAligments;

    /**
     * 设置相机操作类
     */
    @Override
    public void setCamera(SelesVideoCameraInterface camera)
    {
        // Captured before the base class replaces it, so the offscreen can still be detached from
        // the previous camera.
        SelesVideoCameraInterface oldCamera = getCamera();
        super.setCamera(camera);
        // Clearing the camera leaves the existing offscreen untouched.
        if (camera == null) return;

        // 移除目标
        camera.removeTarget(faceOffscreen);
        if (oldCamera != null) oldCamera.removeTarget(faceOffscreen);
        if (faceOffscreen != null) faceOffscreen.destroy();

        // The previous offscreen is detached from both cameras and destroyed above, so only one
        // offscreen target remains.
        faceOffscreen = new SelesOffscreen();
        int orginSize = TuSdkContext.getScreenSize().maxSide();
        // 人脸识别本身不需要高分辨率的图像源, 此处把图像缩小, 可以显著的提高帧数
        int loadSize = orginSize / 4;
        faceOffscreen.forceProcessingAtSizeRespectingAspectRatio(TuSdkSize.create(loadSize));
        faceOffscreen.setDelegate(offscreenDelegate);

        camera.addTarget(faceOffscreen);
    }

    /**
     * 离屏渲染图像委托
     */
    private SelesOffscreen.SelesOffscreenDelegate offscreenDelegate = new SelesOffscreen.SelesOffscreenDelegate()
    {
        @Override
        public boolean onFrameRendered(SelesOffscreen offscreen)
        {
            List<TuSdkFace> faces = TuVideoFocusTouchView.this.faces;
            // No detection runs until setCameraFaceDetection has stored a non-empty face list.
            if (!isEnableFaceFeatureDetection() || faces == null || faces.isEmpty()) return false;

            List<RectF> rectsF = new ArrayList<>(faces.size());
            for (TuSdkFace face : faces)
            {
                // Faces without a rectangle are dropped, so rects may hold fewer entries than the
                // face list.
                if (face.rect == null) continue;
                rectsF.add(face.rect);
            }

            TuSdkSize size = offscreen.outputFrameSize();
            IntBuffer buffer = offscreen.renderedBuffer();
            // Skips frames whose output size is empty or whose pixel buffer is not available.
            if (!size.isSize() || buffer == null) return false;

            RectF[] rects = rectsF.toArray(new RectF[rectsF.size()]);
            SelesVideoCameraInterface camera = getCamera();
            double deviceAngle = -camera.getDeviceAngle();
            // 角度转换为弧度
            double angle = deviceAngle * (Math.PI / 180.0);
            // The result replaces the landmarks that the next setCameraFaceDetection call pairs
            // with faces.
            TuVideoFocusTouchView.this.faceAligments = TuSdkFaceDetector.markFaceVideo(rects, size.width, size.height, angle,
                    buffer.array());
            return false;
        }
    };

    /**
     * 摄像头状态改变
     */
    @Override
    public void cameraStateChanged(TuSdkStillCameraInterface camera, TuSdkStillCameraAdapter.CameraState state)
    {
        super.cameraStateChanged(camera, state);

        // On a start, results from the previous session are cleared and the offscreen stops until
        // the next face detection callback restarts it.
        if (state == TuSdkStillCameraAdapter.CameraState.StateStarted)
        {
            faces = null;
            faceAligments = null;

            if (faceOffscreen != null)
            {
                faceOffscreen.stopWork();
            }
        }
    }

	/**
	 * The range view, filter config and guide line hooks do nothing in this view.
	 */
	@Override
	public void setRangeViewFoucsState(boolean active)
	{
	}

	@Override
	public void showRangeView()
	{
	}

	@Override
	public void setEnableFilterConfig(boolean enableFilterConfig)
	{
	}

	@Override
	public void setGuideLineViewState(boolean active){

	}

	@Override
	public void notifyFilterConfigView(SelesOutInput selesOutInput)
	{
	}
}
