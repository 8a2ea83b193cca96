/*
 * Hosts one child editing fragment at a time (crop, wipe-and-filter, turn or aperture) under a bar
 * of tool buttons built from getModules(), and passes the edited image from one tool to the next.
 * Picking another tool records it in editActionType and asks the current child to process its
 * image. The child then reports back through one of the delegate callbacks, and handleResult loads
 * the newly chosen tool with that output. After the complete button sets completeRequested, the
 * next callback hands the result to a background save instead, when a delegate is set.
 * resultFragment, editActionType and completeRequested are the state these paths share.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditApertureFragment;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditWipeAndFilterFragment;
import org.lasque.tusdk.impl.activity.TuFilterResultFragment;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.activity.TuImageResultFragment;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.lasque.tusdk.modules.components.edit.TuEditFragmentBase;

/**
 * TuSDK 图片编辑控制器
 */
public class TuEditFragment extends TuEditFragmentBase 
	implements TuEditCuterFragment.TuEditCuterFragmentDelegate,
	TuEditTurnFragment.TuEditTurnAndCutFragmentDelegate,
	TuEditWipeAndFilterFragment.TuEditWipeAndFilterFragmentDelegate,
	TuFilterResultFragment.TuFilterResultFragmentDelegate{
	
	/**
	 * Tool whose child fragment handleResult shows next. It starts at cropping, so the first image
	 * opens in the cutter. It is changed only in dispatcherViewClick, before the current child is
	 * asked to process.
	 */
	private TuEditActionType editActionType = TuEditActionType.TypeCuter;
	/**
	 * Set by the complete button and never cleared here. While it is true and a delegate exists,
	 * every edited callback saves its result instead of loading another tool.
	 */
	private boolean completeRequested = false;
	/**
	 * Child fragment now in the container. It is null until the first handleResult, and while null
	 * both tool clicks and processingImage do nothing.
	 */
	private TuImageResultFragment resultFragment;
	
	/**
	 * Created lazily, so the per-tool options used in fragmentByEditActionType are never null.
	 */
	public TuEditOption editOption() {
		if (editOption == null) {
			editOption = new TuEditOption();
		}
		return editOption;
	}

	public void setEditOption(TuEditOption editOption) {
		this.editOption = editOption;
	}

	private TuEditOption editOption;

	/**
	 * 修图组件委托事件
	 */
	public TuGeeV2EditFragmentDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(TuGeeV2EditFragmentDelegate delegate) {
		this.delegate = delegate;
		// The same object is also registered as the base class error listener, which the interface
		// allows because it extends TuSdkComponentErrorListener.
		super.setErrorListener(delegate);
	}
	
	/** 修图组件委托事件 */
	private TuGeeV2EditFragmentDelegate delegate;
	
	/** 获取控制器视图布局ID  */
	public static int getLayoutId()
	{
		return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_edit_fragment");
	}
	
	/**
	 * The default layout is used only when the caller has not already set a root layout id.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 如果视图标识符是空， 设置默认布局
		if (this.getRootViewLayoutId() == 0) 
			this.setRootViewLayoutId(getLayoutId());
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 *  视图已加载
	 *	@param view  该视图上层容器
	 */
	@Override
	protected void viewDidLoad(ViewGroup view) {
		super.viewDidLoad(view);
		
		// Called for their side effect: looking the buttons up attaches the shared click listener
		// before any tap.
		getCancelButton();
		getCompleteButton();
		LinearLayout layout = getActionsWrap();
		
		if (layout != null) 
		{
			layout.removeAllViews();
			
			// Counts only buttons actually built; unsupported modules return null and are skipped.
			int index = 0; 
			for (TuEditActionType module : getModules()) {
				View actionButton = buildActionButton(index, module);
				if (actionButton != null) {
					actionButton.setTag(module);
					actionButton.setOnClickListener(mButtonClickListener);
					layout.addView(actionButton);
					
					// Between buttons a zero-size, weight-1 spacer is added, so spare space is
					// split evenly among the gaps. With three modules the bar holds button,
					// spacer, button, spacer, button.
					if (index < getModules().size() - 1) {
						View spaceLine = new View(getContext());
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
						lp.weight = 1;
						spaceLine.setLayoutParams(lp);
						layout.addView(spaceLine);
					}
					
					index ++;
				}
			}
		}
		
		// An image or temp file given up front opens straight away in the first tool.
		if (getImage() != null || getTempFilePath() != null) {
			TuSdkResult result = new TuSdkResult();
			result.image = getImage();
			result.imageFile = getTempFilePath();
			
			handleResult(result);
		}
	}
	
	@Override
	public boolean isSaveToTemp() {
		// Output goes to a temp file whenever album saving is off, even if the base class would
		// not save to temp.
		return super.isSaveToTemp() || (isSaveToAlbum() != true);
	}
	
	/** 操作按钮容器 */
	private LinearLayout actionsWrap;
	
	/**
	 * 获取 操作按钮容器
	 */
	public LinearLayout getActionsWrap() {
		// Resolved once and cached, so handleResult can call this for each button without further
		// lookups.
		if (actionsWrap == null) {
			actionsWrap = this.getViewById("lsq_actions_wrapview");
		}
		
		if (actionsWrap == null) {
			actionsWrap = this.getViewById("lsq_actions_wrapview");
		}
		
		return actionsWrap;
	}
	
	/** 取消按钮  */
	private TuSdkImageButton cancelButton;
	
	/** 获取取消按钮 */
	public TuSdkImageButton getCancelButton()
	{
		if (cancelButton == null) {
			cancelButton = getViewById("lsq_editFragmentCancelButton");
			cancelButton.setOnClickListener(mButtonClickListener);
		}
		return cancelButton;
	}
	
	/** 提交按钮  */
	private TuSdkImageButton completeButton;
	
	/** 获取提交按钮 */
	public TuSdkImageButton getCompleteButton()
	{
		if (completeButton == null) {
			completeButton = getViewById("lsq_editFragmentCompleteButton");
			completeButton.setOnClickListener(mButtonClickListener);
		}
		
		return completeButton;
	}
	
	/** 事件侦听 */
	protected View.OnClickListener mButtonClickListener = new TuSdkViewHelper.OnSafeClickListener() {
		// Every click, from the cancel, complete and tool buttons alike, is routed through
		// dispatcherViewClick.
		public void onSafeClick(View v) {
			dispatcherViewClick(v);
		}
	};
	
	/**
	 * 创建一个功能按钮
	 * 
	 * @param index
	 * @param button 
	 */
	protected View buildActionButton(int index, TuEditActionType button) {
		String title, icon = null;
		
		// Title and icon are resource names resolved through TuSdkContext; any type outside these
		// four cases gets no button.
		if (button == null) {
			return null;
		}
		
		switch (button) 
		{
			case TypeCuter:
				title = "lsq_edit_entry_cuter";
				icon = "lsq_geev2_style_default_edit_icon_crop";
				break;
			case TypeWipeFilter:
				title = "lsq_edit_entry_smudge_filter";
				icon = "lsq_geev2_style_default_edit_icon_wipe_filter";
				break;
			case TypeTurn:
				title = "lsq_edit_trun";
				icon = "lsq_geev2_style_default_edit_icon_rotate";
				break;
			case TypeAperture:
				title = "lsq_filter_set_aperture";
				icon = "lsq_geev2_style_default_edit_icon_depthfield";
				break;
			default:
				return null;
		}
		
		TuSdkTextButton btn = new TuSdkTextButton(getActivity());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		btn.setLayoutParams(lp);
		
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(TuSdkContext.getColor("lsq_text_bottombar_color"));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		btn.setText(TuSdkContext.getString(title));
		btn.setSelectedColor(TuSdkContext.getColor("lsq_color_blue"));
        btn.setCompoundDrawablePadding(TuSdkContext.dip2px(8));
		btn.setCompoundDrawables(null, TuSdkContext.getDrawable(icon), null, null);
		// The tag carries the action type, which dispatcherViewClick and handleResult read back.
		btn.setTag(button);
		
		return btn;
	}
	
	/**
	 * 事件菜单点击
	 * 
	 * @param view
	 */
	protected void dispatcherViewClick(View view) {
		// Cancel closes the component without processing.
		if (equalViewIds(getCancelButton(), view)) {
			dismissActivityWithAnim();
			return;
		} else if (equalViewIds(getCompleteButton(), view)) {
			// Processing the current child leads to its edited callback, which saves because this
			// flag is now set.
			completeRequested = true;
			this.processingImage();
			return;
		} 
		
		// Spacers and taps made before any child is loaded are ignored, and so is a tap on the
		// tool already shown.
		if(view.getTag() == null || !(view.getTag() instanceof TuEditActionType) || resultFragment == null) return;
		if(editActionType == (TuEditActionType) view.getTag()) return;
		
		// The type must be stored before processing, because the callback's handleResult reads it.
		// For example, on the cutter, tapping Turn sets TypeTurn, the cutter processes, and its
		// callback opens the turn fragment with the cropped image.
		editActionType = (TuEditActionType) view.getTag();
		this.processingImage();
	}
	
	/** 图片处理 */
	@Override
	public void processingImage() {
		if (resultFragment!= null) {
			resultFragment.processingImage();
		}
	}
	
	/**
	 * 获取结果展示界面
	 * @param action
	 */
	protected TuImageResultFragment fragmentByEditActionType(TuEditActionType action, TuSdkResult result) {
		// Each branch gets its fragment from the matching option and feeds it the latest image and
		// temp path. Setting this object as delegate routes the child's callbacks back here.
		if (action == TuEditActionType.TypeCuter) {
			TuEditCuterFragment f = editOption().editCuterOption().fragment();
			f.setImage(result.image);
			f.setTempFilePath(result.imageFile);
			f.setDelegate(this);
			
			f.setOutputCompress(0);
			return f;
		}
		else if (action == TuEditActionType.TypeWipeFilter) {
			TuEditWipeAndFilterFragment f = editOption().editWipeAndFilterOption().fragment();
			f.setImage(result.image);
			f.setTempFilePath(result.imageFile);
			f.setDelegate(this);
			
			f.setOutputCompress(0);
			return f;
		}
		else if (action == TuEditActionType.TypeAperture) {
			TuEditApertureFragment f = editOption().editApertureOption().fragment();
			f.setImage(result.image);
			f.setTempFilePath(result.imageFile);
			f.setDelegate(this);
			
			f.setOutputCompress(0);
			return f;
		}
		else if (action == TuEditActionType.TypeTurn) {
			TuEditTurnFragment f = editOption().editTurnFragmentOption().fragment();
			f.setImage(result.image);
			f.setTempFilePath(result.imageFile);
			f.setDelegate(this);
			
			f.setOutputCompress(0);
			return f;
		}
		return null;
	}
	
	/**
	 * 处理图片结果
	 * @param result
	 */
	protected void handleResult(TuSdkResult result) {
		TuImageResultFragment f = fragmentByEditActionType(editActionType, result);
		 
		// An action type with no fragment leaves the current child and button states unchanged.
		if (f == null) 
			return;
		
		resultFragment = f;
		// 显示UIFragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        // Replacing the fragment in the container discards the previous tool's fragment.
        ft.replace(TuSdkContext.getIDResId("lsq_editFragmentContainer"), f);
        ft.commit();
        
        int childCount = getActionsWrap().getChildCount();
        
        for (int i = 0; i < childCount; i++) 
        {
			View childAt = getActionsWrap().getChildAt(i);
			// Only text buttons carry action tags, so spacer views are skipped.
			if (childAt == null || !(childAt instanceof TuSdkTextButton))
				continue;
			TuSdkTextButton btn = (TuSdkTextButton)childAt;
			TuEditActionType action = (TuEditActionType) btn.getTag();
			// Only the button matching the current tool is shown as selected and blue; all others
			// get the default bar colour.
			btn.setSelected(action == editActionType);
			
			btn.setTextColor(action == editActionType ? 
					TuSdkContext.getColor("lsq_color_blue") : TuSdkContext.getColor("lsq_text_bottombar_color"));
		}
	}
	
	@Override
	public void onTuEditCuterFragmentEdited(TuEditCuterFragment fragment,
			TuSdkResult outputResult) {
		// The message hub is cleared at once before the result is either saved or shown.
		TuSdk.messageHub().dismissRightNow();
		
		// 等待完成则返回消息
		if (completeRequested && this.getDelegate() != null) {
			saveEditResult(outputResult);
			return;
		}
		
		handleResult(outputResult);
	}

	/**
	 * Unlike this one, the other three async callbacks return true.
	 */
	@Override
	public boolean onTuEditCuterFragmentEditedAsync(
			TuEditCuterFragment fragment, TuSdkResult outputResult) {
		// The result is saved once, by onTuEditCuterFragmentEdited on the UI thread.
		return false;
	}
	
	/**
	 * The body is empty, so errors reported through this callback have no effect here.
	 */
	public void onComponentError(TuFragment fragment, TuSdkResult result,
			Error error) {}
	
	/**
	 * 保存编辑结果
	 */
	protected void saveEditResult(final TuSdkResult result) {
		// 开启一个子线程用于处理并保存图片
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The save runs on a new thread, so processing and writing the image stay off the
				// UI thread.
				asyncProcessingIfNeedSave(result);
			}
		}).start();
	}

	/**
	 * 通知处理成功
	 */
	protected void notifyProcessing(TuSdkResult result)
	{
		// Without a delegate, the result is not passed on.
		if (getDelegate() != null) {
			getDelegate().onTuEditFragmentEdited(this, result);
		}
	}



	@Override
	public void onTuEditWipeAndFilterFragmentEdited(
			TuEditWipeAndFilterFragment fragment, TuSdkResult outputResult) {
		TuSdk.messageHub().dismissRightNow();
		// 等待完成则返回消息
		if (completeRequested && this.getDelegate() != null) {
			saveEditResult(outputResult);
			return;
		}
		
		handleResult(outputResult);
	}
	
	@Override
	public boolean onTuEditWipeAndFilterFragmentEditedAsync(
			TuEditWipeAndFilterFragment fragment, TuSdkResult outputResult) {
		return true;
	}

	@Override
	public void onTuEditTurnAndCutFragmentEdited(TuEditTurnFragment fragment,
			TuSdkResult outputResult) {
		TuSdk.messageHub().dismissRightNow();
		// 等待完成则返回消息
		if (completeRequested && this.getDelegate() != null) {
			saveEditResult(outputResult);
			return;
		}
		
		handleResult(outputResult);
	}

	@Override
	public boolean onTuEditTurnAndCutFragmentEditedAsync(
			TuEditTurnFragment fragment, TuSdkResult outputResult) {
		return true;
	}
	
	@Override
	public void onTuFilterResultFragmentEdited(TuFilterResultFragment fragment,
			TuSdkResult outputResult) {
		
		TuSdk.messageHub().dismissRightNow();
		
		if (completeRequested && getDelegate() != null ) 
		{
			saveEditResult(outputResult);
			
			return;
		}
		
		handleResult(outputResult);
	}

	@Override
	public boolean onTuFilterResultFragmentEditedAsync(
			TuFilterResultFragment fragment, TuSdkResult outputResult) {
		return true;
	}
	

	
	/**
	 * Receives the final edited result. Because it extends the error listener, one object also
	 * handles this component's errors.
	 */
	public interface TuGeeV2EditFragmentDelegate extends TuSdkComponentErrorListener
	{
		/**
		 * 编辑处理完成
		 * @param editFragment 用户编辑处理视图控制器
		 * @param outputResult 处理结果
		 */
		void onTuEditFragmentEdited(TuEditFragment editFragment, TuSdkResult outputResult);
		
		/**
		 * 异步执行编辑处理
		 * @param editFragment 用户编辑处理视图控制器
		 * @param outputResult 处理结果
		 */
		boolean onTuEditFragmentEditedAsync(TuEditFragment editFragment, TuSdkResult outputResult);
	}
}
