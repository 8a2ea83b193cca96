/*
 * Chains album picking, camera capture and multi-image editing into one flow that reports through
 * a single delegate. showComponent opens the multi-select album. When the album finishes without
 * error and multi-edit is enabled, its result goes to the multi-image editor; otherwise it goes
 * straight to notifyResult. openCamera is a separate entry point that routes captures the same way
 * and can hand over to the album. Every step reads its settings from the one lazily created
 * TuRichEditComponentOption when it starts, so changes made to that option affect steps opened
 * afterwards.
 */
package org.lasque.tusdk.geev2.impl.components;

import android.app.Activity;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.geev2.TuSdkGeeV2;
import org.lasque.tusdk.geev2.impl.components.camera.TuCameraFragment;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;

/**
 * 图片选择编辑综合组件
 * <p>
 * 图片选择、相机、编辑多图 综合组件
 */
public class TuRichEditComponent extends TuSdkComponent
{
    /**
     * Stays null until first read or set; read it through componentOption(), which fills in
     * defaults on demand.
     */
    private TuRichEditComponentOption componentOption;

    /**
     * 综合组件
     *
     * @param activity Activity
     */
    public TuRichEditComponent(Activity activity)
    {
        super(activity);
    }

    /**
     * 综合组件
     *
     * @param fragment Fragment
     */
    public TuRichEditComponent(TuFragment fragment)
    {
        // Passes on the fragment's Activity as it stands at construction time.
        this(fragment.getActivity());
    }

    /**
     * 初始化模块
     */
    protected void initComponent()
    {
    }

    /**
     * 显示组件（打开相册）
     *
     * @return 综合组件
     */
    @Override
    public TuSdkComponent showComponent()
    {
        openAlbumComponent();
        return this;
    }

    /**
     * 获取综合组件
     *
     * @param activity           Activity
     * @param componentDelegate 通用组件事件委托
     * @return 综合组件
     */
    public static TuRichEditComponent component(Activity activity,
                                                TuSdkComponentDelegate componentDelegate)
    {
        TuRichEditComponent lsqComponent = new TuRichEditComponent(activity);
        lsqComponent.setDelegate(componentDelegate);
        return lsqComponent;
    }

    /**
     * 获取综合组件
     *
     * @param fragment           Fragment
     * @param componentDelegate 通用组件事件委托
     * @return 综合组件
     */
    public static TuRichEditComponent component(TuFragment fragment,
                                                TuSdkComponentDelegate componentDelegate)
    {
        TuRichEditComponent lsqComponent = new TuRichEditComponent(fragment);
        lsqComponent.setDelegate(componentDelegate);
        return lsqComponent;
    }

    /**
     * 配置组件参数
     * @return 配置组件参数
     */
    public TuRichEditComponentOption componentOption()
    {
        // Because creation is lazy, passing null to setComponentOption only resets the component:
        // the next read rebuilds the defaults.
        if(componentOption == null)
        {
            componentOption = new TuRichEditComponentOption();
        }
        return componentOption;
    }

    /**
     * 设置模块配置选项
     * @param componentOption
     */
    public void setComponentOption(TuRichEditComponentOption componentOption)
    {
        this.componentOption = componentOption;
    }

    /**
     * 设置完成后自动销毁组件
     * @param isAutoDismiss
     */
    @Override
    public TuRichEditComponent setAutoDismissWhenCompleted(boolean isAutoDismiss) {
        super.setAutoDismissWhenCompleted(isAutoDismiss);
        return this;
    }

