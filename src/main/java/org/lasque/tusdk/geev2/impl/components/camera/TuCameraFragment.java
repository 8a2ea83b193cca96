/*
 * Drives a still-photo camera screen. It looks up the layout's controls on first use and routes
 * every control's clicks through one dispatcher. In configCamera it copies its many settings into
 * the camera and its adapter. Startup runs loadView, then viewDidLoad, which either defers
 * initCameraView or requests permissions and continues in onPermissionGrantedResult.
 * initCameraView loads the filter panel and album thumbnail, places the flash menu, attaches a
 * fling detector to the focus view and builds the aspect-ratio buttons. Camera state changes
 * toggle the cover view and the flash button, and each shot is processed off the UI thread before
 * it goes to the delegate, optionally through a preview fragment.
 */
package org.lasque.tusdk.geev2.impl.components.camera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.RectHelper;
import org.lasque.tusdk.core.utils.ReflectUtils;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.anim.AnimHelper;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs.CameraFacing;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs.CameraFlash;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraInterface;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.core.utils.sqllite.AlbumSqlInfo;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.core.view.TuSdkImageView;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.geev2.impl.components.filter.TuFilterOnlineFragment;
import org.lasque.tusdk.impl.view.widget.RegionDefaultHandler;
import org.lasque.tusdk.impl.view.widget.RegionHandler;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.modules.components.camera.TuCameraFragmentBase;
import org.lasque.tusdk.modules.components.camera.TuCameraPreviewFragmentBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBaseView;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;

/**
 * 相机控制器
 */
public class TuCameraFragment extends TuCameraFragmentBase implements TuSdkFragmentActivity.TuSdkFragmentActivityKeyListener
{
    /** 根视图布局ID */
    public static int getLayoutId()
    {
        // Resolves the default root layout by resource name. onCreateView uses it only when no
        // other root layout id has been set.
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_camera_fragment");
    }

    /** 动作委托 */
    private TuCameraFragmentDelegate delegate;

    /** 当前摄像头位置 */
    private CameraFacing avPosition = CameraFacing.Back;
    /** 输出的图片尺寸 */
    private TuSdkSize outputSize;
    /** 默认闪光灯模式 */
    private CameraFlash defaultFlashMode;

    /** 是否开启滤镜 */
    private boolean enableFilters;
    /** 设置默认显示滤镜列表 */
    private boolean showFilterDefault;
    /** 滤镜分组选择视图 cell 宽度 */
    private int groupFilterCellWidth;
    /** 滤镜分组视图单元布局ID (如未设置 groupFilterCellWidth，高度将根据布局计算) */
    private int groupTableCellLayoutId;
    /** 滤镜列表视图单元布局ID (如未设置 groupFilterCellWidth，高度将根据布局计算) */
    private int filterTableCellLayoutId;
    /** 滤镜列表视图高度 */
    private int filterBarHeight;
    /** 滤镜组 (默认:  null) (将全部展示,如想指定展示部分,请设置此值) */
    private List<String> filterGroup;
    /** 是否开启滤镜配置选项 */
    private boolean enableFilterConfig;

    /** 是否记录最后一次滤镜使用状态 */
    private boolean saveLastFilter;
    /** 是否启动分组滤镜时，自动选择分组第一个 */
    private boolean autoSelectGroupDefaultFilter;

    /** 手动聚焦视图布局ID (该视图必须继承自 TuFocusTouchView)  */
    private int focusTouchViewId;
    /** 指定相机显示宽度比例 */
    private float cameraViewRatio;
    /** 开启实时获取图片数据 */
    private boolean outputImageData;
    /** 是否禁用拍摄声音 */
    private boolean disableCaptureSound;
    /** 设置媒体声音RAW资源ID */
    private int captureSoundRawId;
    /**
     * 自动释放相机
     * <p>
     * 开启此功能后，拍摄完成将自动调用 release() 方法，无需手动释放对象
     */
    private boolean autoReleaseAfterCaptured;
    /** 是否开启长按开始拍摄功能 */
    private boolean enableLongTouchCapture;
    /** 是否禁用聚焦提示声音 */
    private boolean disableFocusBeep;
    /** 是否禁用连续聚焦模式 */
    private boolean disableContinueFocus;
    /** 是否统一相机拍摄的图片前后置参数，设置此参数为true，可以将前后置摄像头拍摄的图片处理为一样的品质 */
    private boolean unifiedParameters = false;
    /** 相机预览画面压缩比 (0 - 1) 默认:0.75 */
    private float previewEffectScale = 0.75f;

    /** 效果遮罩视图 (都显示区域) 默认色值 */
    private int regionViewColor = 0xFF000000;
    /** 是否禁用前置摄像头水平镜像 */
    private boolean disableMirrorFrontFacing;
    /** 是否开启滤镜历史记录 **/
    private boolean enableFiltersHistory;
    /** 是否在滤镜栏目显示滤镜信息 */
    private boolean displayFiltersSubtitles;
    /** 是否显示普通滤镜 */
    private boolean enableNormalFilter = true;
    /** 是否开启在线滤镜 */
    private boolean enableOnlineFilter;
    /** 是否显示相册入口，默认为false **/
    private boolean displayAlbumPoster;
    /** 是否显示拍摄参考线(默认: false) */
    private boolean displayGuideLine;
    /** 在线滤镜栏目 Fragment Class */
    private Class<?> onlineFragmentClazz;
    /** 是否开启人脸识别(默认: false) */
    private boolean enableFaceDetection;
    /** 是否支持音量按键拍摄照片 */
    private boolean enableCaptureWithVolumeKeys;
    /** 是否启用编辑操作 (默认: false) */
    private boolean enablePreview = false;
    /** 编辑预览控制器类 (默认: TuCameraPreviewFragment) */
    private Class<? extends TuCameraPreviewFragmentBase> previewFragmentClazz;
    /** 区域处理器 */
    private RegionHandler regionHandler;

    public TuCameraFragmentDelegate getDelegate()
    {
        return delegate;
    }

    /**
     * Besides keeping the delegate for capture and album callbacks, this registers the same object
     * as the inherited error listener, so one delegate receives both results and component errors.
     * Passing null also passes null to setErrorListener.
     */
    public void setDelegate(TuCameraFragmentDelegate delegate)
    {
        this.delegate = delegate;
        this.setErrorListener(delegate);
    }

