/*
 * Builds a camera capture screen on top of TuResultFragment. loadView resolves each view through a
 * lazy getter, and the clickable controls all share one click listener that feeds
 * dispatcherViewClick and the handle* methods. viewDidLoad creates the TuSdkCamera, copies the
 * stored settings into it once through configCamera, and starts it. The camera listener reacts to
 * start and capture states and hands each taken picture to asyncProcessingIfNeedSave.
 * notifyProcessing and asyncNotifyProcessing pass results on to the delegate. The camera is
 * released on pause, started again on resume, and released and cleared when the view is destroyed.
 */
package org.lasque.tusdk.impl.components.camera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.type.OrientationType;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.anim.AnimHelper;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.impl.activity.TuResultFragment;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.impl.components.widget.FilterBar;
import org.lasque.tusdk.impl.components.widget.FilterTableView;
import org.lasque.tusdk.impl.view.widget.TuProgressHub;

/**
 * 相机组件
 * 
 */
public class TuCameraFragment extends TuResultFragment
{
	/** 组件布局ID */
	public static int getLayoutId()
	{
		// The layout is looked up by resource name at run time; onCreateView uses it only when no
		// root layout id has been set already.
		return TuSdkContext.getLayoutResId("tusdk_impl_component_camera_fragment");
	}

	/** 获取组件回调委托 */
	public TuCameraFragment.TuCameraFragmentDelegate getDelegate()
	{
		return delegate;
	}

	/**
	 * 设置组件回调委托
	 * 
	 * @param delegate
	 *            组件回调委托
	 */
	public void setDelegate(TuCameraFragment.TuCameraFragmentDelegate delegate)
	{
		this.delegate = delegate;
		// The delegate interface extends TuSdkComponentErrorListener, so the same object is also
		// registered to receive component errors.
		this.setErrorListener(delegate);
	}

	/**
	 * 相机组件回调委托
	 */
	public static interface TuCameraFragmentDelegate extends TuSdkComponentErrorListener
	{
		/**
		 * 图片已经被捕捉
		 */
		public void onTuCameraFragmentCaptured(TuCameraFragment fragment, TuSdkResult result);

		/**
		 * 图片已经被捕捉（异步）
		 */
		public void onTuCameraFragmentCapturedAsync(TuCameraFragment fragment, TuSdkResult result);
	}

	private TuCameraFragmentDelegate delegate;
	
	/** 相机对象 */
	public TuSdkCamera getCamera()
	{
		return camera;
	}
	
	private TuSdkCamera camera;
	/**
	 * -1 means no position has been chosen yet; getAvPostion turns it into 0 the first time it is
	 * read.
	 */
	private int avPosition = -1;
	private TuSdkSize outputSize;
	private String defaultFlashMode;
	private boolean enableFilters;
	private int focusTouchViewId;
	private float cameraViewRatio;
	private boolean outputImageData;
	private boolean enableCaptureSound = true;
	private int captureSoundRawId;
	private boolean autoReleaseAfterCaptured;
	private boolean enableLongTouchCapture;
	private boolean enableFocusBeep = true;
	private boolean enableContinueFocus = true;
	private boolean unifiedParameters = false;
	/**
	 * Kept in range only when read: getPreviewEffectScale clamps this value and writes the clamped
	 * value back.
	 */
	private float previewEffectScale = 0.7F;
	private int regionViewColor = Color.BLACK;
	
