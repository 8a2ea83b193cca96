/*
 * Holds the settings for the album, camera and multi-image editor steps, plus the switch that
 * decides whether picked or captured images go on to editing. Each sub-option is built lazily with
 * its own defaults on first read, and the edit option is handed the album option when it is built.
 */
package org.lasque.tusdk.geev2.impl.components;

import org.lasque.tusdk.geev2.impl.components.camera.TuCameraOption;

/**
 * 综合组件配置项
 */
public class TuRichEditComponentOption{

    /**
     * All three option fields stay null until their getter or setter runs; passing null to a
     * setter makes the next getter build fresh defaults.
     */
    private TuCameraOption cameraOption;
    private TuAlbumMultipleComponentOption albumMultipleComponentOption;
    private TuEditMultipleComponentOption editMultipleComponentOption;

    /**
     * Defaults to true; when false, TuRichEditComponent sends album and camera results straight to
     * its delegate without opening the editor.
     */
    private boolean enableEditMultiple = true;

    /**
     * 是否允许编辑多图
     * @return
     */
    public boolean isEnableEditMultiple()
    {
        return enableEditMultiple;
    }

    /**
     * 设置是否允许编辑多图
     * @param enableEditMultiple
     */
    public void setEnableEditMultiple(boolean enableEditMultiple)
    {
        this.enableEditMultiple = enableEditMultiple;
    }

    /**
     * 获取相机配置
     * @return
     */
    public TuCameraOption cameraOption()
    {
        if(cameraOption == null)
        {
            cameraOption = new TuCameraOption();
            // These defaults apply only when no camera option has been set; an option passed to
            // setCameraOption is used as given.
            cameraOption.setDisplayAlbumPoster(true);
            cameraOption.setEnableFilters(true);
            cameraOption.setShowFilterDefault(false);
            cameraOption.setEnableFilterConfig(false);
            cameraOption.setSaveLastFilter(true);
            cameraOption.setAutoSelectGroupDefaultFilter(true);
            cameraOption.setEnableFiltersHistory(true);
            cameraOption.setEnableOnlineFilter(true);
            cameraOption.setDisplayFiltersSubtitles(true);
            cameraOption.setSaveToTemp(true);
            cameraOption.setEnableCaptureWithVolumeKeys(true);
            cameraOption.setEnableLongTouchCapture(true);
            cameraOption.setEnablePreview(true);
        }
        return cameraOption;
    }

    /**
     * 设置相机配置
     * @param cameraOption
     */
    public void setCameraOption(TuCameraOption cameraOption)
    {
        this.cameraOption = cameraOption;
    }

    /**
     * 获取相册选择配置
     * @return
     */
    public TuAlbumMultipleComponentOption albumMultipleComponentOption()
    {
        if(albumMultipleComponentOption == null)
        {
            albumMultipleComponentOption = new TuAlbumMultipleComponentOption();
            albumMultipleComponentOption.setCloseAlbumWhenOpenCamera(false); // 打开相机时不关闭相册
        }
        return albumMultipleComponentOption;
    }

    /**
     * 设置相册配置参数
     * @param albumMultipleComponentOption
     */
    public void setAlbuMultipleComponentOption(TuAlbumMultipleComponentOption albumMultipleComponentOption)
    {
        this.albumMultipleComponentOption = albumMultipleComponentOption;
    }

    /**
     * 获取编辑多图配置参数
     * @return
     */
    public TuEditMultipleComponentOption editMultipleComponentOption()
    {
        if(editMultipleComponentOption == null)
        {
            editMultipleComponentOption = new TuEditMultipleComponentOption();
            // Going through the getter rather than the field means a default album option is
            // created first when none is set, so the editor always receives a non-null album
            // option.
            editMultipleComponentOption.setAlbuMultipleComponentOption(albumMultipleComponentOption());
        }
        return editMultipleComponentOption;
    }

    /**
     * 设置编辑多图配置参数
     * @param editMultipleComponentOption
     */
    public void setEditMultipleComponentOption(TuEditMultipleComponentOption editMultipleComponentOption)
    {
        this.editMultipleComponentOption = editMultipleComponentOption;
    }
}
