/*
 * Multi-image editor component that accepts its input images as draft wraps, image SQL infos, or a
 * TuSdkResult, and stores them all in one draft list. showComponent configures a multi-edit
 * fragment from componentOption() and presents it, either from a parent fragment or modally. Each
 * toolbar action on that fragment is routed to a handler. The handler takes a sub-editor fragment
 * from the options, makes this component its delegate and opens it on the fragment's latest step.
 * When the sub-editor finishes, onActionEdited closes it and appends the output file to the
 * multi-edit fragment's history. The final multi-edit result goes to notifyResult, and appending
 * images opens an album component whose picks are added as drafts.
 */
package org.lasque.tusdk.geev2.impl.components;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.TuSdkGeeV2;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditCuterFragment;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditFragment;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditMultipleFragment;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditAdjustFragment;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditFilterFragment;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditSkinFragment;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditWipeAndFilterFragment;
import org.lasque.tusdk.geev2.impl.components.smudge.TuEditSmudgeFragment;
import org.lasque.tusdk.geev2.impl.components.sticker.TuEditStickerFragment;
import org.lasque.tusdk.geev2.impl.components.sticker.TuStickerChooseFragment;
import org.lasque.tusdk.impl.TuAnimType;
import org.lasque.tusdk.impl.activity.TuFilterResultFragment;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.modules.components.TuEditMultipleComponentBase;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuDraftImageWrap;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;

/**
 * 多图编辑器
 * 
 */