	/**
	 * ratioSteps is already an empty list here, because field initializers run before the
	 * constructor body. The four steps 0, 0.5624, 0.75 and 1 are the cycle that nextRatio walks
	 * through.
	 */
	public TuCameraFragment() {
		ratioSteps.add(0.0f);
		ratioSteps.add(0.5624f);
		ratioSteps.add(0.75f);
		ratioSteps.add(1f);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only falls back to the component's own layout when the caller has not supplied one, so a
		// custom layout set earlier is kept.
		if (getRootViewLayoutId() == 0) setRootViewLayoutId(getLayoutId());

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/** 摄像头位置 */
	public int getAvPostion()
	{
		// Any value given to the setter, negative values other than -1 included, is returned
		// unchanged; only the -1 marker is mapped to 0.
		if (avPosition == -1) avPosition = 0;
		return avPosition;
	}

	/** 摄像头位置 */
	public void setAvPostion(int avPosition)
	{
		this.avPosition = avPosition;
	}

	/** 输出尺寸 */
	public TuSdkSize getOutputSize()
	{
		return outputSize;
	}

	/** 输出尺寸 */
	public void setOutputSize(TuSdkSize outputSize)
	{
		this.outputSize = outputSize;
	}

	/** 闪光灯模式 */
	public String getDefaultFlashMode()
	{
		// A null mode becomes "off" and is stored, so later reads and camera.setFlashMode never
		// receive null through this getter.
		if (defaultFlashMode == null) defaultFlashMode = "off";
		return defaultFlashMode;
	}

	/** 闪光灯模式 */
	public void setDefaultFlashMode(String defaultFlashMode)
	{
		this.defaultFlashMode = defaultFlashMode;
	}

	/** 是否启用了滤镜 */
	public boolean isEnableFilters()
	{
		return enableFilters;
	}

	/** 是否启用了滤镜 */
	public void setEnableFilters(boolean enableFilters)
	{
		this.enableFilters = enableFilters;
	}

	/** 聚焦视图焦点效果View */
	public int getFocusTouchViewId()
	{
		// 0 is treated as unset and replaced with TuFocusTouchView's layout, which configCamera
		// then passes to the camera.
		if (focusTouchViewId == 0) focusTouchViewId = TuFocusTouchView.getLayoutId();
		return focusTouchViewId;
	}

	/**
	 * 设置聚焦视图焦点效果View
	 * 
	 * @param focusTouchViewId
	 *            聚焦视图焦点效果View 布局ID
	 */
	public void setFocusTouchViewId(int focusTouchViewId)
	{
		this.focusTouchViewId = focusTouchViewId;
	}

	/**
	 * 相机视图比例（小于 0 时按 0 处理）
	 */
	public float getCameraViewRatio()
	{
		// Negative ratios are stored back as 0, so nextRatio can still find 0 in ratioSteps. For
		// example, -1 becomes 0 and the next ratio step is 0.5624.
		if (cameraViewRatio < 0) cameraViewRatio = 0;
		return cameraViewRatio;
	}

	/**
	 * 相机视图比例
	 */
	public void setCameraViewRatio(float cameraViewRatio)
	{
		this.cameraViewRatio = cameraViewRatio;
	}

	/** 是否输出图像数据 */	
	public boolean isOutputImageData()
	{
		return outputImageData;
	}

	/** 是否输出图像数据 */
	public void setOutputImageData(boolean outputImageData)
	{
		this.outputImageData = outputImageData;
	}

	/** 是否启用拍摄声(默认: true) */
	public boolean isEnableCaptureSound()
	{
		return enableCaptureSound;
	}

	/** 是否启用拍摄声(默认: true) */
	public void setEnableCaptureSound(boolean enableCaptureSound)
	{
		this.enableCaptureSound = enableCaptureSound;
	}

	/** 自定义拍摄捕捉声资源ID */
	public int getCaptureSoundRawId()
	{
		return captureSoundRawId;
	}

	/** 自定义拍摄捕捉声资源ID */
	public void setCaptureSoundRawId(int captureSoundRawId)
	{
		this.captureSoundRawId = captureSoundRawId;
	}

	/** 是否在拍摄后自动释放 (默认: false) */
	public boolean isAutoReleaseAfterCaptured()
	{
		return autoReleaseAfterCaptured;
	}

	/** 是否在拍摄后自动释放 (默认: false) */
	public void setAutoReleaseAfterCaptured(boolean autoReleaseAfterCaptured)
	{
		this.autoReleaseAfterCaptured = autoReleaseAfterCaptured;
	}

	/** 长触拍摄(默认:false) */
	public boolean isEnableLongTouchCapture()
	{
		return enableLongTouchCapture;
	}

	/** 长触拍摄(默认:false) */
	public void setEnableLongTouchCapture(boolean enableLongTouchCapture)
	{
		this.enableLongTouchCapture = enableLongTouchCapture;
	}

	/** 是否启用对焦声 (默认: true) */
	public boolean isEnableFocusBeep()
	{
		return enableFocusBeep;
	}

	/** 是否启用对焦声 (默认: true) */
	public void setEnableFocusBeep(boolean enableFocusBeep)
	{
		this.enableFocusBeep = enableFocusBeep;
	}

	/** 是否启用持续重复对焦 */
	public boolean isEnableContinueFoucs()
	{
		return enableContinueFocus;
	}

	/** 是否启用持续重复对焦 */
	public void setEnableContinueFoucs(boolean enableContinueFocus)
	{
		this.enableContinueFocus = enableContinueFocus;
	}

	/** 是否启用相机参数统一设置的方案 */
	public boolean isUnifiedParameters()
	{
		return unifiedParameters;
	}

	/** 是否启用相机参数统一设置的方案 */
	public void setUnifiedParameters(boolean unifiedParameters)
	{
		this.unifiedParameters = unifiedParameters;
	}

	/** 预览效果缩放比例 ( 0 < scale <= 1, default : 0.7 ) */
	public float getPreviewEffectScale()
	{
		// Worked cases: 0 or -2 becomes 0.7, 1.5 becomes 1, and 0.5 stays 0.5. The result is
		// written back into the field before being returned.
		if (previewEffectScale <= 0)
		{
			previewEffectScale = 0.7F;
		}
		else if (previewEffectScale > 1)
		{
			previewEffectScale = 1;
		}
		return previewEffectScale;
	}

	/** 预览效果缩放比例 ( 0 < scale <= 1, default : 0.7 ) */
	public void setPreviewEffectScale(float previewEffectScale)
	{
		this.previewEffectScale = previewEffectScale;
	}

	/** 区域填充视图的背景颜色 */
	public int getRegionViewColor()
	{
		return regionViewColor;
	}

	/** 区域填充视图的背景颜色 */
	public void setRegionViewColor(int regionViewColor)
	{
		this.regionViewColor = regionViewColor;
	}
	
	/** 相机视图 */
	private RelativeLayout cameraView;

	/** 相机视图 */
	public RelativeLayout getCameraView()
	{
		// Each view getter caches its first lookup result. If the id is missing from the layout,
		// the lookup is repeated on every call because the field stays null.
		if (cameraView == null)
		{
			cameraView = this.getViewById("lsq_cameraView");
		}
		return cameraView;
	}
	
	/** 工具栏 */
	private RelativeLayout configBar;

	/** 工具栏 */
	public RelativeLayout getConfigBar()
	{
		if (configBar == null)
		{
			configBar = this.getViewById("lsq_configBar");
		}
		return configBar;
	}
	
	/** 关闭按钮 */
	private Button closeButton;

	/** 关闭按钮 */
	public Button getCloseButton()
	{
		if (closeButton == null)
		{
			closeButton = this.getViewById("lsq_closeButton");
			// The listener is attached only inside the null branch, so each control is wired
			// exactly once, on its first successful lookup.
			if(closeButton!=null)closeButton.setOnClickListener(safeClickListener);
		}
		return closeButton;
	}
	
	/** 闪光灯按钮 */
	private Button flashButton;

	/** 闪光灯按钮 */
	public Button getFlashButton()
	{
		if (flashButton == null)
		{
			flashButton = this.getViewById("lsq_flashButton");
			if(flashButton!=null)flashButton.setOnClickListener(safeClickListener);
		}
		return flashButton;
	}
	
	/** 切换相机按钮 */
	private Button switchButton;

	/** 切换相机按钮 */
	public Button getSwitchButton()
	{
		if (switchButton == null)
		{
			switchButton = this.getViewById("lsq_switchButton");
			if(switchButton!=null)switchButton.setOnClickListener(safeClickListener);
		}
		return switchButton;
	}
	
	/** 比例按钮 */
	private Button ratioButton;

	/** 比例按钮 */
	public Button getRatioButton()
	{
		if (ratioButton == null)
		{
			ratioButton = this.getViewById("lsq_ratioButton");
			if(ratioButton!=null)ratioButton.setOnClickListener(safeClickListener);
		}
		return ratioButton;
	}
	
	/** 滤镜栏 */
	private FilterBar filterBar;

	/** 滤镜栏 */
	public FilterBar getFilterbar()
	{
		if (filterBar == null)
		{
			filterBar = this.getViewById("lsq_filter_bar");
			// On first lookup the bar gets the selection delegate and loads its filters, so the
			// getFilterbar call in loadView is what triggers loading.
			if(filterBar!=null)
			{
				filterBar.setDelegate(filterBarDelegate);
				filterBar.loadFilters();
			}
		}
		return filterBar;
	}
	
	/** 拍摄面板 */
	private RelativeLayout bottomBar;

	/** 拍摄面板 */
	public RelativeLayout getBottomBar()
	{
		if (bottomBar == null)
		{
			bottomBar = this.getViewById("lsq_bottomBar");
		}
		return bottomBar;
	}
	
	/** 拍摄按钮 */
	private Button captureButton;

	/** 拍摄按钮 */
	public Button getCaptureButton()
	{
		if (captureButton == null)
		{
			captureButton = this.getViewById("lsq_captureButton");
			if(captureButton!=null)captureButton.setOnClickListener(safeClickListener);
		}
		return captureButton;
	}
	
	/** 切换滤镜 */
	private TuSdkImageButton filterButton;

	/** 切换滤镜 */
	public TuSdkImageButton getFilterButton()
	{
		if (filterButton == null)
		{
			filterButton = this.getViewById("lsq_filterButton");
			if(filterButton!=null)filterButton.setOnClickListener(safeClickListener);
		}
		return filterButton;
	}
	
	/** 选择闪光灯模式 */
	private RelativeLayout flashView;

	/** 选择闪光灯模式 */
	public RelativeLayout getFlashView()
	{
		if (flashView == null)
		{
			flashView = this.getViewById("lsq_flashView");
			if(flashView!=null)flashView.setOnClickListener(safeClickListener);
		}
		return flashView;
	}
	
	/** 闪光灯模式(auto:自动) */
	private TextView flashModelAutoView;

	/** 闪光灯模式(auto:自动) */
	public TextView getFlashModelAuto()
	{
		if (flashModelAutoView == null)
		{
			flashModelAutoView = this.getViewById("lsq_flash_model_auto");
			if(flashModelAutoView!=null)flashModelAutoView.setOnClickListener(safeClickListener);
		}
		return flashModelAutoView;
	}
	
	/** 闪光灯模式(on:打开) */
	private TextView flashModelOpenView;

	/** 闪光灯模式(on:打开) */
	public TextView getFlashModelOpen()
	{
		if (flashModelOpenView == null)
		{
			flashModelOpenView = this.getViewById("lsq_flash_model_open");
			if(flashModelOpenView!=null)flashModelOpenView.setOnClickListener(safeClickListener);
		}
		return flashModelOpenView;
	}
	
	/** 闪光灯模式(off:关闭) */
	private TextView flashModelOffView;

	/** 闪光灯模式(off:关闭) */
	public TextView getFlashModelOff()
	{
		if (flashModelOffView == null)
		{
			flashModelOffView = this.getViewById("lsq_flash_model_off");
			if(flashModelOffView!=null)flashModelOffView.setOnClickListener(safeClickListener);
		}
		return flashModelOffView;
	}
	
	/** 启动时显示的视图 */
	private ImageView startingView;

	/** 启动时显示的视图 */
	public ImageView getStartingView()
	{
		if (startingView == null)
		{
			startingView = this.getViewById("lsq_startingView");
			if(startingView!=null)startingView.setOnClickListener(safeClickListener);
		}
		return startingView;
	}

	/******************* ViewUtils ********************/
	/**
	 * 滤镜栏委托
	 */
	private FilterBar.FilterBarDelegate filterBarDelegate = new FilterBar.FilterBarDelegate()
	{
		/**
		 * 滤镜选中事件
		 */
		@Override
		public void onFilterBarSelectedFilter(String filterName, int position, FilterTableView tableView)
		{
			// The table's highlighted position moves only when handleSwitchFilter accepts the
			// filter, which needs a live camera.
			if(handleSwitchFilter(filterName))tableView.setSelectedPosition(position);
		}
	};

	/** 安全的 UI点击事件 */
	private View.OnClickListener safeClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		// Every control wired by the getters above uses this single listener, so all their clicks
		// end up in dispatcherViewClick.
		@Override
		public void onSafeClick(View v)
		{
			dispatcherViewClick(v);
		}
	};

