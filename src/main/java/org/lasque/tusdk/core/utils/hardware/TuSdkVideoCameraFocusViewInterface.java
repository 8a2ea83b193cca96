package org.lasque.tusdk.core.utils.hardware;

import android.graphics.RectF;

import java.util.List;

import org.lasque.tusdk.core.seles.sources.SelesOutInput;
import org.lasque.tusdk.core.seles.sources.SelesVideoCameraInterface;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;

/**
 * 手动聚焦 view接口
 *
 */
public interface TuSdkVideoCameraFocusViewInterface {
    /** 视图被销毁 */
    void viewWillDestory();
    
    /**
     * 设置相机
     *  
     * @param camera 视频相机
     */
    void setCamera(SelesVideoCameraInterface camera);
    
    /**
     * 禁用聚焦音效
     *  
     * @param disable
     * 可重载此方法，控制聚焦效果
     */
    void setDisableFocusBeep(boolean disable);
    
    /**
     * 禁用连续对焦
     *  
     * @param disable
     * 可重载此方法，控制聚焦效果
     */
    void setDisableContinueFoucs(boolean disable);
    
    /**
     * 用户选择区域 设置方法
     *  
     * @param regionPercent
     * 可重载此方法，控制用户选择区域
     */
    void setRegionPercent(RectF regionPercent);
    
    /**
     * 设定辅助线是否显示
     *  
     * @param state 状态
     * 可重载此方法，控制辅助线是否显示
     */
    void setGuideLineViewState(boolean state);
    
    /**
     * 是否允许设定滤镜配置
     *  
     * @param enable
     * 可重载此方法，控制是否允许动态更改配置参数
     */
    void setEnableFilterConfig(boolean enable);
    
    /**
     * 相机状态发生改变时触发
     *  
     * @param camera
     * @param state
     * 可重载此方法，跟踪相机状态改变
     */
    void cameraStateChanged(TuSdkStillCameraInterface camera, CameraState state);
    
    /**
     * 滤镜配置改变时调用
     *  
     * @param output
     * 可重载此方法，跟踪滤镜配置改变
     */
    void notifyFilterConfigView(SelesOutInput output);
    
    /** 显示范围视图 */
    void showRangeView();
    
    /**
     * 范围视图是否正在聚焦
     *  
     * @param success
     * 可重载此方法，修改视图样式
     */
    void setRangeViewFoucsState(boolean success);
    
    /**
     * 相机人脸检测信息
     *  
     * @param faces 人脸数组
     * @param imageSize 采样图片尺寸
     */
    void setCameraFaceDetection(List<TuSdkFace> faces, TuSdkSize imageSize);
    
    /**
     * 是否允许人脸识别
     *
     * @param enable
     */
    void setEnableFaceFeatureDetection(boolean enable);
}
