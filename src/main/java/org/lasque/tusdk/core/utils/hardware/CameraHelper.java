/*
 * Wraps the legacy android.hardware.Camera API for the still camera. It finds and opens cameras by
 * facing, works out preview and capture rotations, and fills Camera.Parameters with flash, focus,
 * size and picture settings. None of these helpers calls setParameters, so changes take effect
 * only when the caller applies the parameters. Optional settings are written only when the camera
 * lists them as supported; otherwise the field is left alone. Sizes are chosen by bestSize, and
 * focus points are mapped into the camera's -1000..1000 space by focusAreas.
 */
package org.lasque.tusdk.core.utils.hardware;

// Helpers over android.hardware.Camera: camera lookup, orientations, sizes, focus and flash settings.

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 相机帮助类
 */
public class CameraHelper
{
	/** 拍照对焦模式, 按优先顺序 */
	public static final String[] focusModes = {
			Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
			Camera.Parameters.FOCUS_MODE_AUTO,
			Camera.Parameters.FOCUS_MODE_MACRO,
			Camera.Parameters.FOCUS_MODE_FIXED
	};

	/** 对焦区域半边长 (相机坐标 -1000 ~ 1000) */
	private static final int FOCUS_AREA_HALF = 100;

	/** 相机数量 */
	public static int cameraCounts()
	{
		// Camera ids run from 0 to this count minus 1; firstCameraId walks them in that order.
		return Camera.getNumberOfCameras();
	}

	/**
	 * 设备没有相机时提示
	 *
	 * @return true: 不支持相机 (已提示)
	 */
	public static boolean showAlertIfNotSupportCamera(Activity activity)
	{
		// When at least one camera exists, it returns false and shows nothing.
		if (cameraCounts() > 0) return false;

		// The texts are looked up by resource key; the OK button has no listener, so it only
		// dismisses the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(TuSdkContext.getString("lsq_carema_alert_title"))
				.setMessage(TuSdkContext.getString("lsq_carema_not_support"))
				.setPositiveButton(TuSdkContext.getString("lsq_carema_alert_ok"), null)
				.show();
		return true;
	}

	/**
	 * 获取第一个指定朝向的相机信息
	 *
	 * @param facing Camera.CameraInfo.CAMERA_FACING_BACK / CAMERA_FACING_FRONT
	 * @return 相机信息, 没有该朝向的相机时为 null
	 */
	public static Camera.CameraInfo firstCameraInfo(int facing)
	{
		// A fresh CameraInfo is filled for the found id, so the caller gets an object that no
		// other call reuses.
		int id = firstCameraId(facing);
		if (id < 0) return null;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		return info;
	}