	/** 分发View 点击事件 */
	protected void dispatcherViewClick(View v)
	{
		// The clicked view is compared against the controls in this fixed order and only the first
		// match is handled. Each getter call here may also perform the view's first lookup.
		if (this.equalViewIds(v, this.getCloseButton()))
		{
			this.handleCloseButton();
		}
		else if (this.equalViewIds(v, this.getFlashButton()))
		{
			this.handleFlashButton();
		}
		else if (this.equalViewIds(v, this.getSwitchButton()))
		{
			this.handleSwitchButton();
		}
		else if (this.equalViewIds(v, this.getCaptureButton()))
		{
			this.handleCaptureButton();
		}
		else if (this.equalViewIds(v, this.getFilterButton()))
		{
			this.handleFilterButton();
		}
		else if (this.equalViewIds(v, this.getFlashView()))
		{
			this.handleFlashView();
		}
		else if (this.equalViewIds(v, this.getFlashModelAuto()))
		{
			// The three panel entries pass the literal modes "auto", "on" and "off";
			// handleFlashModel hides the panel as part of handling them.
			this.handleFlashModel("auto");
		}
		else if (this.equalViewIds(v, this.getFlashModelOpen()))
		{
			this.handleFlashModel("on");
		}
		else if (this.equalViewIds(v, this.getFlashModelOff()))
		{
			this.handleFlashModel("off");
		}
		else if (this.equalViewIds(v, this.getRatioButton()))
		{
			this.handleCameraRatio();
		}
	}

