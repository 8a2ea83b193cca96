/*
 * Edits a list of draft images one at a time, keeping one wrap as the "processing" image whose
 * histories and brushes are loaded into the inherited editor state and copied back when the user
 * switches thumbnails or finishes. viewDidLoad builds a thumbnail per draft plus an optional
 * append button, then opens the first image once permission is granted. The action, step, cancel
 * and done buttons all share mButtonClickListener, which routes through dispatcherViewClick by
 * view identity or by a TuEditActionType tag. On completion the code either reports the drafts'
 * existing image infos at once, or starts a worker thread that lets the delegate take over,
 * otherwise writes each image to a temp file or the album, clears step files and hands the result
 * to backUIThreadNotifyProcessing.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.secret.StatisticsManger;
import org.lasque.tusdk.core.utils.ContextUtils;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.AlbumHelper;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.image.RatioType;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.core.view.TuSdkImageView;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.modules.components.ComponentActType;
import org.lasque.tusdk.modules.components.ComponentErrorType;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.modules.components.edit.TuDraftImageWrap;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.lasque.tusdk.modules.components.edit.TuEditMultipleFragmentBase;

/**
 * 多图编辑 控制器
 * 
 */
public class TuEditMultipleFragment extends TuEditMultipleFragmentBase
{
    /**
     * 多图编辑 控制器
     * 
     */
    public TuEditMultipleFragment()
    {
        // Passes 5 to the inherited history limit when the fragment is created, before any view
        // exists.
        this.setLimitHistoryCount(5);
    }
    
    /** 布局ID */
    public static int getLayoutId()
    {
        // Resolves the layout resource by name at runtime; onCreateView uses it only when no other
        // root layout id has been set.
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_edit_multiple_fragment");
    }
    
    /** 开启追加图片功能 */
    private boolean enableAppendImage = true;

    /**
     * 开启追加图片功能
     * 
     * @return the enableAppendImage
     */
    public Boolean isEnableAppendImage()
    {
        return enableAppendImage;
    }

    /**
     * 开启追加图片功能
     * 
     * @param enableAppendImage the enableAppendImage to set
     */
    public void setEnableAppendImage(Boolean enableAppendImage)
    {
        this.enableAppendImage = enableAppendImage;
    }

    /** 是否需要保存未编辑图片 */
    private boolean enableSaveWhenNoChange = true;

    /**
     * 是否需要保存未编辑图片
     * 
     * @return the enableSaveWhenNoChange
     */
    public Boolean isEnableSaveWhenNoChange()
    {
        return enableSaveWhenNoChange;
    }

    /**
     * 是否需要保存未编辑图片
     * 
     * @param enableSaveWhenNoChange the enableSaveWhenNoChange to set
     */
    public void setEnableSaveWhenNoChange(Boolean enableSaveWhenNoChange)
    {
        this.enableSaveWhenNoChange = enableSaveWhenNoChange;
    }
    
    /** 允许编辑图片最大个数 */
    private int maxEditImageCount = 9;

    /**
     * 允许编辑图片最大个数
     * 
     * @return the maxEditImageCount
     */
    public int getMaxEditImageCount()
    {
        return maxEditImageCount;
    }

    /**
     * 允许编辑图片最大个数
     * 
     * @param maxEditImageCount the maxEditImageCount to set
     */
    public void setMaxEditImageCount(int maxEditImageCount)
    {
        // Clamps to the range 1..10, so 0 becomes 1, 15 becomes 10 and 9 stays 9;
        // handleAddDraftImage compares the draft count against this value.
        this.maxEditImageCount = Math.max(1, Math.min(10, maxEditImageCount));
    }
    
    /** 多图编辑 控制器 代理 */
    private TuEditMultipleFragmentDelegate delegate;
    
    /** 多图编辑 控制器 代理 */
    public TuEditMultipleFragmentDelegate getDelegate()
    {
        return delegate;
    }

    /**
     * 多图编辑 控制器 代理
     *
     * @param delegate 多图编辑 控制器 代理
     */
    public void setDelegate(TuEditMultipleFragmentDelegate delegate)
    {
        // The delegate is also registered as the error listener, which its type allows because
        // TuEditMultipleFragmentDelegate extends TuSdkComponentErrorListener.
        this.delegate = delegate;
        setErrorListener(delegate);
    }
    
    /** 编辑输出图像 */
    private List<TuDraftImageWrap> draftImageList;

    /** 编辑输出图像 */
    public List<TuDraftImageWrap> getDraftImageList()
    {
        // Creates an empty list on first use, so this getter does not return null; a list passed
        // to setDraftImageList is used as given.
        if (draftImageList == null) draftImageList = new ArrayList<TuDraftImageWrap>();
        return draftImageList;
    }

    /** 编辑输出图像 */
    public void setDraftImageList(List<TuDraftImageWrap> draftImageList)
    {
        // Passing null here makes the next getDraftImageList call start a new empty list.
        this.draftImageList = draftImageList;
    }
    
    /** 当前编辑图像 */
    private TuDraftImageWrap processingDraftImageWrap;
    
    /**
     * 当前编辑图像
     * 
     * @return the processingDraftImageWrap
     */
    public TuDraftImageWrap getProcessingDraftImageWrap()
    {
        return processingDraftImageWrap;
    }