    /**
     * 打开相册
     */
    public void openAlbumComponent()
    {
        // The album may not select more images than the editor accepts; with an edit limit of 9
        // and an album limit of 20, maxSelection is min(9, 20) = 9.
        int maxSelection = Math.min(componentOption().editMultipleComponentOption().getMaxEditImageCount(), componentOption().albumMultipleComponentOption().albumListOption().getMaxSelection());
        TuAlbumMultipleComponent component = TuSdkGeeV2.albumMultipleCommponent(activity(), new TuSdkComponentDelegate()
        {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment fragment)
            {
                // Multi-image editing starts only when the album finished without an error and
                // editing is enabled; otherwise the album result and its error are reported
                // straight to the delegate.
                if(error == null && componentOption().isEnableEditMultiple())
                {
                    // The album fragment becomes the source fragment, so it is dismissed once
                    // editing finishes.
                    openMultipleEditComponentWithResult(result, fragment);
                }else {
                    notifyResult(result, error, fragment);
                }
            }
        },maxSelection);
        component.setComponentOption(componentOption().albumMultipleComponentOption());
        // This runs after the configured option is applied, so the clamped limit is not
        // replaced by the configured one.
        component.componentOption().albumListOption().setMaxSelection(maxSelection);
        // Auto dismissal is forced off whatever this component's own setting is, so the album
        // stays up while the editor opens and is closed later through the source-fragment path.
        component.setAutoDismissWhenCompleted(false).showComponent();
    }

    /**
     * 打开相机
     */
    public void openCamera()
    {
        // Returns early when the helper reports that no camera is available; the helper shows the
        // alert, and nothing reaches the delegate.
        if(CameraHelper.showAlertIfNotSupportCamera(activity())) return;

        // The fragment is built from the camera option, so settings made on cameraOption() before
        // this call shape it.
        TuCameraFragment cameraFragment = componentOption().cameraOption().fragment();

        cameraFragment.setDelegate(new TuCameraFragment.TuCameraFragmentDelegate()
        {
            public void onComponentError(TuFragment fragment, TuSdkResult result, Error error)
            {
                notifyResult(result, error, fragment);
            }

            /**
             * 图片拍摄异步处理
             *
             * @param cameraFragment 相机控制器
             * @param result     图片信息
             * @return
             */
            @Override
            public boolean onTuCameraFragmentCapturedAsync(TuCameraFragment cameraFragment, TuSdkResult result)
            {
                // Returns the same flag that onTuCameraFragmentCaptured checks, so the capture
                // handling follows the multi-edit switch.
                return componentOption().isEnableEditMultiple();
            }

            /**
             * 请求打开相册
             *
             * @param cameraFragment 相机控制器
             */
            @Override
            public void onTuAlbumDemand(TuCameraFragment cameraFragment)
            {
                cameraFragment.dismissActivity();
                openAlbumComponent();
            }

            /**
             * 图片拍摄回调
             *
             * @param cameraFragment 相机控制器
             * @param result     图片信息
             */
            @Override
            public void onTuCameraFragmentCaptured(TuCameraFragment cameraFragment, TuSdkResult result)
            {
                if(componentOption().isEnableEditMultiple())
                {
                    // A false return comes only from a null result, which is then reported with an
                    // error instead of being dropped.
                    if(!openMultipleEditComponentWithResult(result, cameraFragment))
                    {
                        notifyResult(result, new Error("相机拍照结果异常"), cameraFragment);
                    }
                }else
                {
                    // With multi-edit disabled, the capture goes straight to the delegate and the
                    // camera fragment is not dismissed here.
                    notifyResult(result, null, cameraFragment);
                }
            }
        });

        TuSdkHelperComponent helperComponent = new TuSdkHelperComponent(activity());
        helperComponent.presentModalNavigationActivity(cameraFragment, true);
    }

    /**
     * 打开多图编辑组件
     * @param result
     * @return
     */
    public boolean openMultipleEditComponentWithResult(TuSdkResult result)
    {
        // Without a source fragment, the editor opens on this component's Activity and nothing is
        // dismissed when it finishes.
        return openMultipleEditComponentWithResult(result,null);
    }

    public boolean openMultipleEditComponentWithResult(TuSdkResult result, final TuFragment sourceFragment)
    {
        // A null result opens nothing and notifies no one; the caller decides what to report, as
        // the camera callback does.
        if(result == null) return false;

        // When there is a source fragment, the editor starts from that fragment's Activity, so it
        // opens over the album or camera screen.
        TuEditMultipleComponent component = TuSdkGeeV2.editMultipleCommponentWithResult(result, sourceFragment == null ? activity() : sourceFragment.getActivity(), new TuSdkComponentDelegate()
        {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment fragment)
            {
                if(sourceFragment != null)
                {
                    // The dismissal is requested before notifyResult, so the delegate gets the
                    // result after the album or camera has been asked to close.
                    sourceFragment.dismissActivity();
                }
                notifyResult(result, error, fragment);
            }
        });
        component.setComponentOption(componentOption().editMultipleComponentOption());
        // Unlike the album step, the editor follows this component's own auto-dismiss setting.
        component.setAutoDismissWhenCompleted(isAutoDismissWhenCompleted()).showComponent();

        return true;
    }
}