	/******************* View Event ********************/
	/** 视图装载 */
	@Override
	protected void loadView(ViewGroup view)
	{
		// Calling the getters here forces every lookup and listener attachment before any click.
		// The default flash mode is applied while camera is still null, so only the icon changes
		// at this point. The ratio button shows only with manual ratio enabled, the switch button
		// only with more than one camera, and the filter button only when filters are enabled. The
		// filter bar and the flash panel start hidden.
		this.getCameraView();
		this.getConfigBar();
		this.getCloseButton();
		this.handleFlashModel(getDefaultFlashMode());
		this.showViewIn(this.getRatioButton(), this.isEnableManualRatio());
		this.showViewIn(this.getSwitchButton(), CameraHelper.cameraCounts() > 1);
		this.showViewIn(this.getFilterbar(), false);
		this.getBottomBar();
		this.getCaptureButton();
		this.showViewIn(this.getFilterButton(), this.isEnableFilters());
		this.showViewIn(this.getFlashView(), false);
		this.getFlashModelAuto();
		this.getFlashModelOpen();
		this.getFlashModelOff();
		this.getStartingView();
	}

	/** 视图装载完成 */
	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		// The camera field is null until this method runs, which is why every handler checks
		// camera for null. configCamera must run before start so the stored settings are in place
		// when the camera starts.
		if (this.getFilterbar() != null) this.getFilterbar().setIsShowed(false);
		this.addOrientationListener();
		this.camera = TuSdk.camera(getActivity(), getAvPostion(), getCameraView());
		this.camera.setCameraListener(cameraListener);
		this.configCamera(camera);
		this.camera.start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Starts the camera again after onPause released it, unless isFragmentPause reports the
		// fragment as paused.
		if (!this.isFragmentPause() && this.camera != null) this.camera.start();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (this.camera != null)
		{
			// The starting view covers the preview while the camera is released; the StateStarted
			// callback hides it again.
			this.showViewIn(this.getStartingView(), true);
			this.camera.release();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (this.camera != null)
		{
			// Clearing the field after release makes the null checks in the handlers and lifecycle
			// methods skip all further camera calls.
			this.camera.release();
			this.camera = null;
		}
	}