public class TuEditMultipleComponent extends TuEditMultipleComponentBase
	implements TuEditCuterFragment.TuEditCuterFragmentDelegate,
	TuEditFragment.TuGeeV2EditFragmentDelegate,
	TuEditMultipleFragment.TuEditMultipleFragmentDelegate,
	TuEditFilterFragment.TuEditFilterFragmentDelegate,
	TuEditWipeAndFilterFragment.TuEditWipeAndFilterFragmentDelegate,
	TuEditSmudgeFragment.TuEditSmudgeFragmentDelegate,
	TuEditStickerFragment.TuEditStickerFragmentDelegate,
	TuFilterResultFragment.TuFilterResultFragmentDelegate
{
	/** 草稿图片列表 */
	private List<TuDraftImageWrap> draftImageList;
    /**
	   * 多图处理器
	   */
	private TuEditMultipleComponentOption componentOption;
	/**
	 * Set only by the TuFragment constructor. When non-null, showComponent presents through it,
	 * and notifyResult can dismiss it.
	 */
	private TuFragment parentFragment;
	/**
	 * Copied from the parent fragment. With the Activity constructor it stays false. Sub-editors
	 * and the sticker chooser are presented with this flag.
	 */
	private boolean fullScreen;
	/**
	 * Assigned only at the end of showComponent. Until then, onActionEdited ignores every
	 * sub-editor result.
	 */
	private TuEditMultipleFragment editMultipleFragment;
	
	/**
	 * 设置草稿图片列表
	 * 
	 * @param sqlInfoList
	 */
	public TuEditMultipleComponent setDraftImageList(List<TuDraftImageWrap> sqlInfoList)
	{
	    // Stores the list reference itself, and null is accepted.
	    this.draftImageList = sqlInfoList;
	    return this;
	}
	
	/**
     * 设置待编辑图片数据库信息列表
     * 
     * @param sqlInfoList
     */
    public TuEditMultipleComponent setImageSqlInfoList(List<ImageSqlInfo> sqlInfoList)
    {
        // A null list leaves any previously set draft list in place.
        if (sqlInfoList == null) return this;
        
        // Replaces the previous list and wraps each SQL info in its own draft. An empty input
        // gives an empty draft list.
        draftImageList = new ArrayList<>();
        
        TuDraftImageWrap data ;
        for (ImageSqlInfo sqlInfo : sqlInfoList)
        {
           data = new TuDraftImageWrap();
           data.setImageSqlInfo(sqlInfo);
           draftImageList.add(data);
        }
        
        return this;
    }
	
	/**
     * 设置待编辑图片数据库信息
     * 
     * @param sqlInfo
     */
    @Override
    public TuEditMultipleComponent setImageSqlInfo(ImageSqlInfo sqlInfo)
    {
        // Always yields a one-entry list, with no null check on sqlInfo.
        draftImageList = new ArrayList<>();
   
        TuDraftImageWrap data = new TuDraftImageWrap();
        data.setImageSqlInfo(sqlInfo);
        draftImageList.add(data);
        
        return this;
    }
	
	/**
	 * Replaces the draft list with the converted result. A null result gives an empty list.
	 */
	public TuEditMultipleComponent setResult(TuSdkResult result)
	{
	    List<TuDraftImageWrap> dataList = resultToDraftImageList(result);
	    setDraftImageList(dataList);
	    return this;
	}
	
	/**
	 * Uses only the first non-null source, in this order: images, imageSqlInfo, imageFile, image.
	 * For example, a result holding both imageSqlInfo and imageFile yields one draft built from
	 * imageSqlInfo. A result with none of them yields an empty list.
	 */
	public List<TuDraftImageWrap> resultToDraftImageList(TuSdkResult result)
	{
	    List<TuDraftImageWrap> dataList = new ArrayList<>();
        
        if(result == null) return dataList;
        
        TuDraftImageWrap data;
        if(result.images != null)
        {
            for (ImageSqlInfo sqlInfo : result.images)
            {
               data = new TuDraftImageWrap();
               data.setImageSqlInfo(sqlInfo);
               dataList.add(data);
            }
        }
        else if(result.imageSqlInfo != null)
        {
            data = new TuDraftImageWrap();
            data.setImageSqlInfo(result.imageSqlInfo);
            dataList.add(data);
        }
        else if(result.imageFile != null)
        {
            ImageSqlInfo sqlInfo = new ImageSqlInfo();
            // Only the path is filled in for drafts built from a file.
            sqlInfo.path = result.imageFile.getPath();
            
            data = new TuDraftImageWrap();
            data.setImageSqlInfo(sqlInfo);
            dataList.add(data);
        }
        else if(result.image != null)
        {
            data = new TuDraftImageWrap();
            data.setImage(result.image);
            dataList.add(data);
        }
        
        return dataList;
	}
	
	/**
	 * 因为是多图编辑，所以禁用
	 */
	@Override
	@Deprecated
    public TuEditMultipleComponent setImage(Bitmap image)
    {
        // Logs an error and leaves the draft list unchanged.
        TLog.e("TuEditMultipleComponent setImage disable");
        
        return this;
    }
	
	/**
	 * 多图编辑处理器选项
	 */
	public TuEditMultipleComponentOption componentOption()
	{
		// Created on first access with default settings, then reused by every handler.
		if (componentOption == null)
		{
		    componentOption = new TuEditMultipleComponentOption();
		}
		return componentOption;
	}

	/** 多图编辑处理器选项 */
	public void setComponentOption(TuEditMultipleComponentOption componentOption)
	{
		this.componentOption = componentOption;
	}
	
	/**
	 * 多图编辑处理器
	 * @param activity 激活组件的Activity
	 * @param dataList 草稿图片列表
	 * @param delegate 多图编辑处理器委托
	 * @return 多图编辑处理器
	 */
	public static TuEditMultipleComponent componentWithDraftImageList
	(
	        Activity activity, 
	        List<TuDraftImageWrap> dataList,
	        TuSdkComponent.TuSdkComponentDelegate delegate
	)
	{
	    // The delegate and drafts must be set before showComponent, which reads draftImageList
	    // when it builds the fragment.
	    TuEditMultipleComponent component = new TuEditMultipleComponent(activity);
	    component.setDelegate(delegate);
	    component.setDraftImageList(dataList);
	    return component;
	}
	/**
     * 多图编辑处理器
     * @param activity 激活组件的Activity
     * @param sqlInfoList 待编辑图片数据库信息列表
     * @param delegate 多图编辑处理器委托
     * @return 多图编辑处理器
     */
    public static TuEditMultipleComponent componentWithImageSqlInfoList
    (
            Activity activity, 
            List<ImageSqlInfo> sqlInfoList,
            TuSdkComponent.TuSdkComponentDelegate delegate
    )
    {
        TuEditMultipleComponent component = new TuEditMultipleComponent(activity);
        component.setDelegate(delegate);
        component.setImageSqlInfoList(sqlInfoList);
        return component;
    }
	
	/**
     * @param result 待编辑的处理结果
     * @param activity 激活组件的Activity
     * @param delegate 多图编辑处理器委托
     * @return 多图编辑处理器
     */
    public static TuEditMultipleComponent componentWithResult
    (
            TuSdkResult result,
            Activity activity,
            TuSdkComponent.TuSdkComponentDelegate delegate
    )
    {
        TuEditMultipleComponent component = new TuEditMultipleComponent(activity);
        component.setResult(result);
        component.setDelegate(delegate);
        return component;
    }
	
	/**
	 * 组件默认以进入动画的方式弹出
     *
	 * @param parentFragment
	 */
	public TuEditMultipleComponent(TuFragment parentFragment)
	{
	    this(parentFragment.getActivity());
        
	    this.parentFragment = parentFragment;
	    // The child component follows the parent's full-screen mode.
	    this.fullScreen = this.parentFragment.isFullScreen();
	}
	
	/**
	 * 组件默认以全屏的方式弹出， 继承于UIComponent
	 * 
	 * @param activity
	 */
	public TuEditMultipleComponent(Activity activity)
	{
		super(activity);
	}
	
    protected void initComponent()
    {
    	 
    }
    
    /**
     * 显示多图编辑页面
     * 
     * @return 组件对象
     */
    @Override
    public TuEditMultipleComponent showComponent()
    {
    	// If this check returns true, nothing is presented and the editMultipleFragment field
    	// keeps its old value.
    	if (showAlertIfCannotSaveFile()) return this;
 
        /* 创建多图编辑视图控制器 */
    	TuEditMultipleFragment editMultipleFragment = componentOption().editMultipleOption().fragment();
        // Takes the crop ratio from the single-image edit cuter option, so the multi-edit view
        // uses the same ratio as cropping.
        editMultipleFragment.setRatioType(componentOption().editOption().editCuterOption().getRatioType());
        editMultipleFragment.setEnableSaveWhenNoChange(componentOption().isEnableAlwaysSaveEditResult());
        editMultipleFragment.setEnableAppendImage(componentOption().isEnableAppendImage());
        // The same maximum also bounds album selection when images are appended.
        editMultipleFragment.setMaxEditImageCount(componentOption().getMaxEditImageCount());
        editMultipleFragment.setDraftImageList(draftImageList);
        editMultipleFragment.setDelegate(this);
        // A parent fragment presents with push and pop animations. Otherwise the component
        // presents modally in full screen.
        if(parentFragment != null)
        {
            parentFragment.presentModalNavigationActivity(editMultipleFragment, TuAnimType.push, TuAnimType.pop, true);
        }
        else
        {
            presentModalNavigationActivity(editMultipleFragment, true);
        }
        
        this.editMultipleFragment = editMultipleFragment;
        return this;
    }
    
    protected void handleAction(TuEditMultipleFragment multipleFragment, TuImageResultFragment fragment)
    {
        // The sub-editor opens on the multi-edit fragment's latest step, so edits build on each
        // other.
        fragment.setTempFilePath(multipleFragment.getLastSteps());
        presentModalNavigationActivity(fragment, TuAnimType.fade, 
                TuAnimType.fade, fullScreen);
    }
    
    protected void onActionEdited(TuImageResultFragment fragment, TuSdkResult result)
    {
        if(editMultipleFragment == null || fragment == null || result == null) return;
        
        // The hub is closed before navigating back, so it does not outlive the closed sub-editor.
        // The output file is then recorded as a new history step.
        fragment.hubDismissRightNow();
        /* 关闭当前页面 */
        fragment.navigatorBarBackAction(null);
        
        editMultipleFragment.appendHistory(result.imageFile);
    }
    
    @Override
    protected void notifyResult(TuSdkResult result, Error error, TuFragment lastFragment)
    {
        // The parent is dismissed before the base class delivers the result, and only when
        // auto-dismiss is on.
        if(isAutoDismissWhenCompleted() && parentFragment != null)
        {
            parentFragment.dismissActivityWithAnim();
        }

        super.notifyResult(result, error, lastFragment);
    }
    
    /* 多图编辑委托事件 */
    // MARK: - multiples Edit delegate
    /**
     * 多图编辑委托事件
     * @param fragment 多图编辑控制器
     * @param result 多图编辑处理结果
     */
    @Override
    public void onTuEditMultipleFragmentEdited(TuEditMultipleFragment fragment, TuSdkResult result)
    {
        // The multi-edit fragment is reported as the last fragment, with no error.
        notifyResult(result, null, fragment);
    }
    
    @Override
    public boolean onTuEditMultipleFragmentEditedAsync(TuEditMultipleFragment fragment, TuSdkResult result)
    {
        // TODO: 实现获取异步的图片结果
        return false;
    }
    
    @Override
    public void onTuEditMultipleFragmentAction(TuEditMultipleFragment fragment, TuEditActionType type)
    {
        // A null type is ignored. Types without a case fall through to default and do nothing.
        if(type == null) return;

        switch (type)
        {
            case TypeFilter:
                handleFilterButton(fragment);
                break;
            case TypeSticker:
                handleStickerButton(fragment);
                break;
            case TypeSkin:
                handleSkin(fragment);
                break;
            case TypeSmudge:
                handleSmudgeButton(fragment);
                break;
            case TypeAdjust:
                handleAdjust(fragment);
                break;
            case TypeEdit:
                handleEditButton(fragment);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onTuEditMultipleFragmentAppendImageAction(final TuEditMultipleFragment multipleFragment)
    {
        // When the album finishes, its result is converted with resultToDraftImageList, and those
        // drafts are appended to the open multi-edit fragment.
        TuAlbumMultipleComponent component =  TuSdkGeeV2.albumMultipleCommponent(activity(), new TuSdkComponent.TuSdkComponentDelegate()
        {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment fragment)
            {
                fragment.hubDismissRightNow();
                
                List<TuDraftImageWrap> dataList = resultToDraftImageList(result);
                multipleFragment.appendDraftImages(dataList);
            }
        });
        // The remaining capacity becomes the selection limit, for example a maximum of 9 with 4
        // drafts allows 5 more. This setting is written into the shared album option, so it
        // persists for later uses.
        componentOption().albumMultipleComponentOption().albumListOption()
            .setMaxSelection(componentOption().getMaxEditImageCount() - multipleFragment.getDraftImageList().size());
        component.setComponentOption(componentOption().albumMultipleComponentOption());
        // Auto-dismiss makes the album close itself once selection completes.
        component.setAutoDismissWhenCompleted(true).showComponent();
        
    }
    
    /* 裁剪委托事件 */
    // MARK: - cuter Edit delegate
    /**
     * 裁剪完成事件
     * 
     * @param fragment 裁剪视图控制器
     * @param result 处理结果
     */
    @Override
    public void onTuEditCuterFragmentEdited(TuEditCuterFragment fragment, TuSdkResult result)
    {
        onActionEdited(fragment, result);
    }
    
    /**
     * 在弹出的处理视图控制器返回是否显示等待视图
     * 
     * @param fragment 裁剪处理视图控制器
     * @param result 处理结果
     */
    @Override
	public boolean onTuEditCuterFragmentEditedAsync(TuEditCuterFragment fragment, TuSdkResult result)
    {
    	// Every path here returns false.
    	Bitmap image = result.image;
    	
    	if(image == null) return false;
    	
    	// TODO: 添加你的后续逻辑代码
    	return false;
    }
    
    // MARK:处理内嵌编辑菜单
    /**
     * 处理滤镜按钮
     * 
     * @param multipleFragment 多图编辑控制器
     */
    protected void handleFilterButton(TuEditMultipleFragment multipleFragment)
    {
    	// Each handler follows the same pattern: fetch the fragment from its option, set this
    	// component as delegate, and open it through handleAction.
    	TuEditFilterFragment filterFragment = componentOption().editFilterOption().fragment();
        filterFragment.setDelegate(this);
        handleAction(multipleFragment, filterFragment);
    }
    
    /**
     * 滤镜处理完成事件
     * 
     * @param fragment 滤镜处理视图控制器
     * @param result 处理结果
     */
    @Override
    public void onTuEditFilterFragmentEdited(TuEditFilterFragment fragment, TuSdkResult result)
    {
        onActionEdited(fragment, result);
    }
    
    /**
     * 在弹出的处理视图控制器返回是否显示等待视图
     * 
     * @param fragment 滤镜处理视图控制器
     * @param result 处理结果
     */
    @Override
	public boolean onTuEditFilterFragmentEditedAsync(TuEditFilterFragment fragment, TuSdkResult result)
    {
    	Bitmap image = result.image;
    	
    	if(image == null) return false;
    	
    	// TODO: 添加你的后续逻辑代码
    	return false;
    }
    
    /**
     * 滤镜处理完成事件
     * 
     * @param fragment 滤镜处理视图控制器
     * @param result 处理结果
     */
    public void onTuFilterResultFragmentEdited(TuFilterResultFragment fragment, TuSdkResult result)
    {
    	onActionEdited(fragment, result);
    }
    
    /**
     * 在弹出的处理视图控制器返回是否显示等待视图
     * 
     * @param fragment 滤镜结果视图控制器
     * @param result 处理结果
     */
	public boolean onTuFilterResultFragmentEditedAsync(TuFilterResultFragment fragment, TuSdkResult result)
    {
    	Bitmap image = result.image;
    	
    	if(image == null) return false;
    	
    	// TODO: 添加你的后续逻辑代码
    	
    	return false;
    }
    
    /**
     * 处理贴图按钮
     * @param multipleFragment 多图编辑视图控制器
     */
    protected void handleStickerButton(final TuEditMultipleFragment multipleFragment)
    {      
    	// Sticker editing takes two steps. A chooser opens first, and the sticker editor is built
    	// only after a sticker is selected.
    	TuStickerChooseFragment fragment = new TuStickerChooseFragment();
        fragment.setDelegate(new TuStickerChooseFragment.TuStickerChooseFragmentDelegate()
        {
			@Override
			public void onTuStickerChooseFragmentSelected(TuStickerChooseFragment fragment, StickerData stickerData)
			{
				// The chooser is closed before the editor opens, so the two are not stacked.
				fragment.dismissActivity();

                TuEditStickerFragment stickerFragment = componentOption().editStickerOption().fragment();
                stickerFragment.setChooseStickerData(stickerData);
                // The outer instance is named explicitly because `this` here refers to the
                // anonymous delegate.
                stickerFragment.setDelegate(TuEditMultipleComponent.this);
                handleAction(multipleFragment, stickerFragment);
			}
		});
        // Only the chooser is presented here. It is not handed the multi-edit fragment's last
        // step; that happens later through handleAction.
        presentModalNavigationActivity(fragment, TuAnimType.fade, 
                TuAnimType.fade, fullScreen);
    }
    
    /**
     * 贴图完成事件
     * 
     * @param fragment 贴图编辑视图控制器
     * @param result 处理结果
     */
    @Override
    public void onTuEditStickerFragmentEdited(TuEditStickerFragment fragment, TuSdkResult result)
    {
        onActionEdited(fragment, result);
    }
    
    /**
     * 在弹出的处理视图控制器返回是否显示等待视图
     * @param fragment 贴图编辑视图控制器
     * @param result 处理结果
     */
    @Override
	public boolean onTuEditStickerFragmentEditedAsync(TuEditStickerFragment fragment, TuSdkResult result)
    {
    	Bitmap image = result.image;
    	
    	if(image == null) return false;
    	
    	// TODO: 添加你的后续逻辑代码
    	return false;
    }
    
    /**
     * 处理针对图片的操作的入口按钮
     *
     * @param fragment 多图编辑视图控制器
     */
    public void handleEditButton(TuEditMultipleFragment fragment)
    {
        // The general edit entry uses the same delegate flow, and its completion arrives in
        // onTuEditFragmentEdited.
        TuEditFragment editFragment = componentOption().editOption().fragment();
        editFragment.setDelegate(this);
        handleAction(fragment, editFragment);
    }

    /* 涂抹委托事件 */
    // MARK: - smudge Edit delegate
    /**
     * 涂抹完成事件
     * 
     * @param fragment 涂抹处理视图控制器
     * @param result 处理结果
     */
    @Override
    public void onTuEditSmudgeFragmentEdited(TuEditSmudgeFragment fragment, TuSdkResult result)
    {
    	
        onActionEdited(fragment, result);
    }
    
    /**
     * 在弹出的处理视图控制器返回是否显示等待视图
     * 
     * @param fragment 涂抹处理视图控制器
     * @param result 处理结果
     */
    @Override
	public boolean onTuEditSmudgeFragmentEditedAsync(TuEditSmudgeFragment fragment, TuSdkResult result)
    {
    	Bitmap image = result.image;
    	
    	if(image == null) return false;
    	
    	// TODO: 添加你的后续逻辑代码
    	return false;
    }
    
    /* 涂抹滤镜委托事件 */
    // MARK: - wipeAndFilter Edit delegate
    /**
     * 涂抹滤镜完成事件
     * 
     * @param fragment 涂抹滤镜处理视图控制器
     * @param result 处理结果
     */
    @Override
    public void onTuEditWipeAndFilterFragmentEdited(TuEditWipeAndFilterFragment fragment, TuSdkResult result)
    {
        onActionEdited(fragment, result);
    }
    
    /**
     * 在弹出的处理视图控制器返回是否显示等待视图
     * 
     * @param fragment 涂抹滤镜处理视图控制器
     * @param result 处理结果
     */
    @Override
    public boolean onTuEditWipeAndFilterFragmentEditedAsync(TuEditWipeAndFilterFragment fragment, TuSdkResult result)
    {
        Bitmap image = result.image;
        return false;
    }
    
    /* 图片编辑委托事件 */
    // MARK: - edit delegate
    /**
     * 图片编辑完成事件
     * 
     * @param fragment 图片编辑视图控制器
     * @param result 处理结果
     */
    @Override
    public void onTuEditFragmentEdited(TuEditFragment fragment, TuSdkResult result)
    {
        onActionEdited(fragment, result);
    }
    
    /**
     * 在弹出的处理视图控制器返回是否显示等待视图
     * 
     * @param fragment 图片编辑视图控制器
     * @param result 处理结果
     */
    @Override
    public boolean onTuEditFragmentEditedAsync(TuEditFragment fragment, TuSdkResult result)
    {
        Bitmap image = result.image;
        return false;
    }
    
    /**
     * 处理美肤按钮
     * 
     * @param fragment 多图编辑控制器
     */
    private void handleSkin(TuEditMultipleFragment fragment)
    {
        // The skin fragment has no completion callback in this class.
        TuEditSkinFragment skinFragment = componentOption().editSkinOption().fragment();
        skinFragment.setDelegate(this);
        handleAction(fragment, skinFragment);
    }
    
    /**
     * 处理涂抹按钮
     * 
     * @param fragment 多图编辑控制器
     */
    private void handleSmudgeButton(TuEditMultipleFragment fragment)
    {
    	// Completion returns through onTuEditSmudgeFragmentEdited to onActionEdited.
    	TuEditSmudgeFragment smudgeFragment = componentOption().editSmudgeOption().fragment();
    	smudgeFragment.setDelegate(this);
    	handleAction(fragment, smudgeFragment);
    }
    
    /**
     * 处理调节按钮
     * 
     * @param fragment 多图编辑控制器
     */
    private void handleAdjust(TuEditMultipleFragment fragment)
    {
    	// Adjustment reuses the shared handleAction flow, so it also starts from the latest step.
    	TuEditAdjustFragment adjustFragment = componentOption().editAdjustOption().fragment();
    	adjustFragment.setDelegate(this);
    	handleAction(fragment, adjustFragment);
    }
}
