package org.lasque.tusdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.List;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.task.AlbumTaskManager;
import org.lasque.tusdk.core.task.FiltersTaskBase;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAlbumComponent;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.impl.components.TuEditComponent;
import org.lasque.tusdk.impl.view.widget.TuProgressHub;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * 涂图SDK 入口
 */
public class TuSdk {

	/** 当前版本 */
	public static final float VERSION = 0.2f;
	
	/** 配置文件名称 */
	public static final String SDK_CONFIGS = "lsq_tusdk_configs.json";
	
	/** SDK 临时文件夹 */
	public static final String TEMP_DIR = "lasFilterTemp";
	
	/** SDK 滤镜样片文件夹 */
	public static final String SAMPLE_DIR = "lasFilterSamples";
	
	/** SDK 滤镜样片扩展名 */
	public static final String SAMPLE_EXTENSION = "lfs";
	
	/** SDK 对象单例 */
	private static TuSdk instance;
	/** SDK 配置信息 */
	private static TuSdkConfigs configs;
	
	/**
	 * 获取SDK单例，SDK 入口
	 * 
	 * @return
	 */
	public static TuSdk shared()
	{
		// Returns null until init has been called with a non-null context.
		return instance;
	}
	
	/**
	 * SDK 初始化
	 * 
	 * @param context 上下文
	 * @param appKey 授权Key
	 * @return
	 */
	public static TuSdk init(Context context, String appKey)
	{
		return init(context, appKey, true);
	}
	
	/**
	 * SDK 初始化
	 * 
	 * @param context 上下文
	 * @param appKey 授权Key
	 * @param loadFilterDemo 滤镜管理器初始化选项
	 * @return
	 */
	public static TuSdk init(Context context, String appKey, boolean loadFilterDemo)
	{
		// Only the first call with a non-null context builds the instance. Later calls return it
		// unchanged and ignore their arguments. A null context before any init returns null.
		if (instance == null && context != null)
		{
			// The instance is kept even when the key check fails, so later init calls never
			// re-check the key.
			instance = new TuSdk(context, appKey, loadFilterDemo);
		}
		return instance;
	}
	
	/**
	 * SDK 初始化
	 * 
	 * @param context 上下文
	 * @param appKey 授权证书
	 */
	private TuSdk(Context context, String appKey, boolean loadFilterDemo)
	{
		// 证书验证
		if (SdkValid.shared.sdkValid(context, appKey)) 
		{
			// The context is set up first because the config text is read from assets through it.
			TuSdkContext.init(context);
			String configTXT = TuSdkContext.getAssetsText(TuSdkBundle.sdkBundleOther(SDK_CONFIGS));
			// Configs must be loaded before the filter manager and sticker packages, since both
			// take them.
			configs = JsonWrapper.deserialize(configTXT, TuSdkConfigs.class);
			FilterManager.init(configs, loadFilterDemo);
			StickerLocalPackage.init(configs);
		}
		else 
		{
			TLog.e("Incorrect app key, resgister or check on http://vendor.example");
		}
	}
	
	/**
	 * SDK启用调试日志
	 * 
	 * @param enableDebug  是否输出调试信息
	 */
	public static void enableDebugLog(boolean enableDebug)
	{
		if (enableDebug) 
		{
			// Logging is tagged with the simple class name "TuSdk".
			TLog.enableLogging(TuSdk.class.getSimpleName());
		}
		else 
		{
			TLog.disableLogging();
		}
	}
	
	/**
	 * 获取上下文服务
	 * 
	 * @return
	 */
	public static TuSdkContext appContext()
	{
		// Needs both a built instance and a passed key check. Other accessors only test the key
		// check.
		if (instance == null || !SdkValid.shared.isVaild()) return null;
		
		return TuSdkContext.ins();
	}
	
	/**
	 * 获取App临时缓存目录
	 * 
	 * @return
	 */
	public static File getAppTempPath()
	{
		if (!SdkValid.shared.isVaild()) return null;

		return TuSdkContext.getAppCacheDir(TEMP_DIR, false);
	}
	
	/**
	 * 信息提示框
	 * 
	 * @return
	 */
	public static TuProgressHub messageHub()
	{
		return TuProgressHub.shared();
	}
	
	//********************************** Filter ***********************************//
	
	/**
	 * 获取所有滤镜的名称
	 * 
	 * @return
	 */
	public static List<String> filterNames()
	{
		if (!SdkValid.shared.isVaild()) return null;

		return filterManager().getFilterNames();
	}

	/**
	 * 检查滤镜管理器是否初始化完成
	 * 
	 * @param delegate 滤镜管理器处理接口
	 */
	public static void checkFilterManager(FilterManager.FilterManagerDelegate delegate)
	{
		if (!SdkValid.shared.isVaild()) return;

		FilterManager.shared().checkFilterManager(delegate);
	}
	
	/**
	 * 获取滤镜管理器
	 * 
	 * @return
	 */
	public static FilterManager filterManager()
	{
		if (!SdkValid.shared.isVaild()) return null;

		return FilterManager.shared();
	}
	
	/**
	 * 获取滤镜样片任务
	 * 
	 * @param inputImage  输入图片
	 * @param metas 滤镜名称列表
	 * @return
	 */
	public static FiltersTaskBase getSamplesTask(Bitmap inputImage, List<String> metas)
	{
		if (!SdkValid.shared.isVaild()) return null;

		// Safe from null here because filterManager() applies the same check that just passed.
		return filterManager().getSamplesTask(inputImage, metas);
	}
	
	//******************************* Album & Components *****************************//
	
	/**
	 * 清理相册临时缩略图
	 */
	public static void cleanAlbumThumbsTemp()
	{
		// This is the only entry point here that is not gated by the key check.
		AlbumTaskManager.shared.cleanTemp();
	}
	
	/**
	 * 相机服务
	 *
	 * @param context  上下文
	 * @param cameraId 相机ID
	 * @param cameraContainer 相机容器
	 * @return
	 */
	public static TuSdkCamera camera(Context context, int cameraId, RelativeLayout cameraContainer)
	{
		if (!SdkValid.shared.isVaild()) return null;
		
		return new TuSdkCamera(context, cameraId, cameraContainer);
	}
	
	/**
	 * 调用图片选取控件
	 * 
	 * @see #editCommponent
	 * @see #avatarCommponent
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件
	 */
	public static TuAlbumComponent albumCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
	{
		if (!SdkValid.shared.isVaild()) return null;
		
		return TuAlbumComponent.component(activity, delegate);
	}
	
	/**
	 * 调用头像编辑控件
	 * 
	 * @see #editCommponent
	 * @see #albumCommponent
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件
	 */
	public static TuAvatarComponent avatarCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
	{
		if (!SdkValid.shared.isVaild()) return null;
		
		return TuAvatarComponent.component(activity, delegate);
	}
	
	/**
	 * 调用图片编辑控件
	 * 
	 * @see #albumCommponent
	 * @see #avatarCommponent
	 * 
	 * @param fragment 当前fragment
	 * @param delegate 组件委托
	 * @return 组件
	 */
	public static TuEditComponent editCommponent(TuFragment fragment, TuSdkComponent.TuSdkComponentDelegate delegate)
	{
		if (!SdkValid.shared.isVaild()) return null;
		
		return TuEditComponent.component(fragment, delegate);
	}
	
	/**
	 * 调用图片编辑控件
	 * 
	 * @see #albumCommponent
	 * @see #avatarCommponent
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件
	 */
	public static TuEditComponent editCommponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate)
	{
		if (!SdkValid.shared.isVaild()) return null;
		
		return TuEditComponent.component(activity, delegate);
	}
}