	/***************************** camera listener *******************************/
	/** 相机监听器 */
	private TuSdkCamera.TuSdkCameraListener cameraListener = new TuSdkCamera.TuSdkCameraListener()
	{
		@Override
		public void onCameraStateChanged(TuSdkCamera camera, TuSdkCamera.CameraState state)
		{
			// StateCaptured shows a processing status in the hub. StateStarted, which also follows
			// a camera switch or a resume, hides the cover and the flash panel. It then applies
			// the remembered flash mode again and shows the flash button only if the current
			// camera supports flash.
			if (state == TuSdkCamera.CameraState.StateCaptured)
			{
				hubStatus(TuSdkContext.getString("lsq_carema_image_process"));
			}
			else if (state == TuSdkCamera.CameraState.StateStarted)
			{
				showViewIn(getStartingView(), false);
				showViewIn(getFlashView(), false);
				if (camera.canSupportFlash())
				{
					camera.setFlashMode(getDefaultFlashMode());
					showViewIn(getFlashButton(), true);
				}
				else
				{
					showViewIn(getFlashButton(), false);
				}
			}
		}

		@Override
		public void onCameraTakedPicture(TuSdkCamera camera, TuSdkResult result)
		{
			// The picture goes to the inherited asyncProcessingIfNeedSave; this class's
			// notifyProcessing and asyncNotifyProcessing overrides are where results reach the
			// delegate.
			asyncProcessingIfNeedSave(result);
		}
	};

