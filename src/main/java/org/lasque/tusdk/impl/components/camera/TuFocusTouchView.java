/*
 * Overlays the camera preview and turns touches into camera actions: a single tap focuses at that
 * point, and a long press captures when enabled. A white square marks the focus point, turns green
 * or red on the result, then hides after a delay; with continuous focus on, focus moves started by
 * the camera show it at the centre. dispatchDraw paints masks above and below the capture region,
 * taken from the ratio or a RegionHandler, plus optional thirds guide lines. The owner passes in
 * the camera and its state changes, and must call viewWillDestory to cancel pending hides and free
 * the focus sound.
 */
package org.lasque.tusdk.impl.components.camera;

// The view over the camera preview: tap to focus, long touch to capture, capture region masks and guide lines.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.impl.view.widget.RegionHandler;

/**
 * 相机聚焦触摸视图
 */
public class TuFocusTouchView extends RelativeLayout
{
	/** 布局ID (根视图为 TuFocusTouchView) */
	public static int getLayoutId()
	{
		return TuSdkContext.getLayoutResId("tusdk_impl_component_camera_focus_touch_view");
	}

	/** 聚焦框边长 (dp) */
	private static final int RANGE_SIZE = 70;
	/** 聚焦结果显示时长 (ms) */
	private static final long RANGE_HIDE_DELAY = 800;

	private TuSdkCamera mCamera;
	private boolean mEnableLongTouchCapture;
	/**
	 * Beep and continuous-focus display start on; long-touch capture and guide lines start off.
	 */
	private boolean mEnableFocusBeep = true;
	private boolean mEnableContinueFocus = true;
	private boolean mDisplayGuideLine;
	private int mRegionViewColor = Color.BLACK;
	/**
	 * 0 means no region, so the whole view is used and no mask is drawn.
	 */
	private float mRegionRatio;
	/** 选区处理器 (null: 居中) */
	private RegionHandler mRegionHandler;

	/** 最后聚焦点 (视图坐标, null: 中心) */
	private PointF mFocusPoint;
	/** 聚焦框 */
	private View mRangeView;
	private GradientDrawable mRangeDrawable;
	private GestureDetector mGestureDetector;
	private MediaActionSound mFocusSound;
	/**
	 * The paint and rect are reused across draws, and getRegionRect returns this same rect, so a
	 * caller keeping it must copy it.
	 */
	private final Paint mPaint = new Paint();
	private final RectF mRegionRect = new RectF();

	public TuFocusTouchView(Context context)
	{
		super(context);
		initView();
	}