    /** 滤镜视图分组回调 */
    GestureDetectorCompat gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A layout id of 0 means none was chosen, so the default layout is filled in before the
        // base class inflates the root view. An id set by a caller is kept.
        if (this.getRootViewLayoutId() == 0) this.setRootViewLayoutId(getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 当前摄像头位置
     *
     * @return 默认 CameraFacing.Back
     */
    public CameraFacing getAvPostion()
    {
        // A null position, possible after setAvPostion(null), is replaced with Back and written
        // back to the field, so callers never get null from this getter.
        if (avPosition == null) avPosition = CameraFacing.Back;
        return avPosition;
    }

    /**
     * 设置当前摄像头位置
     *
     * @param avPostion the avPostion to set
     */
    public void setAvPostion(CameraFacing avPostion)
    {
        this.avPosition = avPostion;
    }

    /**
     * 输出的图片尺寸
     *
     * @return the outputSize
     */
    public TuSdkSize getOutputSize()
    {
        return outputSize;
    }

    /**
     * 输出的图片尺寸
     *
     * @param outputSize the outputSize to set
     */
    public void setOutputSize(TuSdkSize outputSize)
    {
        this.outputSize = outputSize;
    }

    /**
     * 默认闪光灯模式
     *
     * @return 默认为 CameraFlash.Off
     */
    public CameraFlash getDefaultFlashMode()
    {
        // This uses the same lazy default as the camera position: null becomes Off and is stored.
        // handleFlashModel stores every selected mode through the setter, so this getter also
        // reports the user's last choice, and a null passed there reads back as Off.
        if (defaultFlashMode == null) defaultFlashMode = CameraFlash.Off;
        return defaultFlashMode;
    }

    /**
     * 默认闪光灯模式
     *
     * @param defaultFlashMode the defaultFlashMode to set
     */
    public void setDefaultFlashMode(CameraFlash defaultFlashMode)
    {
        this.defaultFlashMode = defaultFlashMode;
    }

    /**
     * 是否开启滤镜
     *
     * @return the enableFilters
     */
    public boolean isEnableFilters()
    {
        return this.enableFilters;
    }

    /**
     * 是否开启滤镜
     *
     * @param enableFilters the enableFilters to set
     */
    public void setEnableFilters(boolean enableFilters)
    {
        this.enableFilters = enableFilters;
    }

    /**
     * 设置默认显示滤镜列表
     *
     * @return the showFilterDefault
     */
    public boolean isShowFilterDefault()
    {
        return showFilterDefault;
    }

    /**
     * 设置默认显示滤镜列表
     *
     * @param showFilterDefault the showFilterDefault to set
     */
    public void setShowFilterDefault(boolean showFilterDefault)
    {
        this.showFilterDefault = showFilterDefault;
    }

    /**
     * 滤镜分组选择视图 cell 宽度
     *
     * @return the groupFilterCellWidth
     */
    public int getGroupFilterCellWidth()
    {
        return groupFilterCellWidth;
    }

    /**
     * 滤镜分组选择视图 cell 宽度
     *
     * @param groupFilterCellWidth the groupFilterCellWidth to set
     */
    public void setGroupFilterCellWidth(int groupFilterCellWidth)
    {
        this.groupFilterCellWidth = groupFilterCellWidth;
    }

    /**
     * 滤镜分组视图单元布局ID(如未设置 groupFilterCellWidth，高度将根据布局计算)
     *
     * @return the groupTableCellLayoutId
     */
    public int getGroupTableCellLayoutId()
    {
        return groupTableCellLayoutId;
    }

    /**
     * 滤镜分组视图单元布局ID(如未设置 groupFilterCellWidth，高度将根据布局计算)
     *
     * @param groupTableCellLayoutId the groupTableCellLayoutId to set
     */
    public void setGroupTableCellLayoutId(int groupTableCellLayoutId)
    {
        this.groupTableCellLayoutId = groupTableCellLayoutId;
    }

    /**
     * 滤镜列表视图单元布局ID(如未设置 groupFilterCellWidth，高度将根据布局计算)
     *
     * @return the filterTableCellLayoutId
     */
    public int getFilterTableCellLayoutId()
    {
        return filterTableCellLayoutId;
    }

    /**
     * 滤镜列表视图单元布局ID(如未设置 groupFilterCellWidth，高度将根据布局计算)
     *
     * @param filterTableCellLayoutId the filterTableCellLayoutId to set
     */
    public void setFilterTableCellLayoutId(int filterTableCellLayoutId)
    {
        this.filterTableCellLayoutId = filterTableCellLayoutId;
    }

    /**
     * 滤镜列表视图高度
     *
     * @return the filterBarHeight
     */
    public int getFilterBarHeight()
    {
        return filterBarHeight;
    }

    /**
     * 滤镜列表视图高度
     *
     * @param filterBarHeight the filterBarHeight to set
     */
    public void setFilterBarHeight(int filterBarHeight)
    {
        this.filterBarHeight = filterBarHeight;
    }

    /**
     * 滤镜组 (默认:  null) (将全部展示,如想指定展示部分,请设置此值)
     *
     * @return the filterGroup
     */
    public List<String> getFilterGroup()
    {
        return filterGroup;
    }

    /**
     * 滤镜组 (默认:  null) (将全部展示,如想指定展示部分,请设置此值)
     *
     * @param filterGroup the filterGroup to set
     */
    public void setFilterGroup(List<String> filterGroup)
    {
        this.filterGroup = filterGroup;
    }

    /**
     * 是否开启滤镜配置选项
     *
     * @return the enableFilterConfig
     */
    public boolean isEnableFilterConfig()
    {
        return enableFilterConfig;
    }

    /**
     * 是否开启滤镜配置选项
     *
     * @param enableFilterConfig the enableFilterConfig to set
     */
    public void setEnableFilterConfig(boolean enableFilterConfig)
    {
        this.enableFilterConfig = enableFilterConfig;
    }

    /**
     * 是否记录最后一次滤镜使用状态
     *
     * @return the saveLastFilter
     */
    public boolean isSaveLastFilter()
    {
        return saveLastFilter;
    }

    /**
     * 是否记录最后一次滤镜使用状态
     *
     * @param saveLastFilter the saveLastFilter to set
     */
    public void setSaveLastFilter(boolean saveLastFilter)
    {
        this.saveLastFilter = saveLastFilter;
    }

    /**
     * 是否启动分组滤镜时，自动选择分组第一个
     *
     * @return the autoSelectGroupDefaultFilter
     */
    public boolean isAutoSelectGroupDefaultFilter()
    {
        return autoSelectGroupDefaultFilter;
    }

    /**
     * 是否启动分组滤镜时，自动选择分组第一个
     *
     * @param autoSelectGroupDefaultFilter the autoSelectGroupDefaultFilter to set
     */
    public void setAutoSelectGroupDefaultFilter(boolean autoSelectGroupDefaultFilter)
    {
        this.autoSelectGroupDefaultFilter = autoSelectGroupDefaultFilter;
    }

    /**
     * 手动聚焦视图布局ID (该视图必须继承自 TuFocusTouchView)
     *
     * @return the FocusTouchViewId
     */
    public int getFocusTouchViewId()
    {
        // An id of 0 means unset, and the default focus view layout id is then stored and
        // returned. configCamera passes this id to the adapter and then casts the created view to
        // TuFocusTouchView, so a custom layout must produce that type.
        if (focusTouchViewId == 0) focusTouchViewId = TuFocusTouchView.getLayoutId();
        return focusTouchViewId;
    }

    /**
     * 手动聚焦视图布局ID (该视图必须继承自 TuFocusTouchView)
     *
     * @param focusTouchViewId the focusTouchViewId to set
     */
    public void setFocusTouchViewId(int focusTouchViewId)
    {
        this.focusTouchViewId = focusTouchViewId;
    }

    /**
     * 指定相机显示宽度比例
     *
     * @return the cameraViewRatio
     */
    public float getCameraViewRatio()
    {
        // Negative ratios are clamped to 0 and the clamped value is stored; for example, -0.5
        // reads back as 0. Zero and positive values are returned unchanged.
        if (cameraViewRatio < 0) cameraViewRatio = 0;
        return cameraViewRatio;
    }

    /**
     * 指定相机显示宽度比例
     *
     * @param cameraViewRatio the cameraViewRatio to set
     */
    public void setCameraViewRatio(float cameraViewRatio)
    {
        this.cameraViewRatio = cameraViewRatio;
    }

    /**
     * 开启实时获取图片数据
     *
     * @return the outputImageData
     */
    public boolean isOutputImageData()
    {
        return outputImageData;
    }

    /**
     * 开启实时获取图片数据
     *
     * @param outputImageData the outputImageData to set
     */
    public void setOutputImageData(boolean outputImageData)
    {
        this.outputImageData = outputImageData;
    }

    /**
     * 是否禁用拍摄声音
     *
     * @return the disableCaptureSound
     */
    public boolean isDisableCaptureSound()
    {
        return disableCaptureSound;
    }

    /**
     * 是否禁用拍摄声音
     *
     * @param disableCaptureSound the disableCaptureSound to set
     */
    public void setDisableCaptureSound(boolean disableCaptureSound)
    {
        this.disableCaptureSound = disableCaptureSound;
    }

    /**
     * 设置媒体声音RAW资源ID
     *
     * @return the captureSoundRawId
     */
    public int getCaptureSoundRawId()
    {
        return captureSoundRawId;
    }

    /**
     * 设置媒体声音RAW资源ID
     *
     * @param captureSoundRawId the captureSoundRawId to set
     */
    public void setCaptureSoundRawId(int captureSoundRawId)
    {
        this.captureSoundRawId = captureSoundRawId;
    }

    /**
     * 自动释放相机, 开启此功能后，拍摄完成将自动调用 release() 方法，无需手动释放对象
     *
     * @return the autoReleaseAfterCaptured
     */
    public boolean isAutoReleaseAfterCaptured()
    {
        return autoReleaseAfterCaptured;
    }

    /**
     * 自动释放相机, 开启此功能后，拍摄完成将自动调用 release() 方法，无需手动释放对象
     *
     * @param autoReleaseAfterCaptured the autoReleaseAfterCaptured to set
     */
    public void setAutoReleaseAfterCaptured(boolean autoReleaseAfterCaptured)
    {
        this.autoReleaseAfterCaptured = autoReleaseAfterCaptured;
    }

    /**
     * 是否开启长按开始拍摄功能
     *
     * @return the enableLongTouchCapture
     */
    public boolean isEnableLongTouchCapture()
    {
        return enableLongTouchCapture;
    }

    /**
     * 是否开启长按开始拍摄功能
     *
     * @param enableLongTouchCapture the enableLongTouchCapture to set
     */
    public void setEnableLongTouchCapture(boolean enableLongTouchCapture)
    {
        this.enableLongTouchCapture = enableLongTouchCapture;
    }

    /**
     * 是否禁用聚焦提示声音
     *
     * @return the disableFocusBeep
     */
    public boolean isDisableFocusBeep()
    {
        return disableFocusBeep;
    }

    /**
     * 是否禁用聚焦提示声音
     *
     * @param disableFocusBeep the disableFocusBeep to set
     */
    public void setDisableFocusBeep(boolean disableFocusBeep)
    {
        this.disableFocusBeep = disableFocusBeep;
    }

    /**
     * 是否禁用连续聚焦模式
     */
    public boolean isDisableContinueFoucs()
    {
        return disableContinueFocus;
    }

    /**
     * 是否禁用连续聚焦模式
     *
     * @param disableContinueFocus the disableContinueFocus to set
     */
    public void setDisableContinueFoucs(boolean disableContinueFocus)
    {
        this.disableContinueFocus = disableContinueFocus;
    }

    /**
     * 是否统一相机拍摄的图片前后置参数，设置此参数为true，可以将前后置摄像头拍摄的图片处理为一样的品质
     *
     * @return unifiedParameters
     */

    public boolean isUnifiedParameters()
    {
        return unifiedParameters;
    }

    /**
     * 是否统一相机拍摄的图片前后置参数，设置此参数为true，可以将前后置摄像头拍摄的图片处理为一样的品质
     *
     * @param unifiedParameters
     */

    public void setUnifiedParameters(boolean unifiedParameters)
    {
        this.unifiedParameters = unifiedParameters;
    }

    /**
     * 相机预览画面压缩比 (0 - 1) 默认:0.75
     *
     * @return the previewEffectScale
     */
    public float getPreviewEffectScale()
    {
        // Keeps the scale within (0, 1]: 0 or any negative value falls back to 0.75, and anything
        // above 1 becomes 1. For example, 1.5 gives 1, -0.2 gives 0.75, and 0.4 stays 0.4. The
        // corrected value is written back to the field before configCamera hands it to the camera.
        if (previewEffectScale <= 0) previewEffectScale = 0.75f;
        else if (previewEffectScale > 1) previewEffectScale = 1;
        return previewEffectScale;
    }

    /**
     * 相机预览画面压缩比 (0 - 1) 默认:0.75
     *
     * @param previewEffectScale the previewEffectScale to set
     */
    public void setPreviewEffectScale(float previewEffectScale)
    {
        this.previewEffectScale = previewEffectScale;
    }

    /**
     * 效果遮罩视图 (都显示区域) 默认色值
     *
     * @return the regionViewColor
     */
    public int getRegionViewColor()
    {
        return regionViewColor;
    }

    /**
     * 效果遮罩视图 (都显示区域) 默认色值
     *
     * @param regionViewColor the regionViewColor to set
     */
    public void setRegionViewColor(int regionViewColor)
    {
        this.regionViewColor = regionViewColor;
    }

    /**
     * 是否显示拍摄参考线(默认: false)
     *
     * @params displayGuideLine
     */

    public void setDisplayGuideLine(boolean displayGuideLine)
    {
        // handleGuideLineButton flips this flag. configCamera passes its current value to the
        // adapter, and refreshGuideLineButton picks the selected or plain icon from it.
        this.displayGuideLine = displayGuideLine;
    }

    /**
     * 是否显示拍摄参考线(默认: false)
     *
     * @return boolean
     */
    public boolean isDisplayGuideLine()
    {
        return displayGuideLine;
    }

    /**
     * 是否禁用前置摄像头水平镜像 (默认: false)
     *
     * @return the disableMirrorFrontFacing
     */
    public boolean isDisableMirrorFrontFacing()
    {
        return disableMirrorFrontFacing;
    }

    /**
     * 是否禁用前置摄像头水平镜像 (默认: false)
     *
     * @param disableMirrorFrontFacing the disableMirrorFrontFacing to set
     */
    public void setDisableMirrorFrontFacing(boolean disableMirrorFrontFacing)
    {
        this.disableMirrorFrontFacing = disableMirrorFrontFacing;
    }

    /**
     * 是否开启滤镜历史记录
     *
     * @return the enableFiltersHistory
     */
    public boolean isEnableFiltersHistory()
    {
        return this.enableFiltersHistory;
    }

    /**
     * 是否开启滤镜历史记录
     *
     * @param enableFiltersHistory the enableFiltersHistory to set
     */
    public void setEnableFiltersHistory(boolean enableFiltersHistory)
    {
        this.enableFiltersHistory = enableFiltersHistory;
    }

    /**
     * 是否在滤镜栏目显示滤镜信息
     *
     * @return displayFiltersSubtitles
     */

    public boolean isDisplayFiltersSubtitles()
    {
        return displayFiltersSubtitles;
    }

    /**
     * 是否在滤镜栏目显示滤镜信息
     *
     * @param displayFiltersSubtitles
     */

    public void setDisplayFiltersSubtitles(boolean displayFiltersSubtitles)
    {
        this.displayFiltersSubtitles = displayFiltersSubtitles;
    }

    /**
     * 是否显示普通滤镜
     *
     * @return the enableNormalFilter
     */
    public boolean isEnableNormalFilter()
    {
        return this.enableNormalFilter;
    }

    /**
     * 是否显示普通滤镜
     *
     * @param enableNormalFilter the enableNormalFilter to set
     */
    public void setEnableNormalFilter(boolean enableNormalFilter)
    {
        this.enableNormalFilter = enableNormalFilter;
    }

    /**
     * 是否开启在线滤镜
     *
     * @return the enableOnlineFilter
     */
    public boolean isEnableOnlineFilter()
    {
        return this.enableOnlineFilter;
    }

    /**
     * 是否开启在线滤镜
     *
     * @param enableOnlineFilter the enableOnlineFilter to set
     */
    public void setEnableOnlineFilter(boolean enableOnlineFilter)
    {
        this.enableOnlineFilter = enableOnlineFilter;
    }

    /**
     * 在线滤镜Fragment Class  默认:TuFilterOnlineFragment.class
     *
     * @return FilterOnlineFragmentClazz
     */
    public Class<?> getOnlineFragmentClazz()
    {
        // Null falls back to the online filter fragment class and is stored. configGroupFilterView
        // passes this value to the filter view, so the view is never given null through this
        // getter.
        if (onlineFragmentClazz == null) onlineFragmentClazz = TuFilterOnlineFragment.class;
        return onlineFragmentClazz;
    }

    /**
     * 在线滤镜Fragment Class
     *
     * @params onlineFragmentClazz
     */

    public void setOnlineFragmentClazz(Class<?> onlineFragmentClazz)
    {
        this.onlineFragmentClazz = onlineFragmentClazz;
    }

    /**
     * 是否显示相册入口，默认为false
     *
     * @return the displayAlbumPoster
     */
    public boolean isDisplayAlbumPoster()
    {
        return this.displayAlbumPoster;
    }

    /**
     * 是否显示相册入口，默认为false
     *
     * @param displayAlbumPoster the displayAlbumPoster to set
     */
    public void setDisplayAlbumPoster(boolean displayAlbumPoster)
    {
        this.displayAlbumPoster = displayAlbumPoster;
    }

    /**
     * 是否开启人脸识别(默认: false)
     *
     * @return the enableFaceDetection
     */
    public boolean isEnableFaceDetection()
    {
        return enableFaceDetection;
    }

    /**
     * 是否开启人脸识别(默认: false)
     *
     * @param enableFaceDetection the enableFaceDetection to set
     */
    public void setEnableFaceDetection(boolean enableFaceDetection)
    {
        this.enableFaceDetection = enableFaceDetection;
    }

    /**
     * 是否支持音量按键拍摄
     *
     * @param enableCaptureWithVolumeKeys 是否支持音量按键拍摄
     */
    public void setEnableCaptureWithVolumeKeys(Boolean enableCaptureWithVolumeKeys)
    {
        // The boxed argument is unboxed into the primitive field. onActivityKeyDispatcher checks
        // this flag before treating the volume keys as a shutter.
        this.enableCaptureWithVolumeKeys = enableCaptureWithVolumeKeys;
    }

    /**
     * 是否支持音量按键拍摄照片
     *
     * @return the enableCaptureWithVolumeKeys
     */
    public boolean isEnableCaptureWithVolumeKeys()
    {
        return this.enableCaptureWithVolumeKeys;
    }

    /**
     * 是否启用编辑操作 (默认: false)
     *
     * @return the enablePreview
     */
    public boolean isEnablePreview()
    {
        return enablePreview;
    }

    /**
     * 是否启用编辑操作 (默认: false)
     *
     * @param enablePreview the enablePreview to set
     */
    public void setEnablePreview(boolean enablePreview)
    {
        this.enablePreview = enablePreview;
    }

    /**
     * 编辑预览控制器类 (默认: TuCameraPreviewFragment)
     *
     * @return the previewFragmentClazz
     */
    public Class<? extends TuCameraPreviewFragmentBase> getPreviewFragmentClazz()
    {
        // Null falls back to TuCameraPreviewFragment and is stored, so the null check in
        // notifyProcessing always passes once this getter has run. notifyProcessing creates the
        // class by reflection.
        if (previewFragmentClazz == null) previewFragmentClazz = TuCameraPreviewFragment.class;
        return previewFragmentClazz;
    }

    /**
     * 编辑预览控制器类 (默认: TuCameraPreviewFragment)
     *
     * @param previewFragmentClazz the previewFragmentClazz to set
     */
    public void setPreviewFragmentClazz(Class<? extends TuCameraPreviewFragmentBase> previewFragmentClazz)
    {
        this.previewFragmentClazz = previewFragmentClazz;
    }


    /**
     * 区域处理器
     *
     * @return the regionHandler
     */
    public RegionHandler getRegionHandler()
    {
        // Built on first use and then cached. It is an anonymous RegionDefaultHandler whose
        // recalculate maps the chosen aspect ratio to a region of the camera frame, expressed as
        // fractions. configCamera installs it on the adapter, so a handler given to
        // setRegionDefaultHander only matters if it is set before that.
        if (regionHandler == null)
        {
            regionHandler = new RegionDefaultHandler()
            {
                protected RectF recalculate(float ratio, TuSdkSize cameraSize)
                {
                    // A zero ratio, or a camera size that is null or not a valid size, yields the
                    // full frame (0,0)-(1,1), so nothing is cut away.
                    if (ratio == 0 || cameraSize == null || !cameraSize.isSize())
                        return new RectF(0f, 0f, 1f, 1f);

                    // 重设显示区域，去除顶部操作栏高度
                    TuSdkSize renderSize = TuSdkSize.create(cameraSize);
                    // The width is derived from the height so the size has the target aspect at
                    // full height. For a 1080x1920 camera size and ratio 0.75, renderSize becomes
                    // 1440x1920.
                    renderSize.width = (int) (cameraSize.height * ratio);
                    // The helper receives that target size and the whole camera rectangle in
                    // pixels. It returns frameRect, the pixel rectangle from which the fractions
                    // below are computed.
                    Rect frameRect = RectHelper.makeRectWithAspectRatioInsideRect(
                            renderSize, new Rect(0, 0, cameraSize.width, cameraSize.height));
                    // The config bar's height is read on every recalculation. Android reports a
                    // height of 0 before the bar has been laid out, so no offset applies until
                    // then.
                    float bottomMargin = getConfigBar().getHeight();

                    // Left and right are fractions of the width, top and bottom fractions of the
                    // height.
                    float left = (float) frameRect.left / cameraSize.width;
                    float right = (float) frameRect.right / cameraSize.width;
                    // Subtracting the same bar height from both top and bottom moves the region up
                    // without changing its height. For example, with frameRect top 240, bottom
                    // 1680, bar height 120 and camera height 1920, top is (240-120)/1920 = 0.0625
                    // and bottom is 1560/1920 = 0.8125.
                    float top = (frameRect.top - bottomMargin) / cameraSize.height;
                    float bottom = (frameRect.bottom - bottomMargin) / cameraSize.height;
                    return new RectF(left, top, right, bottom);
                }
            };
        }
        return regionHandler;
    }

    /**
     * 区域处理器
     *
     * @param handler new RegionDefaultHandler()
     */
    public void setRegionDefaultHander(RegionHandler handler)
    {
        // Only replaces the cached field. A handler already given to the adapter by configCamera
        // stays in place until configCamera runs again.
        regionHandler = handler;
    }

    /** 根视图 */
    private RelativeLayout cameraView;

    /**
     * 根视图
     *
     * @return the cameraView
     */
    public RelativeLayout getCameraView()
    {
        if (cameraView == null)
        {
            // The looked-up view is cached. If the id is not in the layout, the field stays null
            // and the lookup is repeated on every call.
            cameraView = this.getViewById("lsq_cameraView");
        }
        return cameraView;
    }

    /** 顶部控制条 */
    private ViewGroup configBar;

    /**
     * 顶部控制条
     *
     * @return the configBar
     */
    public ViewGroup getConfigBar()
    {
        if (configBar == null)
        {
            // The bar's measured height is also used as the vertical offset in the region
            // handler's recalculate.
            configBar = this.getViewById("lsq_configBar");
        }
        return configBar;
    }

    /** 关闭按钮 */
    private TuSdkImageButton closeButton;

    /**
     * 关闭按钮
     *
     * @return the closeButton
     */
    public TuSdkImageButton getCloseButton()
    {
        if (closeButton == null)
        {
            // Like the other control getters, this binds viewClickListener the first time it finds
            // the view, so every tap reaches dispatcherViewClick. loadView calls the getters early
            // so those bindings exist before the user can tap.
            closeButton = this.getViewById("lsq_closeButton");
            if (closeButton != null)
            {
                // The button's current drawable has its color filter cleared and is set again, so
                // the close icon is drawn without a tint.
                Drawable drawable = closeButton.getDrawable();
                drawable.clearColorFilter();
                closeButton.setImageDrawable(drawable);
                closeButton.setOnClickListener(viewClickListener);
            }
        }
        return closeButton;
    }

    /** 闪光灯按钮 */
    private TuSdkImageButton flashButton;

    /**
     * 闪光灯按钮
     *
     * @return the flashButton
     */
    public TuSdkImageButton getFlashButton()
    {
        if (flashButton == null)
        {
            // A tap opens the flash mode menu through handleFlashButton. onCameraStateChangedImpl
            // disables this button and swaps in a disabled icon when flash cannot be used.
            flashButton = this.getViewById("lsq_flashButton");
            if (flashButton != null)
            {
                flashButton.setOnClickListener(viewClickListener);
            }
        }
        return flashButton;
    }

    /** 切换摄像头按钮 */
    private TuSdkImageButton switchButton;

    /**
     * 切换摄像头按钮
     *
     * @return the switchButton
     */
    public TuSdkImageButton getSwitchButton()
    {
        if (switchButton == null)
        {
            // loadView shows this button only when CameraHelper reports more than one camera. A
            // tap goes to handleSwitchButton, which covers the preview first.
            switchButton = this.getViewById("lsq_switchButton");
            if (switchButton != null)
            {
                switchButton.setOnClickListener(viewClickListener);
            }
        }
        return switchButton;
    }

    /** 分辨按钮容器 */
    private ViewGroup ratioWrapBar;

    /**
     * 分辨按钮容器
     *
     * @return the ratioWrapBar
     */
    public ViewGroup getRatioWrapBar()
    {
        // Holds the ratio buttons and the spacers built by buildRatioButtons. The container itself
        // gets no listener; each button uses ratioClickListener instead.
        if (ratioWrapBar == null) ratioWrapBar = this.getViewById("lsq_ratioWrapBar");
        return ratioWrapBar;
    }

    /** 参考线按钮 */
    private TuSdkImageButton guideLineButton;

    public TuSdkImageButton getGuideLineButton()
    {
        if (guideLineButton == null)
        {
            // This control may be absent from the layout, so refreshGuideLineButton and
            // onOrientationChanged check it for null before using it.
            guideLineButton = this.getViewById("lsq_guideLineButton");
            if (guideLineButton != null)
            {
                guideLineButton.setOnClickListener(viewClickListener);
            }
        }
        return guideLineButton;
    }

    /** 相册视图 */
    private TuSdkImageView albumPosterView;

    /**
     * 相册视图
     *
     * @return the albumPosterView
     */
    public TuSdkImageView getAlbumPosterView()
    {
        if (albumPosterView == null)
        {
            // loadView shows this view only when displayAlbumPoster is set. A tap asks the
            // delegate to open the album through onTuAlbumDemand.
            albumPosterView = this.getViewById("lsq_albumPosterView");
            if (albumPosterView != null)
            {
                albumPosterView.setOnClickListener(viewClickListener);
            }
        }
        return albumPosterView;
    }

    /** 滤镜视图 */
    private TuCameraFilterView groupFilterView;

    /**
     * 滤镜视图
     *
     * @return the groupFilterView
     */
    public TuCameraFilterView getGroupFilterView()
    {
        if (groupFilterView == null)
        {
            // Configuration and the delegate are applied only on this first successful lookup.
            // Settings changed later through the setters therefore do not reach the filter view
            // unless configGroupFilterView is called again.
            groupFilterView = this.getViewById("lsq_group_filter_view");
            if (groupFilterView != null)
            {
                this.configGroupFilterView(groupFilterView);
                groupFilterView.setDelegate(filterViewDelegate);
            }
        }
        return groupFilterView;
    }

    /**
     * 配置滤镜组件视图
     *
     * @param view 滤镜组件视图
     */
    protected void configGroupFilterView(GroupFilterBaseView view)
    {
        // A null view is ignored. The calls below copy the fragment's current filter settings one
        // to one into the view; they run on first lookup, before loadFilterView triggers
        // loadFilters.
        if (view == null) return;
        view.setGroupFilterCellWidth(this.getGroupFilterCellWidth());
        // 指定滤镜列表高度
        view.setFilterBarHeight(this.getFilterBarHeight());
        // 分组视图单元布局ID (如未设置 groupFilterCellWidth，高度将根据布局计算)
        view.setGroupTableCellLayoutId(this.getGroupTableCellLayoutId());
        // 滤镜视图单元布局ID (如未设置 groupFilterCellWidth，高度将根据布局计算)
        view.setFilterTableCellLayoutId(this.getFilterTableCellLayoutId());
        // 设置指定显示的滤镜组
        view.setFilterGroup(this.getFilterGroup());
        // 是否记录最后一次滤镜使用状态
        view.setSaveLastFilter(this.isSaveLastFilter());
        // 如果不记录最后的滤镜设置，则每次选中分组滤镜时，选择分组的第一个
        view.setAutoSelectGroupDefaultFilter(this.isAutoSelectGroupDefaultFilter());
        // 指定是否需要滤镜历史记录
        view.setEnableHistory(this.isEnableFiltersHistory());
        // 是否在滤镜栏目显示滤镜信息
        view.setDisplaySubtitles(this.isDisplayFiltersSubtitles());
        // 指定Activity
        view.setActivity(this.getActivity());
        //设置是否显示普通滤镜
        view.setEnableNormalFilter(this.isEnableNormalFilter());
        //设置是否显示在线滤镜
        view.setEnableOnlineFilter(this.isEnableOnlineFilter());
        //设置在线滤镜fragment class
        view.setOnlineFragmentClazz(this.getOnlineFragmentClazz());
    }

    /** 底部工具条 */
    private RelativeLayout bottomBar;

    /**
     * 底部工具条
     *
     * @return the bottomBar
     */
    public RelativeLayout getBottomBar()
    {
        if (bottomBar == null)
        {
            // handleFilterButton fades this bar's alpha to 0 when the filter groups are shown, and
            // onGroupFilterHidden fades it back to 1. loadFilterView also makes it transparent
            // when the filter list starts visible.
            bottomBar = this.getViewById("lsq_bottomBar");
        }
        return bottomBar;
    }

    /** 拍摄按钮 */
    private TuSdkImageButton captureButton;

    /**
     * 拍摄按钮
     *
     * @return the captureButton
     */
    public TuSdkImageButton getCaptureButton()
    {
        if (captureButton == null)
        {
            // Taps go to the base class's handleCaptureButton. The filter delegate also calls that
            // method when an item is picked while the group list is shown.
            captureButton = this.getViewById("lsq_captureButton");
            if (captureButton != null)
            {
                captureButton.setOnClickListener(viewClickListener);
            }
        }
        return captureButton;
    }

    /** 滤镜列表按钮 */
    private TuSdkImageButton filterButton;

    /**
     * 滤镜列表按钮
     *
     * @return the filterButton
     */
    public TuSdkImageButton getFilterButton()
    {
        if (filterButton == null)
        {
            // loadView makes this button visible only when filters are enabled. A tap shows the
            // group view and fades the bottom bar out.
            filterButton = this.getViewById("lsq_filterButton");
            if (filterButton != null)
            {
                filterButton.setOnClickListener(viewClickListener);
            }
        }
        return filterButton;
    }

    /** 闪光灯视图 */
    private RelativeLayout flashView;

    /**
     * 闪光灯视图
     *
     * @return the flashView
     */
    public RelativeLayout getFlashView()
    {
        if (flashView == null)
        {
            // This is the flash menu overlay. It is hidden by default and on every mode change,
            // and a tap on the overlay itself also hides it through handleFlashView.
            flashView = this.getViewById("lsq_flashView");
            if (flashView != null)
            {
                flashView.setOnClickListener(viewClickListener);
            }
        }
        return flashView;
    }

    /**
     * 闪光灯类型容器
     *
     * @return the flashWrapView
     */
    public LinearLayout getFlashWrapView()
    {
        // Unlike the other views, this one is not cached and is looked up on every call.
        // initCameraView reads its layout params to position the flash menu.
        return this.getViewById("lsq_flashWrapView");
    }

    /** 闪光灯自动类型按钮 */
    private TuSdkTextButton flashModelAuto;

    /**
     * 闪光灯自动类型按钮
     *
     * @return the flashModelAuto
     */
    public TuSdkTextButton getFlashModelAuto()
    {
        if (flashModelAuto == null)
        {
            // handleFlashModel recolors and re-icons all three mode buttons on every mode change,
            // so each of them is expected to exist in the layout.
            flashModelAuto = this.getViewById("lsq_flash_model_auto");
            if (flashModelAuto != null)
            {
                flashModelAuto.setOnClickListener(viewClickListener);
            }
        }
        return flashModelAuto;
    }

    /** 闪光灯开启类型按钮 */
    private TuSdkTextButton flashModelOpen;

    /**
     * 闪光灯开启类型按钮
     *
     * @return the flashModelOpen
     */
    public TuSdkTextButton getFlashModelOpen()
    {
        if (flashModelOpen == null)
        {
            flashModelOpen = this.getViewById("lsq_flash_model_open");
            if (flashModelOpen != null)
            {
                flashModelOpen.setOnClickListener(viewClickListener);
            }
        }
        return flashModelOpen;
    }

    /** 闪光灯关闭类型按钮 */
    private TuSdkTextButton flashModelOff;

    /**
     * 闪光灯关闭类型按钮
     *
     * @return the flashModelOff
     */
    public TuSdkTextButton getFlashModelOff()
    {
        if (flashModelOff == null)
        {
            flashModelOff = this.getViewById("lsq_flash_model_off");
            if (flashModelOff != null)
            {
                flashModelOff.setOnClickListener(viewClickListener);
            }
        }
        return flashModelOff;
    }

    /** 初始显示视图 */
    private ImageView startingView;

    /**
     * 初始显示视图
     *
     * @return the startingView
     */
    public ImageView getStartingView()
    {
        if (startingView == null)
        {
            // Covers the preview while the camera delivers no frames. It is shown on pause and on
            // camera switch, and hidden again when the camera reports StateStarted.
            startingView = this.getViewById("lsq_startingView");
            if (startingView != null)
            {
                startingView.setOnClickListener(viewClickListener);
            }
        }
        return startingView;
    }

    /**
     * 点击事件
     */
    protected void dispatcherViewClick(View view)
    {
        // Each branch compares the clicked view's id with a control returned by its getter and
        // stops at the first match, so two controls sharing an id always go to the earlier branch.
        // Calling the getters here may also perform a control's first lookup.
        if (equalViewIds(view, this.getCloseButton()))
        {
            this.handleCloseButton();
        }
        else if (equalViewIds(view, this.getFlashButton()))
        {
            this.handleFlashButton();
        }
        else if (equalViewIds(view, this.getGuideLineButton()))
        {
            this.handleGuideLineButton();
        }
        else if (equalViewIds(view, this.getSwitchButton()))
        {
            this.handleSwitchButton();
        }
        else if (equalViewIds(view, this.getCaptureButton()))
        {
            this.handleCaptureButton();
        }
        else if (equalViewIds(view, this.getFilterButton()))
        {
            this.handleFilterButton();
        }
        else if (equalViewIds(view, this.getFlashView()))
        {
            this.handleFlashView();
        }
        else if (equalViewIds(view, this.getFlashModelAuto()))
        {
            // The three menu entries map to Auto, On and Off. handleFlashModel then closes the
            // menu and updates the text colors and icons.
            this.handleFlashModel(CameraFlash.Auto);
        }
        else if (equalViewIds(view, this.getFlashModelOpen()))
        {
            this.handleFlashModel(CameraFlash.On);
        }
        else if (equalViewIds(view, this.getFlashModelOff()))
        {
            this.handleFlashModel(CameraFlash.Off);
        }
        else if (equalViewIds(view, this.getAlbumPosterView()))
        {
            // Without a delegate, an album tap does nothing.
            if (this.getDelegate() != null) this.getDelegate().onTuAlbumDemand(this);
        }
    }

    /**
     * 加载视图
     *
     * @param container 根视图容器
     */
    @Override
    protected void loadView(ViewGroup container)
    {
        // The base class loads first so that getViewById can find views in the inflated container.
        super.loadView(container);

        this.getCameraView();

        this.getConfigBar();

        this.getCloseButton();

        // Applying the stored default mode here marks the matching menu entry and sets the flash
        // button icon before the camera starts. It also looks up and binds the three mode buttons
        // through their getters.
        this.handleFlashModel(this.getDefaultFlashMode());
        // 摄像头个数
        this.showViewIn(this.getSwitchButton(), CameraHelper.cameraCounts() > 1);

        this.getBottomBar();

        this.getCaptureButton();

        // The first lookup also configures the filter view and attaches filterViewDelegate.
        this.getGroupFilterView();

        // 决定是否显示滤镜按钮
        this.showViewIn(this.getFilterButton(), this.isEnableFilters());

        // 决定是否显示相册视图
        this.showViewIn(this.getAlbumPosterView(), this.isDisplayAlbumPoster());

        // 默认闪光灯视图隐藏
        this.showViewIn(this.getFlashView(), false);

        // These getters run only to look up the views and attach the click listener now.
        this.getFlashModelAuto();

        this.getFlashModelOpen();

        this.getFlashModelOff();

        this.getStartingView();

        // 设置默认不显示
        if (this.getGroupFilterView() != null)
        {
            // The filter view starts fully transparent, and loadFilterView later sets its alpha
            // according to showFilterDefault. The alpha also gates the fling handler, which
            // switches or hides groups only when alpha is above 0.
            ViewCompat.setAlpha(this.getGroupFilterView(), 0f);
        }
        // 设置参考线
        this.refreshGuideLineButton();

    }

    /**
     * 视图开始加载
     *
     * @param container 根视图容器
     */
    @Override
    protected void viewDidLoad(ViewGroup container)
    {
        super.viewDidLoad(container);
        this.getAlbumPosterView();
        // When the permissions are already held, initCameraView is posted through ThreadHelper
        // with zero delay instead of running inline. Otherwise the permission request's outcome
        // arrives later in onPermissionGrantedResult.
        if (this.hasRequiredPermission())
        {
            ThreadHelper.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    initCameraView();
                }
            }, 0);
        }
        else
        {
            this.requestRequiredPermissions();
        }

    }

    /**
     * 权限动态申请回调 (查看是否启用了所有必须权限)
     *
     * @param enableAllRequiredPermission 是否启用了所有必须权限
     */

    protected void onPermissionGrantedResult(boolean enableAllRequiredPermission)
    {
        // When every permission is granted, camera setup is posted the same way as in viewDidLoad,
        // and the method returns early so no alert is shown.
        if (enableAllRequiredPermission)
        {
            ThreadHelper.post(new Runnable()
            {
                public void run()
                {
                    initCameraView();
                }
            });
            return;
        }

        // On refusal, an alert says that camera access is missing, naming the app, and offers
        // close and settings buttons. What those buttons do is left to the inherited
        // permissionAlertDelegate.
        String content = TuSdkContext.getString("lsq_carema_no_access", ContextUtils.getAppName(getContext()));
        TuSdkViewHelper.alert(this.permissionAlertDelegate, getContext(),
                TuSdkContext.getString("lsq_carema_alert_title"), content,
                TuSdkContext.getString("lsq_button_close"), TuSdkContext.getString("lsq_button_setting"));
    }

    /**
     * 加载相机视图
     */
    @Override
    protected void initCameraView()
    {
        // The base setup runs first; the steps below then use the camera, for example the focus
        // view taken from getCamera().adapter().
        super.initCameraView();

        this.loadFilterView();

        this.loadAlbumPosterImage();

        // The next lines compute a margin for the flash menu from the screen width, a 12 dp side
        // margin and 44 dp buttons. Integer division applies throughout. Example at 1080 px wide
        // with density 3: margin 36 and button 132, so (1080 - 72 - 660) / 4 = 87, plus 198 is
        // 285, plus 36 is 321.
        TuSdkSize screenSize = ContextUtils.getDisplaySize(getActivity());
        int marginLeft = TuSdkContext.dip2px(12);
        int flashButtonWidth = TuSdkContext.dip2px(44);
        // 距离屏幕右边间距 = 屏幕宽度 - 边距 - (按钮总宽度 - 按钮间隔)
        int flashLeftMargin = (screenSize.width - marginLeft * 2 - flashButtonWidth * 5) / 4;
        flashLeftMargin += flashButtonWidth * 3 / 2;
        flashLeftMargin += marginLeft;
        RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) this.getFlashWrapView().getLayoutParams();
        // Half the wrapper's width is subtracted; for a 300 px wide wrapper, 321 - 150 = 171.
        // setMargins takes left, top, right and bottom in that order, so this value becomes the
        // right margin, and the top margin is one button width.
        flashLeftMargin -= flashParams.width / 2;
        flashParams.setMargins(0, flashButtonWidth, flashLeftMargin, 0);

        // 滤镜分组切换回调
        this.gestureDetector = new GestureDetectorCompat(this.getActivity(), new GestureDetector.SimpleOnGestureListener()
        {
            public boolean onFling(MotionEvent e1, MotionEvent event, float velocityX, float velocityY)
            {
                // Only flings where the horizontal speed is larger than the vertical speed are
                // handled. Mostly vertical flings return false and are not consumed.
                boolean horizontalFling = Math.abs(velocityX) > Math.abs(velocityY);
                if (!horizontalFling) return false;

                // 向右滑动显示
                if (velocityX > 0)
                {
                    // 在弹出的情况下才进行切换操作
                    if (getGroupFilterView().getAlpha() > 0)
                    {
                        getGroupFilterView().previousGroup();
                    }
                    // A right fling is reported as consumed whether or not a group change
                    // happened.
                    return true;
                }

                // 如果向左滑动，则隐藏滤镜列表
                if (getGroupFilterView().getAlpha() > 0)
                    getGroupFilterView().hidGroupViewAnimated(0.1f);

                // A left fling hides the list if it is visible, but returns false so the event is
                // not counted as consumed.
                return false;
            }
        });

        // This replaces any touch listener the focus view already had. It relies on
        // gestureDetector having been assigned just above.
        this.getCamera().adapter().getFocusTouchView().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // 未被手势消耗的触摸交给聚焦视图自身处理
                return gestureDetector.onTouchEvent(event);
            }
        });

        // 创建分辨率按钮
        buildRatioButtons();

        // With the default three ratio types, the bar stays visible. Hiding applies only when a
        // subclass's ratioTypes returns a single entry.
        if (this.ratioTypes().length == 1)
        {
            this.showViewIn(this.getRatioWrapBar(), false);
        }
        // 设置默认选择
        this.setCurrentRatioType(ratioTypes()[0]);
    }

    /**
     * 加载滤镜视图
     */
    protected void loadFilterView()
    {
        // Without a filter view in the layout there is nothing to load.
        if (this.getGroupFilterView() == null) return;

        if (!this.isEnableFilters())
        {
            // With filters disabled, the view is marked as not shown and loadFilters is never
            // called.
            this.getGroupFilterView().setDefaultShowState(false);
            return;
        }

        // 设置默认不显示
        if (this.isShowFilterDefault())
        {
            // When the list should show at once, the bottom bar is made transparent and the filter
            // view fades from its initial alpha 0 to 1 over 300 ms. Passing null clears any
            // listener left on the view's animator.
            ViewCompat.setAlpha(this.getBottomBar(), 0f);
            // 设置默认显示滤镜列表
            ViewCompat.animate(this.getGroupFilterView())
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(null);
        }
        else
        {
            // Otherwise the view is made opaque and its show state is set to false, leaving
            // display to the view itself and to showGroupView from the filter button.
            ViewCompat.setAlpha(this.getGroupFilterView(), 1f);
            // 设置默认不显示
            this.getGroupFilterView().setDefaultShowState(false);
        }
        // Both enabled branches load the filters.
        this.getGroupFilterView().loadFilters();
    }

    /**
     * 加载相册视图
     */
    protected void loadAlbumPosterImage()
    {
        // When the album poster is off, no media query is made and the view keeps what the layout
        // gives it.
        if (!this.isDisplayAlbumPoster()) return;

        // Albums come from the device's media database. The first album whose title equals
        // "Camera", ignoring case, is used, and the loop stops there.
        final ArrayList<AlbumSqlInfo> albums = ImageSqlHelper.getAlbumList(this.getActivity());
        boolean hasPoster = false;
        AlbumSqlInfo album = null;
        // 查询相机相册组
        if (albums != null)
        {
            for (int i = 0, j = albums.size(); i < j; i++)
            {
                AlbumSqlInfo cAlbum = albums.get(i);
                if ("Camera".equalsIgnoreCase(cAlbum.title))
                {
                    album = cAlbum;
                    break;
                }
            }
        }

        // 查询相册图片
        final TuSdkImageView posterView = this.getAlbumPosterView();
        if (album != null)
        {
            // Only the first entry of the album's photo list becomes the thumbnail, in the order
            // getPhotoList returns.
            final ArrayList<ImageSqlInfo> photos = ImageSqlHelper.getPhotoList(this.getActivity(), album.id);
            if (photos != null && photos.size() > 0)
            {
                // hasPoster is set before the background decode runs, so whether the placeholder
                // below is used depends only on the query finding a photo, not on the decode
                // succeeding.
                hasPoster = true;
                final ImageSqlInfo photo = photos.get(0);
                posterView.setScaleType(ImageView.ScaleType.CENTER);
                // 异步加载
                ThreadHelper.runThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Decoding and cropping run on a worker thread at 34 dp. Only the final
                        // setImageBitmap is posted back with runOnUiThread, because Android views
                        // may only be changed on the UI thread.
                        int photoSize = TuSdkContext.dip2px(34);
                        Bitmap newBitmap = BitmapHelper.getBitmap(photo, photoSize, false);
                        newBitmap = BitmapHelper.imageCorp(newBitmap, 1);

                        final Bitmap ret = newBitmap;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getAlbumPosterView().setImageBitmap(ret);
                            }
                        });
                    }
                });
            }
        }

        // 没有找到封面
        if (!hasPoster)
        {
            // This is the fallback when there is no camera album or the album has no photos: a
            // placeholder drawable on the album cover background color, centered.
            Drawable drawable = TuSdkContext.getDrawable("lsq_style_default_camera_album_poster_empty");
            posterView.setBackgroundColor(TuSdkContext.getColor("lsq_background_album_cover"));
            posterView.setScaleType(ImageView.ScaleType.CENTER);
            posterView.setImageDrawable(drawable);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Capture restarts only when the fragment is not marked as paused and a camera object
        // exists.
        if (!isFragmentPause() && this.getCamera() != null)
        {
            // 恢复摄像
            this.getCamera().startCameraCapture();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The starting view is shown before capture stops so the preview area is covered.
        // onCameraStateChangedImpl hides it again when the camera reports StateStarted.
        if (this.getCamera() != null)
        {
            this.showViewIn(this.getStartingView(), true);
            // 停止摄像
            this.getCamera().stopCameraCapture();
        }
    }

    /**
     * 配置相机 (当相机初始化成功后加载)
     *
     * @param camera 相机接口
     */
    protected void configCamera(TuSdkStillCameraInterface camera)
    {
        // Copies every camera-related setting onto the camera or its adapter. Setters called after
        // this runs are not pushed to the camera by this class unless configCamera runs again.
        camera.setOutputSize(this.getOutputSize());
        camera.adapter().setRegionRatio(this.getCurrentRatio());
        // The focus view id is applied before the view is fetched and cast on the next line, and
        // that cast requires the configured layout to create a TuFocusTouchView.
        camera.adapter().setFocusTouchView(this.getFocusTouchViewId());
        TuFocusTouchView focus = (TuFocusTouchView) camera.adapter().getFocusTouchView();
        if (focus != null)
        {
            // 设置引导线粗细
            focus.getGuideRegionView().setGuideLineHeight(16);
            // The guide region always gets the fixed values 16 for line height and 8 for offset,
            // regardless of the other settings.
            focus.getGuideRegionView().setGuideLineOffset(8);
        }
        camera.adapter().setEnableLongTouchCapture(this.isEnableLongTouchCapture());
        camera.adapter().setDisableFocusBeep(this.isDisableFocusBeep());
        camera.adapter().setDisableContinueFoucs(this.isDisableContinueFoucs());
        camera.adapter().setOutputImageData(this.isOutputImageData());
        camera.adapter().setDisableCaptureSound(this.isDisableCaptureSound());
        camera.adapter().setCaptureSoundRawId(this.getCaptureSoundRawId());
        camera.setAutoReleaseAfterCaptured(this.isAutoReleaseAfterCaptured());
        camera.setUnifiedParameters(this.isUnifiedParameters());
        camera.setPreviewEffectScale(this.getPreviewEffectScale());
        camera.adapter().setRegionViewColor(this.getRegionViewColor());
        camera.adapter().setDisplayGuideLine(this.isDisplayGuideLine());
        camera.adapter().setEnableFilterConfig(this.isEnableFilterConfig());
        camera.setDisableMirrorFrontFacing(this.isDisableMirrorFrontFacing());
        camera.setEnableFaceDetection(this.isEnableFaceDetection());

        // The region handler is installed last. getRegionHandler builds the default handler at
        // this point if none was set.
        this.getCamera().adapter().setRegionHandler(this.getRegionHandler());
    }

    /**
     * 监听屏幕方向改变
     *
     * @param newOrientation 新的屏幕方向
     */
    public void onOrientationChanged(InterfaceOrientation newOrientation)
    {
        // Each button rotates to the new orientation over 200 ms. The guide line button is
        // optional, so it is checked for null.
        AnimHelper.rotateAnimation(this.getFilterButton(), newOrientation, 200);
        AnimHelper.rotateAnimation(this.getFlashButton(), newOrientation, 200);
        AnimHelper.rotateAnimation(this.getSwitchButton(), newOrientation, 200);

        if (this.getGuideLineButton() != null)
            AnimHelper.rotateAnimation(this.getGuideLineButton(), newOrientation, 200);

        // Only TuSdkImageButton children are rotated, which skips the plain spacer views that
        // buildRatioButtons inserts between the buttons.
        for (int i = 0; i < this.getRatioWrapBar().getChildCount(); i++)
        {
            View childView = this.getRatioWrapBar().getChildAt(i);
            if (childView != null && childView instanceof TuSdkImageButton)
            {
                AnimHelper.rotateAnimation(childView, newOrientation, 200);
            }
        }
    }

    /**
     * 相机状态改变事件
     *
     * @param camera 相机接口
     * @param state  相机状态
     */
    protected void onCameraStateChangedImpl(TuSdkStillCameraInterface camera, CameraState state)
    {
        // After a capture, the hub shows a processing status until notifyProcessing shows the
        // completion message.
        if (state == CameraState.StateCaptured)
        {
            this.hubStatus(this.getResString("lsq_carema_image_process"));
        }
        else if (state == CameraState.StateStarted)
        {
            // Once the camera has started, the cover view is hidden and the flash menu is closed.
            this.showViewIn(this.getStartingView(), false);
            this.showViewIn(this.getFlashView(), false);

            // 是否支持闪光灯
            if (camera.canSupportFlash() && camera.isBackFacingCameraPresent())
            {
                // When flash is usable on the back camera, the stored default mode is applied
                // again, so a restart or a switch back keeps the user's last flash choice.
                this.handleFlashModel(this.getDefaultFlashMode());
                this.getFlashButton()
                        .setEnabled(true);
            }
            else
            {
                // Otherwise the flash button gets a disabled icon with its tint cleared, as for
                // the close button, and is disabled.
                Drawable drawable = TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_disable");
                drawable.clearColorFilter();
                this.getFlashButton().setImageDrawable(drawable);
                this.getFlashButton().setEnabled(false);
            }

            this.canSaveFile();
        }
    }

    /**
     * 拍摄完成后提交异步任务
     *
     * @param camera 相机接口
     */
    protected void onCameraTakedPictureImpl(TuSdkStillCameraInterface camera, final TuSdkResult result)
    {
        // Processing and any saving run on a worker thread, so the UI thread is free while the
        // image is handled.
        ThreadHelper.runThread(new Runnable()
        {
            @Override
            public void run()
            {
                // 异步处理并按需保存
                asyncProcessingIfNeedSave(result);
            }
        });
    }

    /**
     * 通知相片处理完成
     */
    protected void notifyProcessing(TuSdkResult result)
    {
        // Called once processing is done; the hub's processing status is replaced by a completion
        // message.
        this.hubSuccess(this.getResString("lsq_carema_image_process_completed"));

        // 是否启用预览编辑
        if (this.isEnablePreview() && this.getPreviewFragmentClazz() != null)
        {
            // The class is created by reflection and cast to TuCameraPreviewFragment, so a custom
            // previewFragmentClazz must extend that class. The result's image, album record and
            // temp file are handed over before the fragment is pushed.
            TuCameraPreviewFragment fragment = (TuCameraPreviewFragment) ReflectUtils.classInstance(this.getPreviewFragmentClazz());
            fragment.setImage(result.image);
            // 相册操作对象
            fragment.setImageSqlInfo(result.imageSqlInfo);
            fragment.setTempFilePath(result.imageFile);
            fragment.setPreviewDelegate(new TuCameraPreviewFragment.TuCameraPreviewFragmentDelegate()
            {
                @Override
                public void onCameraPreviewReTakedPicture(TuCameraPreviewFragment fragment)
                {
                    // Retake pops the preview and returns to the camera.
                    fragment.popFragment();
                }

                @Override
                public void onCameraPreviewEdit(TuCameraPreviewFragment fragment, TuSdkResult result)
                {
                    // Confirming closes the activity first. The capture callback then receives the
                    // result passed by the preview, not the one originally captured.
                    fragment.dismissActivity();
                    if (getDelegate() != null)
                        getDelegate().onTuCameraFragmentCaptured(TuCameraFragment.this, result);
                }
            });
            pushFragment(fragment);
        }
        else
        {
            // 回调绑定代理
            if (this.getDelegate() != null)
                this.getDelegate().onTuCameraFragmentCaptured(this, result);
        }
    }

    /**
     * 拍摄结束后异步执行
     */
    protected boolean asyncNotifyProcessing(TuSdkResult result)
    {
        // With no delegate, the method reports that no asynchronous handling took place by
        // returning false.
        if (this.delegate == null) return false;

        // The delegate's return value tells the caller whether the delegate took over the result
        // asynchronously.
        return this.delegate.onTuCameraFragmentCapturedAsync(this, result);
    }

    @Override
    protected void handleFlashModel(CameraFlash flashMode)
    {
        // Choosing any mode first fades the flash menu out.
        this.handleFlashView();

        // The mode is stored before the null check, so a null input is still kept and later reads
        // back as Off through getDefaultFlashMode.
        this.setDefaultFlashMode(flashMode);

        if (flashMode == null) return;

        // The chosen entry's text turns the theme blue and the other two turn white; for example,
        // Auto makes only the auto button blue.
        this.getFlashModelOpen()
                .setTextColor(
                        flashMode == CameraFlash.On ? TuSdkContext.getColor("lsq_color_blue") : 0xFFFFFFFF);
        this.getFlashModelOff()
                .setTextColor(
                        flashMode == CameraFlash.Off ? TuSdkContext.getColor("lsq_color_blue") : 0xFFFFFFFF);
        this.getFlashModelAuto()
                .setTextColor(
                        flashMode == CameraFlash.Auto ? TuSdkContext.getColor("lsq_color_blue") : 0xFFFFFFFF);

        // Each entry's left compound drawable switches between its selected and plain variant, so
        // exactly one entry shows the selected icon.
        this.getFlashModelOpen().setCompoundDrawables(TuSdkContext.getDrawable(flashMode == CameraFlash.On
                ? "lsq_geev2_style_default_camera_flash_on_selected"
                : "lsq_geev2_style_default_camera_flash_on"), null, null, null);
        this.getFlashModelOff().setCompoundDrawables(TuSdkContext.getDrawable(flashMode == CameraFlash.Off
                ? "lsq_geev2_style_default_camera_flash_off_selected"
                : "lsq_geev2_style_default_camera_flash_off"), null, null, null);
        this.getFlashModelAuto().setCompoundDrawables(TuSdkContext.getDrawable(flashMode == CameraFlash.Auto
                ? "lsq_geev2_style_default_camera_flash_auto_selected"
                : "lsq_geev2_style_default_camera_flash_auto"), null, null, null);
        // The main flash button shows the plain icon of the chosen mode. A mode other than On, Off
        // or Auto leaves its icon unchanged.
        if (flashMode == CameraFlash.On)
        {
            this.getFlashButton().setImageDrawable(TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_on"));
        }
        if (flashMode == CameraFlash.Off)
        {
            this.getFlashButton().setImageDrawable(
                    TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_off"));
        }
        if (flashMode == CameraFlash.Auto)
        {
            this.getFlashButton().setImageDrawable(
                    TuSdkContext.getDrawable("lsq_geev2_style_default_camera_flash_auto"));
        }

        // The base class applies the mode only after all the visuals have been updated.
        super.handleFlashModel(flashMode);
    }

    protected void handleFlashView()
    {
        // Fades the flash menu out. It is called on every mode change, and from loadView through
        // the default mode.
        AnimHelper.alphaHidden(this.getFlashView());
    }

    protected void handleFlashButton()
    {
        // The menu opens only when the camera reports flash support and
        // isFrontFacingCameraPresent() is false; otherwise the tap is ignored.
        if (!(this.getCamera().canSupportFlash() && !this.getCamera().isFrontFacingCameraPresent())) return;

        AnimHelper.alphaShow(this.getFlashView());
    }

    @Override
    protected void handleSwitchButton()
    {
        // The cover view is shown before switching, so the preview stays hidden until the new
        // camera reports StateStarted.
        this.showViewIn(this.getStartingView(), true);
        super.handleSwitchButton();
    }

    protected void handleGuideLineButton()
    {
        // After the base handling, the flag is inverted and the icon redrawn to match it.
        super.handleGuideLineButton();
        setDisplayGuideLine(!isDisplayGuideLine());
        refreshGuideLineButton();
    }

    protected void handleFilterButton()
    {
        if (this.getGroupFilterView() != null)
        {
            // Shows the group list and fades the bottom bar out over 80 ms. onGroupFilterHidden
            // fades the bar back in when the list closes.
            this.getGroupFilterView().showGroupView();
            ViewCompat.animate(getBottomBar())
                    .alpha(0)
                    .setDuration(80);
        }
    }

    protected void handleRatioButton(int ratioType)
    {
        // Ratio buttons reach this method through ratioClickListener, with the ratio type read
        // from their tag.
        this.setCurrentRatioType(ratioType);
    }

    /**
     * 滤镜组件视图委托
     */
    private TuCameraFilterView.TuCameraFilterViewDelegate filterViewDelegate = new TuCameraFilterView.TuCameraFilterViewDelegate()
    {
        @Override
        public boolean onGroupFilterSelected(TuCameraFilterView filterView, GroupFilterItem filterItem, boolean isShowGroup)
        {
            // While the group list is shown, picking an item triggers a capture instead of
            // applying a filter.
            if (isShowGroup)
            {
                handleCaptureButton();
                return true;
            }
            // A filter item switches the camera filter and returns that call's result. Any other
            // item type is accepted by returning true.
            switch (filterItem.type)
            {
                case TypeFilter:
                    return handleSwitchFilter(filterItem.getFilterCode());
                default:
                    return true;
            }
        }

        @Override
        public void onGroupFilterShowStateChanged(TuCameraFilterView groupBaseView, boolean isShowing)
        {
            // Only the hiding transition matters here; it restores the bottom bar.
            if (isShowing) return;
            onGroupFilterHidden(groupBaseView);
        }
    };

    /**
     * 组件隐藏
     *
     * @param filterView 分组视图
     */
    protected void onGroupFilterHidden(TuCameraFilterView filterView)
    {
        // Brings the bottom bar back over 80 ms, matching the fade-out in handleFilterButton.
        ViewCompat.animate(getBottomBar())
                .alpha(1)
                .setDuration(80);
    }

    private void refreshGuideLineButton()
    {
        // The button is optional. When present, its icon reflects the displayGuideLine flag,
        // selected or plain.
        if (this.getGuideLineButton() == null) return;
        Drawable image = TuSdkContext.getDrawable(isDisplayGuideLine() ? "lsq_geev2_style_default_camera_guideline_selected"
                : "lsq_geev2_style_default_camera_guideline");

        this.getGuideLineButton().setImageDrawable(image);
    }

    /**
     * 当前分辨率按钮事件
     */
    private View.OnClickListener ratioClickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        public void onSafeClick(View v)
        {
            // The tag set in buildRatioButton holds the ratio type as an Integer, which is unboxed
            // here.
            handleRatioButton((Integer) v.getTag());
        }
    };

    /**
     * 视图点击事件
     */
    private View.OnClickListener viewClickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        public void onSafeClick(View v)
        {
            // Shared by all fixed controls bound in their getters; dispatcherViewClick decides
            // what to do by view id.
            dispatcherViewClick(v);
        }
    };

    /**
     * 设置当前分辨率类型
     *
     * @param ratioType 分辨率类型
     */
    @Override
    protected void setCurrentRatioType(int ratioType)
    {
        // Without a camera the call is dropped entirely, including the base state update, so
        // choosing a ratio before the camera exists has no effect.
        if (this.getCamera() == null) return;
        super.setCurrentRatioType(ratioType);
        // The adapter's region ratio is changed directly, using the ratio value RatioType gives
        // for this type.
        this.getCamera().adapter().changeRegionRatio(RatioType.ratio(ratioType));
        for (int i = 0; i < this.getRatioWrapBar().getChildCount(); i++)
        {
            View childView = this.getRatioWrapBar().getChildAt(i);
            if (childView == null || !(childView instanceof TuSdkImageButton)) continue;
            TuSdkImageButton imageButton = (TuSdkImageButton) childView;
            // Each button's tag gives its icon name. The selected button gets the "_selected"
            // suffix, for example "lsq_geev2_style_default_camera_ratio_1_1_selected" for
            // ratio_1_1, and the rest get their plain icon.
            String image = getRatioImageName((int) (imageButton.getTag()));
            if ((int) (imageButton.getTag()) == ratioType)
            {
                imageButton.setImageDrawable(TuSdkContext.getDrawable(image + "_selected"));
            }
            else
            {
                imageButton.setImageDrawable(TuSdkContext.getDrawable(image));
            }
        }

    }

    /**
     * 创建分辨率按钮
     */
    protected void buildRatioButtons()
    {
        // Clearing the container first lets the buttons be rebuilt without duplicates.
        this.getRatioWrapBar().removeAllViews();
        for (int i = 0; i < ratioTypes().length; i++)
        {
            // For n types this adds n buttons and n-1 spacers. With the default three, the bar
            // holds button, spacer, button, spacer, button.
            buildRatioButton(this.ratioTypes()[i], i);

            // 插入间隔
            if (i != ratioTypes().length - 1)
            {
                View view = new View(getContext());
                // Each spacer has weight 1, so the free width is split evenly between the gaps.
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f));
                this.getRatioWrapBar().addView(view);
            }
        }
    }

    /**
     * 获取分辨率按钮图标
     */
    @SuppressLint("UseSparseArrays")
    private static String getRatioImageName(int radioType)
    {
        // The map is built again on every call, and only the three default ratio types have names;
        // any other type yields null.
        HashMap<Integer, String> strings = new HashMap<Integer, String>(3);
        strings.put(RatioType.ratio_orgin, "lsq_geev2_style_default_camera_ratio_orgin");
        strings.put(RatioType.ratio_1_1, "lsq_geev2_style_default_camera_ratio_1_1");
        strings.put(RatioType.ratio_3_4, "lsq_geev2_style_default_camera_ratio_3_4");
        return strings.get(radioType);
    }

    /**
     * 创建分辨率按钮
     *
     * @param ratioType 分辨率类型
     * @param index     序列
     */
    @SuppressLint("UseSparseArrays")
    protected void buildRatioButton(int ratioType, int index)
    {
        // Each button is 32x32 dp, starts with its unselected icon, and carries its ratio type in
        // the tag for ratioClickListener and setCurrentRatioType.
        TuSdkImageButton button = new TuSdkImageButton(getContext());
        button.setLayoutParams(new LinearLayout.LayoutParams(TuSdkContext.dip2px(32), TuSdkContext.dip2px(32)));
        button.setImageDrawable(TuSdkContext.getDrawable(getRatioImageName(ratioType)));
        button.setTag(ratioType);
        button.setOnClickListener(this.ratioClickListener);
        this.getRatioWrapBar().addView(button);
    }

    /**
     * 分辨率类型列表
     *
     * @return int[]
     */
    protected int[] ratioTypes()
    {
        // 原始比例, 1:1, 3:4
        return new int[]{RatioType.ratio_orgin, RatioType.ratio_1_1, RatioType.ratio_3_4};
    }

    /**
     * 设置上一个视频分辨率类型
     */
    protected void previousRatioType()
    {
        // The current ratio is mapped back to a type and looked up in ratioTypes, and the previous
        // entry is chosen if there is one. With the defaults, 1:1 steps back to the original
        // ratio, and the original ratio at index 0 stays as it is.
        int type = RatioType.radioType(this.getCurrentRatio());
        int[] ratioTypes = ratioTypes();
        for (int i = 0; i < ratioTypes.length; i++)
        {
            int rType = ratioTypes[i];
            if (rType == type && i - 1 >= 0)
            {
                // type is not updated inside the loop, so each call takes at most one step.
                setCurrentRatioType(ratioTypes[i - 1]);
            }
        }
    }

    /**
     * 设置下一个视频分辨率类型
     */
    protected void nextRatioType()
    {
        // Mirrors previousRatioType. With the defaults, 1:1 moves to 3:4, and 3:4, the last entry,
        // stays. A current ratio that is not in the list changes nothing.
        int type = RatioType.radioType(this.getCurrentRatio());
        int[] ratioTypes = ratioTypes();
        for (int i = 0; i < ratioTypes.length; i++)
        {
            int rType = ratioTypes[i];
            if (rType == type && i + 1 < ratioTypes.length)
            {
                setCurrentRatioType(ratioTypes[i + 1]);
            }
        }
    }

    /**
     * 事件分发
     * <p>
     * 如果音量键正在被调整，进行特殊处理
     *
     * @param activity Activity
     * @param keyCode  keyCode
     * @return 是否消耗了事件
     */
    public boolean onActivityKeyDispatcher(TuSdkFragmentActivity activity, int keyCode)
    {
        // With volume capture off, every key is left to the activity.
        if (!this.isEnableCaptureWithVolumeKeys()) return false;

        switch (keyCode)
        {
            // Both volume keys act as a shutter and report the key as consumed, so the volume does
            // not change.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.handleCaptureWithVolume();
                return true;
            default:
                return false;
        }
    }


    /**
     * TuSDK 组件委托
     */
    public interface TuCameraFragmentDelegate extends TuSdkComponentErrorListener
    {
        /**
         * 完成拍摄
         *
         * @param fragment 相机组件
         * @param result   相片处理结果
         */
        void onTuCameraFragmentCaptured(TuCameraFragment fragment, TuSdkResult result);

        /**
         * 完成拍摄 (异步)
         *
         * @param fragment 相机组件
         * @param result   相片处理结果
         * @return 是否进行了异步处理
         */
        boolean onTuCameraFragmentCapturedAsync(TuCameraFragment fragment, TuSdkResult result);

        /**
         * 相册委托回调
         *
         * @param fragment 相机组件
         */
        void onTuAlbumDemand(TuCameraFragment fragment);

    }
}