	/**
	 * 配置 相机
	 * 
	 * @param camera
	 */
	protected void configCamera(TuSdkCamera camera)
	{
		// The settings are read only at this moment. Setters called after viewDidLoad do not reach
		// the camera, except the flash mode and the filter, which handleFlashModel and
		// handleSwitchFilter push directly, and the ratio, which handleCameraRatio changes.
		camera.setOutputSize(this.getOutputSize());
		camera.setFocusTouchView(this.getFocusTouchViewId());
		camera.setEnableLongTouchCapture(this.isEnableLongTouchCapture());
		camera.setEnableFocusBeep(this.isEnableFocusBeep());
		camera.setEnableContinueFoucs(this.isEnableContinueFoucs());
		camera.setOutputImageData(this.isOutputImageData());
		camera.setEnableCaptureSound(this.isEnableCaptureSound());
		camera.setCaptureSoundRawId(this.getCaptureSoundRawId());
		camera.setAutoReleaseAfterCaptured(this.isAutoReleaseAfterCaptured());
		camera.setUnifiedParameters(this.isUnifiedParameters());
		camera.setPreviewEffectScale(this.getPreviewEffectScale());
		camera.setRegionViewColor(this.getRegionViewColor());
		camera.setRegionRatio(this.getCameraViewRatio());
	}

	@Override
	public void onOrientationChanged(OrientationType orientation)
	{
		// Only the capture button is rotated to follow the device orientation, with 200 passed as
		// the animation length.
		AnimHelper.rotateAnimation(getCaptureButton(), orientation, 200);
	}

	/**
	 * 通知处理结果
	 * 
	 * @param result
	 *            TuSdkResult
	 */
	@Override
	protected void notifyProcessing(TuSdkResult result)
	{
		// The success message is shown even when no delegate is set; only the callback depends on
		// one.
		TuProgressHub.showSuccess(getActivity(), TuSdkContext.getString("lsq_carema_image_process_completed"));

		if (this.delegate == null) return;

		this.delegate.onTuCameraFragmentCaptured(this, result);
	}

	/**
	 * 通知处理结果（异步）
	 * 
	 * @param result
	 *            TuSdkResult
	 */
	@Override
	protected void asyncNotifyProcessing(TuSdkResult result)
	{
		// Same null guard as the synchronous path; this override forwards to the async variant of
		// the delegate callback.
		if (this.delegate == null) return;

		this.delegate.onTuCameraFragmentCapturedAsync(this, result);
	}

	/***************************** handle actions *******************************/
	/**
	 * 处理闪光灯模式
	 */
	protected void handleFlashModel(String model)
	{
		// The panel is hidden first. The model is stored even when it is null, and a null model
		// then returns before any icon change. Any value other than "on" or "off", for example
		// "torch", keeps the auto icon but is still sent to the camera as given.
		this.handleFlashView();
		this.setDefaultFlashMode(model);

		if (model == null) return;
		String icon = "lsq_style_default_camera_flash_auto";

		if (model.equalsIgnoreCase("on")) icon = "lsq_style_default_camera_flash_on";
		else if (model.equalsIgnoreCase("off")) icon = "lsq_style_default_camera_flash_off";

		if (this.getFlashButton() != null) this.getFlashButton().setBackgroundResource(
				TuSdkContext.getDrawableResId(icon));

		if (this.camera != null) this.camera.setFlashMode(this.getDefaultFlashMode());
	}

	/**
	 * 隐藏闪光灯面板
	 */
	protected void handleFlashView()
	{
		// The panel fades out on a mode choice or on a tap on the panel itself; only
		// handleFlashButton fades it in.
		AnimHelper.alphaHidden(this.getFlashView());
	}