	public TuFocusTouchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public TuFocusTouchView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	private void initView()
	{
		// The masks and guide lines are drawn over the children in dispatchDraw.
		setWillNotDraw(false);

		// The focus square is a transparent box with a 2dp white stroke, 70dp on a side, hidden
		// until a focus starts.
		mRangeDrawable = new GradientDrawable();
		mRangeDrawable.setStroke(TuSdkContext.dip2px(2), Color.WHITE);
		mRangeView = new View(getContext());
		mRangeView.setBackground(mRangeDrawable);
		mRangeView.setVisibility(View.INVISIBLE);
		int size = TuSdkContext.dip2px(RANGE_SIZE);
		// Added as a child so showRangeView can move it with margins.
		addView(mRangeView, new LayoutParams(size, size));

		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Taking the down event lets the detector see the rest of the gesture for taps and
				// long presses.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				focusAt(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				// Ignored unless enabled and a camera is set; the camera state is not checked
				// here.
				if (mEnableLongTouchCapture && mCamera != null) mCamera.captureImage();
			}
		});
	}

	/** 相机 */
	public void setCamera(TuSdkCamera camera)
	{
		mCamera = camera;
	}

	public void setEnableLongTouchCapture(boolean enableLongTouchCapture)
	{
		mEnableLongTouchCapture = enableLongTouchCapture;
	}

	public void setEnableFocusBeep(boolean enableFocusBeep)
	{
		mEnableFocusBeep = enableFocusBeep;
	}

	/** 显示持续自动对焦 (相机移动焦点时显示聚焦框) */
	public void setEnableContinueFoucs(boolean enableContinueFocus)
	{
		mEnableContinueFocus = enableContinueFocus;
	}

	public void setDisplayGuideLine(boolean displayGuideLine)
	{
		mDisplayGuideLine = displayGuideLine;
		// Each visual setter invalidates so dispatchDraw repaints with the new value.
		invalidate();
	}

	/** 选区外遮罩颜色 */
	public void setRegionViewColor(int regionViewColor)
	{
		mRegionViewColor = regionViewColor;
		invalidate();
	}

	/** 选区比例 (宽 / 高, 0: 全屏) */
	public void setRegionRatio(float regionRatio)
	{
		mRegionRatio = regionRatio;
		invalidate();
	}

	/** 改变选区比例 */
	public void changeRegionRatio(float regionRatio)
	{
		setRegionRatio(regionRatio);
	}

	/** 选区处理器 (选区比例到显示区域) */
	public void setRegionHandler(RegionHandler regionHandler)
	{
		mRegionHandler = regionHandler;
		invalidate();
	}

	/** 当前选区 (视图坐标) */
	public RectF getRegionRect()
	{
		float width = getWidth(), height = getHeight();
		mRegionRect.set(0, 0, width, height);
		// With no ratio, or before layout, the full view rect is returned.
		if (mRegionRatio <= 0 || width <= 0) return mRegionRect;
		if (mRegionHandler != null)
		{
			// The handler is given the view size and ratio on each call and answers in fractions
			// of the view. Example: a left of 0.1 on a 1000px width gives 100px.
			mRegionHandler.setWrapSize(new TuSdkSize((int) width, (int) height));
			mRegionHandler.setRatio(mRegionRatio);
			RectF percent = mRegionHandler.getRectPercent();
			mRegionRect.set(percent.left * width, percent.top * height, percent.right * width, percent.bottom * height);
			return mRegionRect;
		}

		// A region wider than the view tall fills the view; otherwise it is centred vertically.
		float regionHeight = width / mRegionRatio;
		if (regionHeight >= height) return mRegionRect;
		mRegionRect.top = (height - regionHeight) / 2;
		mRegionRect.bottom = mRegionRect.top + regionHeight;
		return mRegionRect;
	}

	/** 滤镜改变 (this view shows no filter settings) */
	public void notifyFilterConfigView(FilterWrap filter)
	{
	}

	/** 相机状态改变 */
	public void cameraStateChanged(TuSdkCamera camera, CameraState state)
	{
		if (state == CameraState.StateStarted)
		{
			// The move callback is set on each start and only when continuous focus display is on;
			// turning that on later takes effect at the next start.
			if (mEnableContinueFocus) camera.setAutoFocusMoveCallback(mAutoFocusMoveCallback);
		}
		else if (state == CameraState.StateUnknow)
		{
			// An unknown state hides any focus square still showing.
			hideRangeView();
		}
	}

	/** 视图将被移除 */
	public void viewWillDestory()
	{
		// Cancels a pending hide so nothing runs on this view after removal; the sound is released
		// and cleared, so a later beep would create a new one.
		removeCallbacks(mHideRangeRunnable);
		mCamera = null;
		if (mFocusSound != null)
		{
			mFocusSound.release();
			mFocusSound = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * 在视图坐标处聚焦
	 */
	protected void focusAt(float x, float y)
	{
		// Taps before the camera has started or before layout are ignored, which also keeps the
		// divisions below off zero.
		if (mCamera == null || mCamera.getState() != CameraState.StateStarted || getWidth() == 0 || getHeight() == 0)
			return;
		// Saved so showRangeView places the square at the tap.
		mFocusPoint = new PointF(x, y);
		showRangeView();
		// The camera gets the point as fractions of the view. Example: a tap at 540,960 on
		// 1080x1920 sends 0.5,0.5.
		mCamera.autoFocus(Camera.Parameters.FOCUS_MODE_AUTO, new PointF(x / getWidth(), y / getHeight()),
				new Camera.AutoFocusCallback()
				{
					@Override
					public void onAutoFocus(final boolean success, Camera camera)
					{
						// The result is posted to the view so the square is updated on the UI
						// thread.
						post(new Runnable()
						{
							@Override
							public void run()
							{
								setRangeViewFoucsState(success);
							}
						});
					}
				});
	}

	/** 显示聚焦框 (在最后聚焦点, 默认中心) */
	public void showRangeView()
	{
		// Cancels any pending hide so an earlier focus's timer cannot hide this one.
		removeCallbacks(mHideRangeRunnable);
		float x = mFocusPoint == null ? getWidth() / 2f : mFocusPoint.x;
		float y = mFocusPoint == null ? getHeight() / 2f : mFocusPoint.y;
		LayoutParams params = (LayoutParams) mRangeView.getLayoutParams();
		// The margins centre the square on the point. Example: a 210px square, which is 70dp at
		// density 3, at x 540 gets a left margin of 435.
		params.leftMargin = (int) (x - params.width / 2f);
		params.topMargin = (int) (y - params.height / 2f);
		mRangeView.setLayoutParams(params);
		// The stroke is reset to white, undoing the previous green or red.
		mRangeDrawable.setStroke(TuSdkContext.dip2px(2), Color.WHITE);
		mRangeView.setVisibility(View.VISIBLE);
	}

	/** 聚焦结果: 成功绿色, 失败红色, 随后隐藏 */
	public void setRangeViewFoucsState(boolean success)
	{
		mRangeDrawable.setStroke(TuSdkContext.dip2px(2), success ? Color.GREEN : Color.RED);
		mRangeView.invalidate();
		if (success && mEnableFocusBeep)
		{
			// The sound is created on the first successful focus and kept until viewWillDestory.
			if (mFocusSound == null) mFocusSound = new MediaActionSound();
			mFocusSound.play(MediaActionSound.FOCUS_COMPLETE);
		}
		removeCallbacks(mHideRangeRunnable);
		// The square stays 800 ms after the result, then hides; a new focus cancels the timer.
		postDelayed(mHideRangeRunnable, RANGE_HIDE_DELAY);
	}

	private void hideRangeView()
	{
		removeCallbacks(mHideRangeRunnable);
		mRangeView.setVisibility(View.INVISIBLE);
	}

	private final Runnable mHideRangeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			mRangeView.setVisibility(View.INVISIBLE);
		}
	};

	/** 持续自动对焦: 相机移动焦点时在中心显示聚焦框 */
	private final Camera.AutoFocusMoveCallback mAutoFocusMoveCallback = new Camera.AutoFocusMoveCallback()
	{
		@Override
		public void onAutoFocusMoving(final boolean start, Camera camera)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					// Focus stopping counts as success, which shows green and starts the hide
					// timer.
					if (!start)
					{
						setRangeViewFoucsState(true);
						return;
					}
					// Clearing the saved point puts the square at the centre.
					mFocusPoint = null;
					showRangeView();
				}
			});
		}
	};

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children draw first, so the masks and lines lie over the preview and the focus square.
		super.dispatchDraw(canvas);
		RectF region = getRegionRect();

		// 选区外遮罩
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRegionViewColor);
		// Only bands above and below are masked, so a region narrower than the view gets no side
		// masks.
		if (region.top > 0) canvas.drawRect(0, 0, getWidth(), region.top, mPaint);
		if (region.bottom < getHeight()) canvas.drawRect(0, region.bottom, getWidth(), getHeight(), mPaint);

		// Masks are drawn even when guide lines are off.
		if (!mDisplayGuideLine) return;
		// 辅助线: 选区三等分
		mPaint.setColor(0x80FFFFFF);
		mPaint.setStrokeWidth(1);
		// i = 1 and 2 give lines at one and two thirds. Example: a region from 240 to 1680 gets
		// horizontal lines at 720 and 1200.
		for (int i = 1; i < 3; i++)
		{
			float x = region.left + region.width() * i / 3;
			float y = region.top + region.height() * i / 3;
			canvas.drawLine(x, region.top, x, region.bottom, mPaint);
			canvas.drawLine(region.left, y, region.right, y, mPaint);
		}
	}
}