	private static int firstCameraId(int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0, count = cameraCounts(); i < count; i++)
		{
			Camera.getCameraInfo(i, info);
			// The first match wins, so with two back cameras the lowest id is used.
			if (info.facing == facing) return i;
		}
		return -1;
	}

	/**
	 * 打开与相机信息同朝向的第一个相机
	 *
	 * @return 相机, 无法打开时为 null
	 */
	public static Camera getCamera(Camera.CameraInfo info)
	{
		if (info == null) return null;
		// The camera is opened by facing, not by id: info for a second back camera still opens the
		// first back camera.
		int id = firstCameraId(info.facing);
		if (id < 0) return null;
		try
		{
			return Camera.open(id);
		}
		catch (RuntimeException e)
		{
			// Camera.open throws a RuntimeException when the camera is busy or cannot be reached;
			// that becomes null here.
			TLog.e(e, "getCamera: %s", id);
			return null;
		}
	}

	/** 屏幕旋转角度 */
	private static int displayRotation(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Without a window service the display is treated as unrotated.
		if (wm == null) return 0;
		switch (wm.getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * 相机预览显示角度 (顺时针)
	 */
	public static int cameraDisplayOrientation(Context context, Camera.CameraInfo info)
	{
		int degrees = displayRotation(context);
		// info must not be null here, unlike in captureOrientation.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// 前置相机预览为镜像
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Back camera with sensor orientation 90 on a display rotated 90: (90 - 90 + 360) % 360 =
		// 0. For the front branch, sensor 270 with display 0 gives (360 - 270) % 360 = 90.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * 拍摄图片需要旋转的角度 (顺时针)
	 *
	 * @param deviceOrientation 设备方向角度 (0, 90, 180, 270)
	 */
	public static int captureOrientation(Context context, Camera.CameraInfo info, int deviceOrientation)
	{
		// With no camera info the picture is not rotated.
		if (info == null) return 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (info.orientation - deviceOrientation + 360) % 360;
		// Back sensor 90 with the device at 90 gives 180. The front camera subtracts instead
		// because its image is mirrored: sensor 270 with device 90 also gives 180.
		return (info.orientation + deviceOrientation) % 360;
	}

	/** 设备是否有闪光灯 */
	public static boolean canSupportFlash(Context context)
	{
		// This checks the device as a whole; supportFlash checks what one opened camera reports.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/** 相机参数是否支持闪光灯 */
	public static boolean supportFlash(Camera.Parameters params)
	{
		if (params == null) return false;
		List<String> modes = params.getSupportedFlashModes();
		// Only on or auto counts; a camera that lists only off or torch is treated as having no
		// flash.
		return modes != null && (modes.contains(Camera.Parameters.FLASH_MODE_ON)
				|| modes.contains(Camera.Parameters.FLASH_MODE_AUTO));
	}

	/** 设置闪光灯模式 (不支持的模式不设置) */
	public static void setFlashMode(Camera.Parameters params, String flashMode)
	{
		if (params == null || flashMode == null) return;
		List<String> modes = params.getSupportedFlashModes();
		// A mode that is missing or not listed leaves the parameters unchanged.
		if (modes == null || !modes.contains(flashMode)) return;
		params.setFlashMode(flashMode);
	}

	/** 设备是否支持自动对焦 */
	public static boolean canSupportAutofocus(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	/** 设备及相机参数是否支持自动对焦 */
	public static boolean canSupportAutofocus(Context context, Camera.Parameters params)
	{
		// The device feature and this camera's FOCUS_MODE_AUTO must both be present; continuous
		// modes alone do not count.
		if (params == null || !canSupportAutofocus(context)) return false;
		List<String> modes = params.getSupportedFocusModes();
		return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
	}

	/** 统一相机参数: JPEG 输出, 最高质量, 自动白平衡与场景 */
	public static void unifiedParameters(Camera.Parameters params)
	{
		if (params == null) return;
		// Format and quality are set unconditionally; white balance and scene are written only
		// when they are listed.
		params.setPictureFormat(android.graphics.ImageFormat.JPEG);
		params.setJpegQuality(100);
		if (contains(params.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO))
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		if (contains(params.getSupportedSceneModes(), Camera.Parameters.SCENE_MODE_AUTO))
			params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
	}

	private static boolean contains(List<String> list, String value)
	{
		return list != null && list.contains(value);
	}

	/**
	 * 设置预览尺寸: 比例最接近屏幕, 长边不超过 min(maxSize, 屏幕长边 * scale) 的最大尺寸
	 */
	public static void setPreviewSize(Context context, Camera.Parameters params, int maxSize, float scale)
	{
		if (params == null) return;
		TuSdkSize screen = ContextUtils.getScreenSize(context);
		int limit = maxSize;
		// Screen 1920x1080, scale 0.75 and maxSize 1280 give min(1280, 1440) = 1280; an unknown
		// screen leaves maxSize as the limit.
		if (screen != null && screen.isSize()) limit = Math.min(maxSize, (int) (screen.maxSide() * scale));

		// An unknown screen makes ratio fall back to 4:3; true makes the limit a cap on the long
		// side.
		Camera.Size size = bestSize(params.getSupportedPreviewSizes(), ratio(screen), limit, true);
		if (size != null) params.setPreviewSize(size.width, size.height);
	}

	/**
	 * 设置拍照尺寸: 比例最接近输出尺寸, 短边不小于输出短边的最小尺寸 (都不够时取最大)
	 */
	public static void setPictureSize(Context context, Camera.Parameters params, TuSdkSize outputSize)
	{
		if (params == null) return;
		// A missing or empty output size falls back to the screen size.
		if (outputSize == null || !outputSize.isSize()) outputSize = ContextUtils.getScreenSize(context);

		// false makes the output's short side a floor: for a 1920x1080 output, sizes whose short
		// side is at least 1080 are preferred.
		Camera.Size size = bestSize(params.getSupportedPictureSizes(), ratio(outputSize), outputSize.minSide(), false);
		if (size != null) params.setPictureSize(size.width, size.height);
	}

	/** 长边 / 短边 */
	private static float ratio(TuSdkSize size)
	{
		// The ratio is always at least 1 because the sides are sorted, so portrait and landscape
		// sizes compare alike.
		if (size == null || !size.isSize()) return 4f / 3f;
		return size.maxSide() / (float) size.minSide();
	}

	/**
	 * 选择尺寸
	 *
	 * @param limit     预览: 长边上限; 拍照: 短边下限
	 * @param upperLimit true: limit 为上限 (取其中最大), false: limit 为下限 (取其中最小)
	 */
	private static Camera.Size bestSize(List<Camera.Size> sizes, float ratio, int limit, boolean upperLimit)
	{
		// null leaves the callers' current size in place.
		if (sizes == null || sizes.isEmpty()) return null;
		// Sizes whose ratio is within 0.05 of the nearest one count as that ratio.
		float nearest = Float.MAX_VALUE;
		for (Camera.Size s : sizes)
			nearest = Math.min(nearest, Math.abs(sizeRatio(s) - ratio));

		List<Camera.Size> candidates = new ArrayList<Camera.Size>();
		for (Camera.Size s : sizes)
			if (Math.abs(sizeRatio(s) - ratio) - nearest <= 0.05f) candidates.add(s);

		Camera.Size best = null;
		for (Camera.Size s : candidates)
		{
			// The first candidate seeds the search; every later one is compared with it.
			if (best == null)
			{
				best = s;
				continue;
			}
			boolean fits = upperLimit ? Math.max(s.width, s.height) <= limit : Math.min(s.width, s.height) >= limit;
			boolean bestFits = upperLimit ? Math.max(best.width, best.height) <= limit
					: Math.min(best.width, best.height) >= limit;
			// A size that meets the limit always beats one that does not.
			if (fits != bestFits)
			{
				if (fits) best = s;
				continue;
			}
			// The areas are computed in long so the product cannot overflow.
			long area = (long) s.width * s.height, bestArea = (long) best.width * best.height;
			// Among fitting sizes: the largest under an upper limit, the smallest over a lower one.
			// Among sizes that do not fit: the nearest to the limit.
			boolean larger = area > bestArea;
			// Preview with limit 1280: 1920x1080 exceeds the cap and 1280x720 fits, so 1280x720
			// wins. With equal areas, a later size replaces best only in the branches that take
			// !larger.
			if (fits == upperLimit ? larger : !larger) best = s;
		}
		return best;
	}

	private static float sizeRatio(Camera.Size s)
	{
		// Long side over short side, matching ratio, so the orientation of the listed size does
		// not matter.
		return Math.max(s.width, s.height) / (float) Math.min(s.width, s.height);
	}

	/**
	 * 设置对焦模式列表中第一个支持的模式
	 */
	public static void setFocusMode(Camera.Parameters params, String[] modes)
	{
		if (params == null || modes == null) return;
		List<String> supported = params.getSupportedFocusModes();
		if (supported == null) return;
		// The first mode in the caller's order wins, so pass focusModes for its default priority;
		// if none is supported, the mode stays unchanged.
		for (String mode : modes)
		{
			if (supported.contains(mode))
			{
				params.setFocusMode(mode);
				return;
			}
		}
	}

	/**
	 * 设置对焦模式及对焦点
	 *
	 * @param point  对焦点 (预览视图中的比例坐标 0 ~ 1)
	 * @param orient 预览显示角度
	 */
	public static void setFocusMode(Camera.Parameters params, String focusMode, PointF point, int orient)
	{
		if (params == null) return;
		// The area is set even when focusMode is not supported and the mode is left unchanged.
		if (contains(params.getSupportedFocusModes(), focusMode)) params.setFocusMode(focusMode);
		setFocusArea(params, point, orient);
	}

	/**
	 * 设置对焦点 (对焦及测光区域)
	 */
	public static void setFocusPoint(Camera.Parameters params, PointF point, int orient)
	{
		if (params == null || point == null) return;
		setFocusArea(params, point, orient);
		// Metering uses the same square, and only on cameras that accept metering areas.
		if (params.getMaxNumMeteringAreas() > 0) params.setMeteringAreas(focusAreas(point, orient));
	}

	/**
	 * 设置对焦区域
	 */
	public static void setFocusArea(Camera.Parameters params, PointF point, int orient)
	{
		// Cameras that report no focus areas are left untouched.
		if (params == null || point == null || params.getMaxNumFocusAreas() < 1) return;
		params.setFocusAreas(focusAreas(point, orient));
	}

	/**
	 * 预览视图中的比例坐标转为相机坐标 (-1000 ~ 1000) 的区域
	 */
	private static List<Camera.Area> focusAreas(PointF point, int orient)
	{
		// The view shows the sensor image turned clockwise by orient; turn the point back.
		float x, y;
		// With orient 90, the view point (0.25, 0.5) becomes sensor (0.5, 0.75).
		switch ((orient % 360 + 360) % 360)
		{
			case 90:
				x = point.y;
				y = 1 - point.x;
				break;
			case 180:
				x = 1 - point.x;
				y = 1 - point.y;
				break;
			case 270:
				x = 1 - point.y;
				y = point.x;
				break;
			default:
				x = point.x;
				y = point.y;
				break;
		}
		// Continuing that example, cx = 0 and cy = 500, giving Rect(-100, 400, 100, 600). The
		// clamp keeps the 200-unit square inside -1000..1000: x = 0 gives -1000, which is clamped
		// to -900.
		int cx = clamp((int) (x * 2000 - 1000), -1000 + FOCUS_AREA_HALF, 1000 - FOCUS_AREA_HALF);
		int cy = clamp((int) (y * 2000 - 1000), -1000 + FOCUS_AREA_HALF, 1000 - FOCUS_AREA_HALF);
		Rect rect = new Rect(cx - FOCUS_AREA_HALF, cy - FOCUS_AREA_HALF, cx + FOCUS_AREA_HALF, cy + FOCUS_AREA_HALF);

		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		// 1000 is the highest weight Camera.Area accepts.
		areas.add(new Camera.Area(rect, 1000));
		return areas;
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}
}
