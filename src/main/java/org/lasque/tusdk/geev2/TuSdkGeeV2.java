/*
 * Static factories for the geev2 components. Each one builds a component, attaches the caller's
 * delegate and returns it without opening it, so the caller can still adjust its options before
 * showing it. The two album factories differ only in the selection limit written into the
 * photo-list option. The editor factory hands the result straight to TuEditMultipleComponent.
 */
package org.lasque.tusdk.geev2;

// Entry of the geev2 components: creates them for an app to configure and show.

import android.app.Activity;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.geev2.impl.components.TuAlbumMultipleComponent;
import org.lasque.tusdk.geev2.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent.TuSdkComponentDelegate;

/**
 * GeeV2 组件入口
 */
public class TuSdkGeeV2
{
	/**
	 * 多选相册组件
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件 (call showComponent to open it)
	 */
	public static TuAlbumMultipleComponent albumMultipleCommponent(Activity activity, TuSdkComponentDelegate delegate)
	{
		TuAlbumMultipleComponent component = new TuAlbumMultipleComponent(activity);
		component.setDelegate(delegate);
		return component;
	}

	/**
	 * 多选相册组件
	 * 
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @param maxSelection 最多选择张数
	 * @return 组件 (call showComponent to open it)
	 */
	public static TuAlbumMultipleComponent albumMultipleCommponent(Activity activity, TuSdkComponentDelegate delegate,
			int maxSelection)
	{
		TuAlbumMultipleComponent component = albumMultipleCommponent(activity, delegate);
		// The limit reaches the screen only when showComponent builds the fragment from this
		// option, so it must be set before showing. Values below 1 become 1 in the fragment.
		component.componentOption().albumListOption().setMaxSelection(maxSelection);
		return component;
	}

	/**
	 * 多图编辑组件
	 * 
	 * @param result 待编辑的处理结果 (图片列表、相册记录、文件或图片)
	 * @param activity 当前activity
	 * @param delegate 组件委托
	 * @return 组件 (call showComponent to open it)
	 */
	public static TuEditMultipleComponent editMultipleCommponentWithResult(TuSdkResult result, Activity activity,
			TuSdkComponentDelegate delegate)
	{
		return TuEditMultipleComponent.componentWithResult(result, activity, delegate);
	}
}