	/**
	 * 处理闪光灯按钮
	 */
	protected void handleFlashButton()
	{
		AnimHelper.alphaShow(this.getFlashView());
	}

	/**
	 * 处理捕捉按钮
	 */
	protected void handleCaptureButton()
	{
		if (this.camera != null) this.camera.captureImage();
	}

	/**
	 * 处理切换按钮
	 */
	protected void handleSwitchButton()
	{
		// The cover is shown before switching cameras and is hidden by the StateStarted callback
		// once the other camera is running.
		this.showViewIn(this.getStartingView(), true);
		if (this.camera != null) this.camera.rotateCamera();
	}

	/**
	 * 处理滤镜选择按钮
	 */
	protected void handleFilterButton()
	{
		if (this.getFilterbar() != null) this.getFilterbar().toggleBarShowState();
	}

	/**
	 * 切换滤镜
	 * 
	 * @param filterName
	 *            选中的滤镜
	 * @return 是否处理成功
	 */
	protected boolean handleSwitchFilter(String filterName)
	{
		// Returns false with no camera, which leaves the filter bar's previous selection in place.
		if (this.camera == null) return false;
		this.camera.setFilterName(filterName);
		return true;
	}

	/** 处理关闭按钮 */
	protected void handleCloseButton()
	{
		this.dismissActivityWithAnim();
	}

    private ArrayList<Float> ratioSteps = new ArrayList<Float>();
    /**
     * 0 means not yet computed. handleCameraRatio computes it once as floor(screen minMaxRatio ×
     * 100) and keeps it for later calls.
     */
    private int minRatioPercent;

	/** 是否启用手动比例 */
	public boolean isEnableManualRatio() {
		return enableManualRatio;
	}

	/** 是否启用手动比例 */
	public void setEnableManualRatio(boolean enableManualRatio) {
		this.enableManualRatio = enableManualRatio;
	}

    /**
     * Read only in loadView to show or hide the ratio button, so changing it later does not change
     * the button's visibility.
     */
    private boolean enableManualRatio;

    /** 处理比例操作事件 */
	protected void handleCameraRatio() {
		// Worked example: the current ratio is 0 and nextRatio gives 0.5624, so the percent is 56.
		// If the screen's percent is also 56, that step is skipped once, moving to 0.75 and 75.
		// From 1, the index wraps to 0, giving 0.0 and percent 0. Only one step is skipped, and
		// camera.changeRegionRatio receives the final value.
		if(camera == null) return;
        if (minRatioPercent == 0)
            minRatioPercent = (int) Math.floor(ContextUtils.getScreenSize(getActivity()).minMaxRatio() * 100);
        float nextRatio = nextRatio();
        int nextRatioPercent = (int) Math.floor(nextRatio * 100);
        // 跳过与屏幕比例相同的选项
        if (minRatioPercent == nextRatioPercent) {
            nextRatio = nextRatio();
            nextRatioPercent = (int) Math.floor(nextRatio * 100);
        }
		camera.changeRegionRatio(nextRatio);
		String draw;
        // The icon is chosen by the floored percent: 75, 100 and 56 (from 0.5624) have their own
        // icons, and every other value, including 0, uses ratio_01.
        switch (nextRatioPercent) {
            case 75:
                draw = "lsq_style_default_camera_ratio_03";
                break;
            case 100:
                draw = "lsq_style_default_camera_ratio_04";
                break;
            case 56:
                draw = "lsq_style_default_camera_ratio_02";
                break;
            default:
                draw = "lsq_style_default_camera_ratio_01";
                break;
        }
        getRatioButton().setBackgroundResource(TuSdkContext.getDrawableResId(draw));
    }

    private float nextRatio() {
        // indexOf compares the boxed current ratio against the boxed steps. A ratio not in the
        // list, such as 0.6 set by a caller, gives -1, which becomes index 0, so the cycle
        // restarts at 0.0. The field is updated so the next call continues from the chosen step.
        int index = ratioSteps.indexOf(this.getCameraViewRatio());
        index += 1;
        if (index >= ratioSteps.size())
            index = 0;
        this.cameraViewRatio = ratioSteps.get(index);
        return cameraViewRatio;
    }

}