    /**
     * 当前编辑图像
     * 
     * @param processingDraftImageWrap the processingDraftImageWrap to set
     */
    protected void setProcessingDraftImageWrap(TuDraftImageWrap processingDraftImageWrap)
    {
        this.processingDraftImageWrap = processingDraftImageWrap;
    }

    /** 当前编辑图片ID */
    private int processingDraftIndex = -1;

    /** 当前编辑图片ID */
    public int getProcessingDraftIndex()
    {
        // Starts at -1 so that the first changeDraftImageByIndex(0) call from viewDidLoad is not
        // mistaken for a repeat and returned from early.
        return processingDraftIndex;
    }

    /** 当前编辑图片ID */
    public void setProcessingDraftImageIndex(int processingDraftIndex)
    {
        this.processingDraftIndex = processingDraftIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A root layout id of 0 means none was set, so the default layout from getLayoutId is
        // used; a caller-set id is kept.
        if (getRootViewLayoutId() == 0) setRootViewLayoutId(getLayoutId());
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** 处理结果 */
    protected void notifyProcessing(TuSdkResult result)
    {
        // If showResultPreview takes the result (returns true), the delegate is not called.
        if (showResultPreview(result)) return;
        
        if (delegate == null) return;
        
        delegate.onTuEditMultipleFragmentEdited(this, result);
    }
    
    /** 执行异步任务 */
    protected boolean asyncNotifyProcessing(TuSdkResult result)
    {
        // With no delegate this returns false, which lets asyncProcessingIfNeedSave go on to do
        // its own temp or album saving.
        if (delegate == null) return false;
        
        return delegate.onTuEditMultipleFragmentEditedAsync(this, result);
    }
    
    /** 比例类型 */
    private int ratioType;
    
    /** 比例类型 */
    public int getRatioType()
    {
        return ratioType;
    }

    /** 比例类型 */
    public final void setRatioType(int ratioType)
    {
        this.ratioType = ratioType;
    }
    
    /** 裁剪比例列表 */
    private int[] ratioTypeList;

    /** 裁剪比例列表 */
    public final int[] getRatioTypeList()
    {
        return ratioTypeList;
    }

    /**
     * 裁剪比例列表
     *
     * @param ratioTypeList 裁剪比例列表
     */
    public final void setRatioTypeList(int[] ratioTypeList)
    {
        this.ratioTypeList = ratioTypeList;
    }
    
    /**
     * 获取有效的裁剪比例
     * 
     * @return 有效的裁剪比例列表
     */
    public final int[] getRatioTypes()
    {
        int[] ratios;
        
        // An explicit non-empty ratio list wins and is filtered by RatioType.validRatioTypes;
        // otherwise the list is derived from the single ratioType value. An empty or null outcome
        // from either path falls back to RatioType.ratioTypes.
        if ((ratios = getRatioTypeList()) != null && ratios.length > 0)
        {
            ratios = RatioType.validRatioTypes(ratios);
        }
        else
        {
            ratios = RatioType.getRatioTypesByValue(getRatioType());
        }
        
        if (ratios == null || ratios.length <= 0)
           ratios = RatioType.ratioTypes;
        
        return ratios;
    }

    // ******** UI *********//
    /** 预览视图 */
    private ImageView imageView;
    /** 步骤操作视图 */
    private LinearLayout stepwrap;
    /** 还原上一次编辑 */
    private TuSdkImageView stepPrevButton;
    /** 前进到下一次编辑 */
    private TuSdkImageView stepNextButton;
    /** 自动调整 */
    private TuSdkImageView autoAdjustButton;
    /** 取消编辑按钮 */
    private TuSdkImageButton cancelButton;
    /** 完成编辑按钮 */
    private TuSdkTextButton doneButton;
    /** 编辑action wrap */
    private LinearLayout actionsWrap;
    /** 照片列表 wrap */
    private LinearLayout imagesWrap;

    /** 预览视图 */
    public ImageView getImageView()
    {
        if (imageView == null)
        {
            imageView = this.getViewById("lsq_imageView");
        }
        
        // The touch listener is attached on every call, not only at first lookup, so each caller
        // leaves the preview with the press-to-see-original behavior wired.
        imageView.setOnTouchListener(imageTouchListener);
        return imageView;
    }
    
    /** 步骤操作视图 */
    public LinearLayout getStepwrap()
    {
        if (stepwrap == null) stepwrap = this.getViewById("lsq_stepwrap");
        return stepwrap;
    }
    /** 还原上一次编辑 */
    public TuSdkImageView getStepPrevButton()
    {
        if (stepPrevButton == null)
        {
            stepPrevButton = this.getViewById("lsq_step_prev");
            // Each button gets mButtonClickListener only once, on its first lookup; loadView calls
            // these getters so the listeners are in place before the user can tap.
            if (stepPrevButton != null) stepPrevButton.setOnClickListener(mButtonClickListener);
        }
        return stepPrevButton;
    }
    /** 取消编辑按钮 */
    public TuSdkImageButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = this.getViewById("lsq_cancelButton");
            if (cancelButton != null) cancelButton.setOnClickListener(mButtonClickListener);
        }
        return cancelButton;
    }

    /** 完成编辑按钮 */
    public TuSdkTextButton getDoneButton()
    {
        if (doneButton == null)
        {
            doneButton = this.getViewById("lsq_doneButton");

            if (doneButton != null) doneButton.setOnClickListener(mButtonClickListener);
        }
        return doneButton;
    }
    
    /** 前进到下一次编辑 */
    public TuSdkImageView getStepNextButton()
    {
        if (stepNextButton == null)
        {
            stepNextButton = this.getViewById("lsq_step_next");
            if (stepNextButton != null) stepNextButton.setOnClickListener(mButtonClickListener);
        }
        return stepNextButton;
    }
    
    /** 自动调整 */
    public TuSdkImageView getAutoAdjustButton()
    {
        if (autoAdjustButton == null)
        {
            autoAdjustButton = this.getViewById("lsq_auto_adjust");
            if (autoAdjustButton != null) autoAdjustButton.setOnClickListener(mButtonClickListener);
        }
        return autoAdjustButton;
    }
    
    /** 编辑action wrap */
    public LinearLayout getActionsWrap()
    {
        if (actionsWrap == null)
        {
            actionsWrap = this.getViewById("lsq_actions_wrapview");
        }
        if (actionsWrap == null)
        {
            actionsWrap = this.getViewById("lsq_actions_wrapview");
        }
        return actionsWrap;
    }
    
    /** 照片列表 wrap */
    public LinearLayout getImagesWrap()
    {
        if (imagesWrap == null)
        {
            imagesWrap = this.getViewById("lsq_images_wrapView");
        }
        
        return imagesWrap;
    }
    
    /** 调度视图点击 */
    protected void dispatcherViewClick(View view)
    {
        // Checks run in a fixed order: undo, redo and auto adjust first, then any view tagged with
        // a TuEditActionType (the buttons built in loadView), then cancel and done. Each getter
        // may look up its view lazily.
        if (equalViewIds(view, getStepPrevButton()))
        {
            handleStepPrevButton();
        }
        else if (equalViewIds(view, getStepNextButton()))
        {
            handleStepNextButton();
        }
        else if (equalViewIds(view, getAutoAdjustButton()))
        {
            handleAutoAdjust();
        }
        else if(view.getTag() != null && view.getTag() instanceof TuEditActionType)
        {
            handleAction((TuEditActionType)view.getTag());
        }
        // 取消编辑
        else if (equalViewIds(view, getCancelButton()))
        {
            navigatorBarCancelAction(null);
        }
        // 完成编辑
        else if (equalViewIds(view, getDoneButton())) handleCompleteButton();
    }
    
    /** 结束编辑 */
    protected void handleCompleteButton()
    {
        // Copies the shown image's current histories and brushes into its wrap first, so isChanged
        // and the save steps read the latest edits.
        syncProcessingDraftImageHistories();
        
        TuSdkResult result = new TuSdkResult();
        // Capacity is the number of drafts, the most entries this result can gain on the no-save
        // path.
        result.images = new ArrayList<ImageSqlInfo>(getDraftImageList().size());

        // Example: three drafts, none changed, enableSaveWhenNoChange false, so prepareSave
        // returns false; the result then holds the existing image info of each draft that has one
        // (drafts without one are skipped) and is reported on the current thread.
        if (!prepareSave(getDraftImageList().size(), this.changedCount()))
        {
            for (int i = 0; i < getDraftImageList().size(); i++)
            {
                TuDraftImageWrap draftImageWrap = getDraftImageList().get(i);
                if (draftImageWrap.getImageSqlInfo() != null)
                    result.images.add(draftImageWrap.getImageSqlInfo());
            }
            notifyProcessing(result);
        }
        else
        {
            // 进度条提示
            hubStatus(TuSdkContext.getString("lsq_edit_processing"));

            // Saving runs on a new thread, so asyncProcessingIfNeedSave sees a non-main thread and
            // takes its delegate/save branch; the result object is shared with that thread.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    asyncEditWithResult(result);
                }
            });
            thread.start();
        }
    }
    
    /** 已编辑图片个数 */
    protected int changedCount()
    {
        // Counts the drafts whose wrap reports isChanged; handleCompleteButton passes this to
        // prepareSave.
        int length = 0;
        
        for (TuDraftImageWrap draftImageWrap : getDraftImageList())
        {
            if (draftImageWrap.isChanged())
            {
                length++;
            }
        }
        
        return length;
    }
    
    /** 准备是否编辑图片 */
    protected boolean prepareSave(int totalCount, int changedCount)
    {
        // Returns false only when nothing changed and saving unchanged images is off; e.g.
        // changedCount 0 with the flag true still returns true.
        if (changedCount <= 0 && !this.isEnableSaveWhenNoChange()) return false;
        
        return true;
    }
    
    /** 预备编辑图像素是否有效 */
    protected boolean prepareSaveDraftImage(TuDraftImageWrap draftImageWrap)
    {
        // Per-image version of prepareSave: a changed image is saved, an image with no source
        // ImageSqlInfo is saved since there is no other output for it, and otherwise the
        // enableSaveWhenNoChange flag decides.
        if (draftImageWrap == null) return false;
        
        // 如果当前图像已编辑,执行保存操作
        if (draftImageWrap.isChanged()) return true;
        
        // 如果没有原始图像资源,执行保存操作
        if(draftImageWrap.getImageSqlInfo() == null) return true;
        
        // 如果允许未编辑图像,执行保存操作
        return this.isEnableSaveWhenNoChange();
    }
    
    /**
     * 异步处理编辑结果
     */
    protected void asyncEditWithResult(TuSdkResult result)
    {
        // 判断是否需要保存文件
        this.asyncProcessingIfNeedSave(result);
    }
    
    /** 是否需要保存文件 */
    protected void asyncProcessingIfNeedSave(TuSdkResult result)
    {
        // 如果是主线程，直接通知结果
        if (ThreadHelper.isMainThread())
        {
            // On the main thread the delegate's async hook, saving, step cleanup and statistics
            // are all skipped and the result is reported directly.
            notifyProcessing(result);
        }
        else
        {
            // 执行异步任务
            boolean lockOn = asyncNotifyProcessing(result);

            // 非锁定执行保存操作
            if (!lockOn)
            {
                // A true return from the delegate's async hook means it took over the output, so
                // neither built-in save runs; when both targets apply, the temp file is checked
                // first and wins.
                if (isSaveToTemp())
                {
                    saveToTemp(result);
                }
                else if (isSaveToAlbum())
                {
                    saveToAlbum(result);
                }
            }
            
            // 清理无用的历史文件
            clearAllSteps();

            // Step files are cleared whether or not saving ran, then the result goes to
            // backUIThreadNotifyProcessing and the edit action is counted in the statistics.
            backUIThreadNotifyProcessing(result);

            StatisticsManger.appendComponent(ComponentActType.editPhotoAction);
        }
    }
    
    /** 清理无用的历史文件 */
    protected void clearAllSteps()
    {
        // Calls clearAllSteps on every wrap in list order; asyncProcessingIfNeedSave calls this
        // only after the save step has finished.
        List<TuDraftImageWrap> draftImageWrapList = getDraftImageList();
        
        for (int i = 0; i < draftImageWrapList.size(); i++)
        {
            TuDraftImageWrap draftImageWrap = draftImageWrapList.get(i);
            draftImageWrap.clearAllSteps();
        }
    }
    
    /** 是否需要保存到相册 */
    @Override
    public boolean isSaveToAlbum()
    {
        // 未设置保存到相册且保存到临时文件时，不保存到相册
        if(!super.isSaveToAlbum() && isSaveToTemp()) return false;
        // Truth table: base true gives true; base false with temp on gives false; base false with
        // temp off gives true.
        return true;
    }

    /** index 从 0 开始 */
    protected void showProgress(int length,int index)
    {
        // The index is passed through unchanged, zero-based; with 3 images the first call formats
        // with arguments (0, 3).
        hubStatus(TuSdkContext.getString("lsq_edit_processing_index", index, length));
    }
    
    /** 保存到相册 */
    protected void saveToAlbum(TuSdkResult result)
    {
        // 进度条提示
        hubStatus(TuSdkContext.getString("lsq_save_saveToAlbum"));
        
        int length = getDraftImageList().size();
        
        for (int i = 0; i < getDraftImageList().size(); i++)
        {
            showProgress(length,i);
            TuDraftImageWrap draftImageWrap = getDraftImageList().get(i);
            draftImageWrap.setImage(null);
            
            // Drafts that need no saving are not written; when such a wrap has an output image
            // info, its source getImageSqlInfo is added to the result instead.
            if (!prepareSaveDraftImage(draftImageWrap))
            {
                if (draftImageWrap.getOutputImageSqlInfo() != null)
                    result.images.add(draftImageWrap.getImageSqlInfo());
                
                continue;
            }
            
            // 储存空间检测
            ComponentErrorType errorType = canSaveFile();
            // Storage is checked for every image; on failure the error is reported and the loop
            // moves to the next image, which checks again.
            if (errorType != null)
            {
                notifyError(result, errorType);
                continue;
            }
            
            Bitmap bitmap = draftImageWrap.getImage();
            
            // A draft whose bitmap is null adds nothing to the result and raises no error.
            if (bitmap == null) continue;
            
            // 添加水印
            if (getWaterMarkOption() != null) bitmap = addWaterMarkToImage(bitmap);

            // 相册相对路径
            File albumFile = null;
            
            // A blank album name leaves albumFile null, and that null is what saveJpgToAblum
            // receives.
            if (StringHelper.isNotBlank(getSaveToAlbumName()))
            {
               albumFile = AlbumHelper.getAlbumFile(getSaveToAlbumName());
            }

            // 保存图片并插入数据库
            ImageSqlInfo sqlInfo = ImageSqlHelper.saveJpgToAblum(getActivity(), bitmap, getOutputCompress(), albumFile);
            // saveFile is built only from a non-null sqlInfo; the check below tests sqlInfo first,
            // so exists is never called on null.
            File saveFile = (sqlInfo == null) ? null : new File(sqlInfo.path);

            // 回收保存图像
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();

            // The bitmap has already been recycled at this point; only entries whose file exists
            // on disk are announced to the media store and added to the result.
            if (sqlInfo != null && saveFile.exists())
            {
                // 通知媒体库更新
                ImageSqlHelper.notifyRefreshAblum(getActivity(), sqlInfo);
                result.images.add(sqlInfo);
            }
        }
        
        // The success message shows when the result has any entry, including pass-through entries
        // added for unsaved drafts.
        if (result.images.size() > 0) hubSuccess(TuSdkContext.getString("lsq_save_saveToTemp_completed"));
    }

    /** 保存到临时文件夹 */
    protected void saveToTemp(TuSdkResult result)
    {
        // 进度条提示
        hubStatus(TuSdkContext.getString("lsq_save_saveToTemp"));
        
        int length = getDraftImageList().size();
        
        for (int i = 0; i < getDraftImageList().size(); i++)
        {
            showProgress(length,i);
            TuDraftImageWrap draftImageWrap = getDraftImageList().get(i);
            // As in saveToAlbum, the wrap's image is set to null before the skip check and before
            // getImage is read below.
            draftImageWrap.setImage(null);
            
            // Same pass-through rule as saveToAlbum: drafts with an output image info contribute
            // their source info without being written.
            if (!prepareSaveDraftImage(draftImageWrap))
            {
                if (draftImageWrap.getOutputImageSqlInfo() != null)
                    result.images.add(draftImageWrap.getImageSqlInfo());
                
                continue;
            }
            
            // 储存空间检测
            ComponentErrorType errorType = canSaveFile();
            if (errorType != null)
            {
                notifyError(result, errorType);
                continue;
            }
            
            Bitmap bitmap = draftImageWrap.getImage();
            
            if (bitmap == null) continue;
            
            // 添加水印
            if (getWaterMarkOption() != null) bitmap = addWaterMarkToImage(bitmap);
            
            
            // 裁切相片目标路径
            File cutImageTempFile = new File(TuSdk.getAppTempPath(),
                    String.format("captureImage_%s.tmp", StringHelper.timeStampString()));

            // Writes into TuSdk.getAppTempPath() using a name made of captureImage_ plus
            // StringHelper.timeStampString() and a .tmp suffix, at the configured output
            // compression.
            BitmapHelper.saveBitmap(cutImageTempFile, bitmap, getOutputCompress());
            
            // 回收保存图像
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();

            // Success is judged only by the file existing; the new ImageSqlInfo carries just the
            // absolute path.
            if (cutImageTempFile.exists())
            {
                ImageSqlInfo sqlInfo = new ImageSqlInfo();
                sqlInfo.path = cutImageTempFile.getAbsolutePath();
                result.images.add(sqlInfo);
            }
        }
        
        if (result.images.size() > 0) hubSuccess(TuSdkContext.getString("lsq_save_saveToTemp_completed"));
    }
    
    // ******* Actions *******//
    @Override
    public void appendHistory(File historyFile)
    {
        // After the base class records the new history file, the displayed image is reloaded from
        // the latest step.
        super.appendHistory(historyFile);
        loadDraftImage();
    }
    
    /** 加载图像 */
    protected void loadDraftImage()
    {
        // With no steps recorded the source image is loaded on a thread; otherwise the newest step
        // file is shown.
        if (getLastSteps() == null)
        {
            loadImageWithThread();
        }
        else
        {
            asyncLoadStepImage(getLastSteps());
        }
    }
    
    @Override
    protected void loadView(ViewGroup view)
    {
        // The base class builds the view first; the getter calls that follow wire the button
        // listeners, and the step bar is shown only when step saving is not disabled.
        super.loadView(view);

        getPreview();
        getImageView();
        
        // 步骤操作视图
        this.showView(getStepwrap(), !this.isDisableStepsSave());
        
        getStepPrevButton();
        getStepNextButton();
        getAutoAdjustButton();
        getCancelButton();
        getDoneButton();
        
        // 编辑action wrap
        LinearLayout actionsWrap = this.getActionsWrap();
        if (actionsWrap != null)
        {
            // Clearing first keeps a repeated loadView from stacking duplicate buttons; i counts
            // only buttons actually built, so a skipped type leaves no gap in the index.
            actionsWrap.removeAllViews();
            
            int i = 0;
            View actionButton;
            for (TuEditActionType type : getModules())
            {
                actionButton = buildActionButton(type, i);
                if (actionButton == null) continue;
                
                i++;
                // The tag is what dispatcherViewClick checks to route a tap to handleAction.
                actionButton.setTag(type);
                actionButton.setOnClickListener(mButtonClickListener);
                
                actionsWrap.addView(actionButton);
            }
        }
        
        // Runs after all step buttons have been looked up above.
        refreshStepStates();
    }
    
    /** edit actionType */
    @Override
    public List<TuEditActionType> getModules()
    {
        List<TuEditActionType> modules = super.getModules();
        
        List<TuEditActionType> defaultTypes = new ArrayList<TuEditActionType>();
        defaultTypes.add(TuEditActionType.TypeEdit);
        defaultTypes.add(TuEditActionType.TypeSticker);
        defaultTypes.add(TuEditActionType.TypeFilter);
        defaultTypes.add(TuEditActionType.TypeSkin);
        defaultTypes.add(TuEditActionType.TypeAdjust);
        if (SdkValid.shared.smudgeEnabled())
        {
            defaultTypes.add(TuEditActionType.TypeSmudge);
        }

        // retainAll keeps the fixed default order and drops any type that is not in the default
        // list. Example: base list [Filter, Edit, X] gives [Edit, Filter]. Smudge takes part only
        // when SdkValid reports it enabled.
        defaultTypes.retainAll(modules);
        
        return defaultTypes;
    }
    
    /** action item宽度 */
    protected int actionButtonWidth()
    {
        // Minimum width is 80dp. Example: a 1080px-wide display, 6 modules and density 3 gives
        // 1080/6 = 180 against 240, so each button is 240px and the row is wider than the screen.
        int minWidth = (int) (80 * TuSdkContext.context().getResources().getDisplayMetrics().density);
        return Math.max(TuSdkContext.getDisplaySize().width / this.getModules().size(), minWidth);
    }
    
    /** 构建 Action按钮 */
    protected View buildActionButton(TuEditActionType actionType,int index)
    {
        // Types without a title and icon mapping return null, and loadView skips them.
        if (actionType == null) return null;
        
        String titleName = null;
        String iconName = null;
        switch (actionType)
        {
            case TypeEdit:
                // 编辑图片
                titleName = "lsq_edit_multiple_title";
                iconName = "lsq_geev2_style_default_edit_icon_edit";
                break;
            case TypeFilter:
                // 滤镜按钮
                titleName = "lsq_edit_entry_filter";
                iconName = "lsq_geev2_style_default_edit_icon_filter";
                break;
            case TypeSkin:
                // 美肤按钮
                titleName = "lsq_edit_skin_title";
                iconName = "lsq_geev2_style_default_edit_icon_skin";
                break;
            case TypeSticker:
                // 贴纸按钮
                titleName = "lsq_edit_entry_sticker";
                iconName = "lsq_geev2_style_default_edit_icon_sticker";
                break;
            case TypeSmudge:
                // 涂抹按钮
                titleName = "lsq_edit_entry_smudge";
                iconName = "lsq_geev2_style_default_edit_icon_smudge";
                break;
            case TypeAdjust:
                // 调节按钮
                titleName = "lsq_filter_set_adjustment";
                iconName = "lsq_geev2_style_default_edit_icon_adjustment";
                break;
            default:
                break;
        }
        
        if(titleName == null || iconName == null) return null;
        
        TuSdkTextButton actionButton = new TuSdkTextButton(getActivity());
        // 尺寸默认为小于屏幕宽度
        actionButton.setLayoutParams(new LinearLayout.LayoutParams(actionButtonWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        actionButton.setCompoundDrawablePadding(TuSdkContext.getDimenSize("lsq_btn_drable_text_padding"));
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(TuSdkContext.getColor("lsq_text_bottombar_color"));
        // Text size is fixed at 12sp; the colour, padding and icon come from named resources
        // looked up at runtime.
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        actionButton.setText(TuSdkContext.getString(titleName));
        actionButton.setCompoundDrawables(null, TuSdkContext.getDrawable(iconName), null, null);
        
        return actionButton;
    }
    
    /** 构建 TuDraftImageView */
    protected TuSdkImageButton buildDraftImageView(TuDraftImageWrap draftImageWrap)
    {
        // Thumbnails are 30dp squares; the bitmap is requested at that pixel size, and taps go to
        // mDraftImageClickListener, which reads the integer tag.
        TuSdkImageButton sdkImageView = new TuSdkImageButton(getContext());
        sdkImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        sdkImageView.setOnClickListener(mDraftImageClickListener);
        int size = TuSdkContext.dip2px(30);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.leftMargin = TuSdkContext.dip2px(19);
        layoutParams.topMargin = TuSdkContext.dip2px(6);
        layoutParams.bottomMargin = TuSdkContext.dip2px(6);
        sdkImageView.setLayoutParams(layoutParams);
        
        sdkImageView.setImageBitmap(draftImageWrap.getImageBySize(size, size));
        
        return sdkImageView;
    }
    
    /** 构建编辑图片列表 */
    protected void buildDraftImageButtons()
    {
        // The tag i is the list index that mDraftImageClickListener hands back to
        // changeDraftImageByIndex; thumbnails are added before the append button, so child i
        // matches draft i.
        if (getDraftImageList() == null) return;
        
        for (int i = 0; i < draftImageList.size(); i++)
        {
            TuSdkImageButton imageButton = buildDraftImageView(draftImageList.get(i));
            imageButton.setTag(i);
            this.getImagesWrap().addView(imageButton);
        }
    }
    
    /** 构建 添加图片按钮 */
    protected void buildAppendDraftImageButton()
    {
        // When enabled, the append button is added after the thumbnails and so sits last in the
        // image row.
        if(!isEnableAppendImage()) return;
        
        TuSdkTextButton actionButton = new TuSdkTextButton(this.getContext());
        
        actionButton.setOnClickListener(mAppendDraftImageClickListener);
        
        Drawable drable = TuSdkContext.getDrawable("lsq_geev2_style_default_btn_add_normal");
        
        // The blue tint is applied with PorterDuff SRC_OUT to the drawable returned by
        // TuSdkContext.getDrawable.
        drable.setColorFilter(TuSdkContext.getColor("lsq_color_blue"), PorterDuff.Mode.SRC_OUT);
                
        actionButton.setCompoundDrawables(null, drable, null, null);
        
        int size = TuSdkContext.dip2px(30);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.leftMargin = TuSdkContext.dip2px(19);
        layoutParams.topMargin = TuSdkContext.dip2px(6);
        layoutParams.bottomMargin = TuSdkContext.dip2px(6);
        actionButton.setLayoutParams(layoutParams);
        
        this.getImagesWrap().addView(actionButton);
    }
    
    /** 同步当前编辑图像的历史记录数据 */
    protected void syncProcessingDraftImageHistories()
    {
        // Does nothing before any image has been chosen; otherwise it stores the editor's current
        // histories and brushes in the processing wrap.
        if (getProcessingDraftImageWrap() != null)
        {
            getProcessingDraftImageWrap().setHistories(getHistories());
            getProcessingDraftImageWrap().setBrushies(getBrushies());
        }
    }
    
    /** ViewDidLoad */
    @Override
    protected void viewDidLoad(ViewGroup view)
    {
        // Thumbnails and the append button are built before the first image opens, since
        // changeDraftImageByIndex reads and tints the row's children.
        super.viewDidLoad(view);
        
        buildDraftImageButtons();
        buildAppendDraftImageButton();

        // Without permission the first image is opened later from onPermissionGrantedResult.
        if (hasRequiredPermission())
        {
            changeDraftImageByIndex(0);
            return;
        }
    
        requestRequiredPermissions();
    }
    
    /** 是否允许相册权限回调 */
    protected void onPermissionGrantedResult(boolean granted)
    {
        // On a grant the first image opens; on a refusal an alert with close and settings buttons
        // is shown, handled by permissionAlertDelegate.
        if(granted)
        {
            changeDraftImageByIndex(0);
            return;
        }
        
        String alertMsg = TuSdkContext.getString("lsq_edit_no_access", ContextUtils.getAppName(getContext()));
        
        TuSdkViewHelper.alert(permissionAlertDelegate, getContext(), 
                                    TuSdkContext.getString("lsq_edit_alert_title"), alertMsg,
                                    TuSdkContext.getString("lsq_button_close"), 
                                    TuSdkContext.getString("lsq_button_setting"));
    }
    
    // ******** Actions *********//
    /** 触摸浏览原图 */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener imageTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // Pressing shows the first history entry when more than one exists; moving changes
            // nothing; every other action shows the latest step, with ACTION_CANCEL falling
            // through to default.
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (getHistories().size() > 1)
                    {
                        asyncLoadStepImage(getHistories().get(0), false);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:

                default:
                    asyncLoadStepImage(getLastSteps(), false);
                    break;
            }
            // Returning true consumes the whole gesture, so the later ACTION_UP reaches this
            // listener and restores the edited image.
            return true;
        }
    };
    
    /** 事件处理 */
    protected void handleAction(TuEditActionType actionType)
    {
        // Without a delegate the action tap is ignored.
        if (delegate == null) return;

        delegate.onTuEditMultipleFragmentAction(this, actionType);
    }
    
    /** 追加图片到编辑列表 */
    public void appendDraftImages(List<TuDraftImageWrap> draftImageList)
    {
        // Example: 3 existing drafts and 2 new ones get tags 3 and 4 and are inserted at child
        // positions 3 and 4, ahead of the append button. This method does not check
        // maxEditImageCount; handleAddDraftImage checks it before asking the delegate.
        int size = getDraftImageList().size();
        
        for (int i = 0; i < draftImageList.size(); i++)
        {
            TuSdkImageButton imageButton = buildDraftImageView(draftImageList.get(i));
            imageButton.setTag(size + i);
            this.getImagesWrap().addView(imageButton, size + i);
        }
        
        // The list grows only after the buttons are inserted, since the insert positions use the
        // old size.
        this.getDraftImageList().addAll(draftImageList);
    }
    
    /** 根据Index修改当前编辑图像 */
    public void changeDraftImageByIndex(final int index)
    {
        // Selecting the current index, or selecting with an empty list, does nothing.
        if(index == this.getProcessingDraftIndex()) return;
        
        if(this.getDraftImageList() == null || this.getDraftImageList().size() == 0) return;
        
        for (int i = 0; i < this.getDraftImageList().size(); i++)
        {
            // Only the first size() children are tinted, so the trailing append button is left
            // alone; the selected thumbnail gets the cover colour and the others a transparent
            // filter.
            TuSdkImageButton imageButton = (TuSdkImageButton) this.getImagesWrap().getChildAt(i);
            String colorName = index == i ? "lsq_geev2_draftimage_cover_color" : "lsq_color_transparent";
            imageButton.setColorFilter(TuSdkContext.getColor(colorName), PorterDuff.Mode.SRC_OVER);
        }
        
        // Must run before the processing wrap is replaced, or the outgoing image's edits would be
        // lost or saved into the new wrap.
        syncProcessingDraftImageHistories();
        
        TuDraftImageWrap imageWrap = getDraftImageList().get(index);
        setProcessingDraftImageWrap(imageWrap);
        
        setImageSqlInfo(imageWrap.getImageSqlInfo());
        setTempFilePath(imageWrap.getTempFilePath());

        // When the wrap lacks either a source image info or a temp file path, its bitmap is passed
        // in directly.
        if (imageWrap.getImageSqlInfo() == null || imageWrap.getTempFilePath() == null)
            setImage(imageWrap.getImage());

        setHistories(imageWrap.getHistories());
        setBrushies(imageWrap.getBrushies());
        
        // Buttons are refreshed from the new wrap's histories before the index is recorded and the
        // image is loaded.
        refreshStepStates();
        
        setProcessingDraftImageIndex(index);
        
        loadDraftImage();

    }
    
    /** 添加编辑图片 */
    public void handleAddDraftImage()
    {
        // Example: max 9 with 9 drafts gives 0, so a toast shows the limit and the delegate is not
        // asked for more images.
        int leftCount = getMaxEditImageCount() - getDraftImageList().size();
        
        if (leftCount <= 0)
        {
            TuSdkViewHelper.toast(getContext(), TuSdkContext.getString("lsq_edit_max_count_msg", getMaxEditImageCount()));
            return;
        }
        
        if (delegate == null) return;
        
        // The delegate is expected to pick images and add them through appendDraftImages.
        delegate.onTuEditMultipleFragmentAppendImageAction(this);
    }
    
    /** 设置当前展示图片 */
    public void setDisplayImage(Bitmap image)
    {
        // A null image is ignored; otherwise it becomes the base image and is shown in the
        // preview.
        if(image == null) return;
        
        setImage(image);
        
        if (this.getImageView() != null) this.getImageView().setImageBitmap(image);
    }
    
    /** 刷新操作状态 */
    protected void onRefreshStepStates(int stepCount, int redoStepCount)
    {
        // 步骤切换按钮
        getStepPrevButton().setImageResource(
                TuSdkContext.getDrawableResId((stepCount > 1) ? "lsq_geev2_style_default_edit_undo" : "lsq_geev2_style_default_edit_undo_disable"));
        // Undo needs a step count above 1, redo needs at least one redo step, and auto adjust is
        // offered only while the step count is 1 or less. Example: stepCount 3, redoStepCount 0
        // gives undo on, redo off, auto adjust off.
        getStepNextButton().setImageResource(
                TuSdkContext.getDrawableResId((redoStepCount > 0) ? "lsq_geev2_style_default_edit_redo" : "lsq_geev2_style_default_edit_redo_diable"));
        getAutoAdjustButton().setImageResource(
                TuSdkContext.getDrawableResId((stepCount <= 1) ? "lsq_geev2_style_default_edit_auto_adjust"
                        : "lsq_geev2_style_default_edit_auto_adjust_disable"));

        // Enabled states follow the same conditions as the images chosen above.
        getStepPrevButton().setEnabled(stepCount > 1);
        getStepNextButton().setEnabled(redoStepCount > 0);
        getAutoAdjustButton().setEnabled(stepCount <= 1);
    }
     
    /** 添加图片按钮点击事件 */
    protected View.OnClickListener mAppendDraftImageClickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        @Override
        public void onSafeClick(View v)
        {
            handleAddDraftImage();
        }
    };
    
    /** 编辑图片View点击事件 */
    protected View.OnClickListener mDraftImageClickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        @Override
        public void onSafeClick(View v)
        {
            // The tag is the Integer index set in buildDraftImageButtons or appendDraftImages.
            int tag = (Integer) v.getTag();
            
            changeDraftImageByIndex(tag);
        }
    };
    
    /** 按钮点击事件 */
    protected View.OnClickListener mButtonClickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        @Override
        public void onSafeClick(View v)
        {
            // All toolbar, step and action buttons share this listener; dispatcherViewClick
            // decides which handler runs.
            dispatcherViewClick(v);
        }
    };
    
    /**
     * 多图编辑 控制器 代理
     * 
     */
    public interface TuEditMultipleFragmentDelegate extends TuSdkComponentErrorListener
    {
        /**
         * 图片编辑完成
         * 
         * @param fragment 多图编辑 控制器
         * @param result 图片编辑结果
         */
        public void onTuEditMultipleFragmentEdited(TuEditMultipleFragment fragment, TuSdkResult result);
        
        /**
         * 图片编辑完成
         * 
         * @param fragment 多图编辑 控制器
         * @param result 图片编辑结果
         */
        public boolean onTuEditMultipleFragmentEditedAsync(TuEditMultipleFragment fragment, TuSdkResult result);
        
        /**
         * 模块事件触发
         * 
         * @param fragment 多图编辑 控制器
         * @param actionType 模块类型
         */
        public void onTuEditMultipleFragmentAction(TuEditMultipleFragment fragment, TuEditActionType actionType);
        
        /**
         * 添加编辑图片
         * 
         * @param fragment 多图编辑 控制器
         */
        public void onTuEditMultipleFragmentAppendImageAction(TuEditMultipleFragment fragment);
    }

}
