/*
 * Provides a sticker editing screen: it shows a loaded photo under a crop mask and lets the user
 * place stickers on it, chosen from a bottom sticker bar, a local chooser screen or an online
 * screen. Grid settings and delegates are stored first, and the view getters copy them into the
 * views the first time each view is looked up. After the view loads, the image is loaded on a
 * background thread, and a preset sticker, if any, is placed and its group is shown in the bar.
 * Each sticker picked from the bar or from a chooser goes through appendStickerItem. Finished
 * results go to the TuEditStickerFragmentDelegate unless the base class shows a preview instead.
 */
package org.lasque.tusdk.geev2.impl.components.sticker;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.TuMaskRegionView;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.geev2.impl.components.widget.sticker.StickerBarView;
import org.lasque.tusdk.impl.components.widget.sticker.StickerView;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;
import org.lasque.tusdk.modules.components.sticker.TuEditStickerFragmentBase;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;

/**
 * Acts as the delegate for both chooser screens and for its own sticker bar, so every sticker
 * selection comes back to this fragment.
 */
public class TuEditStickerFragment extends TuEditStickerFragmentBase implements
        TuStickerChooseFragment.TuStickerChooseFragmentDelegate, TuStickerOnlineFragment.TuStickerOnlineFragmentDelegate, StickerBarView.StickerBarViewDelegate
{
    public TuEditStickerFragment()
    {
    }

    // {@link #setGridWidth}
    private int gridWidth;

    // {@link #setGridHeight}
    private int gridHeight;

    // {@link #setGridPadding}
    private int gridPadding = -1;

    // {@link #setGridLayoutId}
    private int gridLayoutId;

    /**
     * Kept only for getCategories and setCategories; the code shown here never reads it.
     */
    private List<StickerCategory> categories;

    // {@link #setChooseStickerData}
    private StickerData chooseStickerData;

    /**
     * Applied to the sticker view only when getStickerView first finds it, so setting it after the
     * view has loaded does not reach the view.
     */
    private StickerView.StickerViewDelegate stickerViewDelegate;

    /** 贴纸编辑委托对象 */
    private TuEditStickerFragmentDelegate delegate;

    /** layout/{@link getLayoutId} */
    public static int getLayoutId() {return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_sticker_edit_sticker_fragment");}

    /**
     * 获取贴纸编辑委托对象
     */
    public TuEditStickerFragmentDelegate getDelegate() {
        return delegate;
    }

    /**
     * 设置贴纸编辑委托对象
     */
    public void setDelegate(TuEditStickerFragmentDelegate delegate)
    {
        // The delegate interface extends TuSdkComponentErrorListener, so the same object also
        // receives component errors.
        this.delegate = delegate;
        this.setErrorListener(delegate);
    }

    // ======================== 自定义视图声明属性 ========================
    /** 图片预览视图 */
    private ImageView imageView;
    /** 当前贴纸预览视图 */
    private StickerView stickerView;
    /** 裁减选区视图 */
    private TuMaskRegionView cutRegionView;
    /** 贴纸工具条*/
    private StickerBarView stickerBarView;
    /** 取消按钮 */
    private TuSdkImageButton cancelButton;
    /** 保存按钮 */
    private TuSdkImageButton completeButton;
    /**  贴纸组名称 */
    private TextView groupNameTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root layout id must be set before super.onCreateView, which inflates whatever layout
        // id is set at that point.
        this.setRootViewLayoutId(TuEditStickerFragment.getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void notifyProcessing(TuSdkResult result)
    {
        // When showResultPreview returns true, the result is shown in a preview and the delegate
        // is not told about it.
        if (this.showResultPreview(result)) return;

        if (this.delegate == null) return;

        this.delegate.onTuEditStickerFragmentEdited(this, result);
    }

    @Override
    protected boolean asyncNotifyProcessing(TuSdkResult result)
    {
        // Returning false with no delegate means no handler took the result asynchronously.
        if (this.delegate == null) return false;

        return this.delegate.onTuEditStickerFragmentEditedAsync(this, result);
    }

    /**
     * 获取默认栅格宽度
     *
     * {@link StickerBarView#setGridWidth}
     *
     * @return the gridWidth
     */
    public int getGridWidth()
    {
        return gridWidth;
    }

    /**
     * 设置默认栅格宽度
     *
     * {@link StickerBarView#setGridWidth}
     *
     * @param gridWidth the gridWidth to set
     */
    public void setGridWidth(int gridWidth)
    {
        this.gridWidth = gridWidth;
    }

    /**
     * 获取默认栅格高度
     *
     * {@link StickerBarView#setGridHeight}
     *
     * @return the gridHeight
     */
    public int getGridHeight()
    {
        return gridHeight;
    }

    /**
     * 设置默认栅格高度
     *
     * {@link StickerBarView#setGridHeight}
     *
     * @param gridHeight the gridHeight to set
     */
    public void setGridHeight(int gridHeight)
    {
        this.gridHeight = gridHeight;
    }

    /**
     * 获取栅格Space
     *
     * {@link StickerBarView#setGridPadding}
     *
     * @return the gridPadding
     */
    public int getGridPadding()
    {
        return gridPadding;
    }

    /**
     * 设置栅格Space
     *
     * {@link StickerBarView#setGridPadding}
     *
     * @param gridPadding the gridPadding to set
     */
    public void setGridPadding(int gridPadding)
    {
        this.gridPadding = gridPadding;
    }

    /**
     * 获取默认栅格布局Id
     *
     * {@link StickerBarView#setGridLayoutId}
     *
     * @return the gridLayoutId
     */
    public int getGridLayoutId()
    {
        return gridLayoutId;
    }

    /**
     * 设置默认栅格布局Id
     *
     * {@link StickerBarView#setGridLayoutId}
     *
     * @param gridLayoutId the gridLayoutId to set
     */
    public void setGridLayoutId(int gridLayoutId)
    {
        this.gridLayoutId = gridLayoutId;
    }

    /**
     * 获取贴纸分类组
     *
     * @return the categories
     */
    public List<StickerCategory> getCategories()
    {
        return categories;
    }

    /**
     * 设置贴纸分类组
     *
     * @param categories the categories to set
     */
    public void setCategories(List<StickerCategory> categories)
    {
        this.categories = categories;
    }

    public StickerView.StickerViewDelegate getStickerViewDelegate()
    {
        return stickerViewDelegate;
    }

    public void setStickerViewDelegate(StickerView.StickerViewDelegate stickerViewDelegate)
    {
        this.stickerViewDelegate = stickerViewDelegate;
    }

    /** @api lsq_imageView. */
    public ImageView getImageView()
    {
        if (imageView == null)
        {
            // Each getter looks up its view by resource name only while its field is null, and
            // caches it, so the setup inside runs at most once per lookup that succeeds.
            imageView = this.getViewById("lsq_imageView");
        }
        return imageView;
    }

    /** @api lsq_stickerView. */
    public StickerView getStickerView()
    {
        if (stickerView == null)
        {
            stickerView = this.getViewById("lsq_stickerView");

            if (stickerView != null)
            {
                this.stickerView.setDelegate(this.getStickerViewDelegate());
            }
        }
        return stickerView;
    }

    /** @api lsq_cutRegionView. */
    public TuMaskRegionView getCutRegionView()
    {
        if (cutRegionView == null)
        {
            cutRegionView = this.getViewById("lsq_cutRegionView");

            if (cutRegionView != null)
            {
                // The edge mask uses the editor background color from resources; 0x80ffffff is
                // white at about half opacity in ARGB.
                cutRegionView.setEdgeMaskColor(TuSdkContext.getColor("lsq_geev2_background_editor"));
                cutRegionView.setEdgeSideColor(0x80ffffff);
            }
        }
        return cutRegionView;
    }

    /** @api lsq_sticker_bar. */
    public StickerBarView getStickerBarView()
    {
        if (stickerBarView == null)
        {
            stickerBarView = this.getViewById("lsq_sticker_bar");

            if (stickerBarView != null)
            {
                // The grid values are copied only here, on the first successful lookup. The grid
                // setters must therefore be called before loadView, or they have no effect on the
                // bar. Unset values reach the bar as 0, except padding, which is -1.
                this.stickerBarView.setGridLayoutId(this.getGridLayoutId());
                this.stickerBarView.setGridWidth(this.getGridWidth());
                this.stickerBarView.setGridPadding(this.getGridPadding());
                this.stickerBarView.setGridHeight(this.getGridHeight());
                // Bar selections come back through onStickerBarViewSelected and
                // onStickerBarViewChooseStickerItemSelected.
                this.stickerBarView.setDelegate(this);
            }
        }
        return stickerBarView;
    }

    /** @api lsq_bar_cancelButton. */
    public TuSdkImageButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = this.getViewById("lsq_bar_cancelButton");

            if (cancelButton != null)
            {
                // Both bar buttons share one listener, and dispatcherViewClick tells them apart by
                // view id.
                cancelButton.setOnClickListener(mButtonClickListener);
            }
        }
        return cancelButton;
    }

    /** @api lsq_bar_completeButton. */
    public TuSdkImageButton getCompleteButton()
    {
        if (completeButton == null)
        {
            completeButton = this.getViewById("lsq_bar_completeButton");

            if (completeButton != null)
            {
                completeButton.setOnClickListener(mButtonClickListener);
            }
        }
        return completeButton;
    }

    public TextView getGroupNameTextView()
    {
        if (groupNameTextView == null)
            groupNameTextView = this.getViewById("lsq_sticker_bar_group_name");
        return groupNameTextView;
    }

    // ----------------------------------------------------------------------------------------------------

    //============================= 用户交互 ===========================

    /**
     * dispatcher view clicked.
     * @param v view
     */
    protected void dispatcherViewClick(View v){
        // Matches on view ids rather than object identity. Cancel goes to the base class back
        // handling and complete goes to its completion handling.
        if(equalViewIds(v,this.getCancelButton())){
            this.handleBackButton();
        } else if(equalViewIds(v,this.getCompleteButton())){
            this.handleCompleteButton();
        }
    }

    /** 可点击视图点击事件 */
    protected View.OnClickListener mButtonClickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        @Override
        public void onSafeClick(View v)
        {
            dispatcherViewClick(v);
        }
    };





    /**
     * 加载视图
     *
     * @param viewGroup
     */
    @Override
    protected void loadView(ViewGroup viewGroup)
    {
        super.loadView(viewGroup);

        // 初始化必要组建视图
        this.getImageView();
        // Calling each getter here forces the view lookup and its one-time setup to happen while
        // the view is loading, not on first use.
        this.getStickerView();
        this.getCutRegionView();
        this.getCancelButton();
        this.getCompleteButton();
        this.getStickerBarView();
    }

    /**
     * 视图已经载入
     *
     * @param viewGroup
     */
    @Override
    protected void viewDidLoad(ViewGroup viewGroup)
    {
        super.viewDidLoad(viewGroup);

        // The image is loaded off the main thread and arrives later through
        // asyncLoadImageCompleted.
        this.loadImageWithThread();

        // A sticker set with setChooseStickerData before load is placed at once. Because
        // chooseStickerData is the same object as data here, showStickerGroupStickers only fills
        // the bar if the bar has no items yet.
        if (this.chooseStickerData != null)
        {
            this.appendStickerItem(this.chooseStickerData);
            this.showStickerGroupStickers(this.chooseStickerData);
        }
    }

    /**
     * Read by viewDidLoad for the first sticker and later by showStickerGroupStickers, which
     * compares it with each new selection.
     */
    public void setChooseStickerData(StickerData stickerData)
    {
        this.chooseStickerData = stickerData;
    }

    /**
     * Finds the sticker's group by searching the shared local package category that matches
     * data.categoryId for the same groupId. If no group matches, group stays null and the name
     * label is left as it is. The bar is refilled only when it has no item list yet, or when the
     * new sticker is a different object from a different group than the previous selection. For
     * example, picking another sticker from the group already shown does not reload the bar.
     */
    public void showStickerGroupStickers(StickerData data)
    {
        StickerCategory category = StickerLocalPackage.shared().getCategory(data.categoryId);
        StickerGroup group = null;

        for (int i = 0; i < category.datas.size(); i++) {
            StickerGroup candidate = category.datas.get(i);
            if (candidate.groupId == data.groupId) {
                group = candidate;
                break;
            }
        }

        if (this.getStickerBarView().getTableView().getModeList() == null)
        {
            this.getStickerBarView().setStickerGroup(group);
        }
        else if (this.chooseStickerData != data && this.chooseStickerData.groupId != data.groupId)
        {
            this.getStickerBarView().setStickerGroup(group);
        }

        if (group != null)
        {
            // The group name is treated as a string resource name, and the raw name is shown when
            // no resource of that name exists.
            String groupName = TuSdkContext.getString(group.name);
            this.getGroupNameTextView().setText(groupName == null ? group.name : groupName);
        }
    }

    /**
     * 图片已经载入
     *
     * @param originBitmap
     */
    @Override
    protected void asyncLoadImageCompleted(Bitmap originBitmap)
    {
        super.asyncLoadImageCompleted(originBitmap);

        // A failed load delivers null, and then the image view and mask are left unchanged.
        if (originBitmap == null)
        {
            return;
        }

        this.setImageRegionMask(originBitmap);
    }

    /**
     * 设置视图尺寸
     *
     * @param orginBitmap
     */
    protected void setImageRegionMask(Bitmap orginBitmap)
    {
        if (orginBitmap == null) return;

        if (this.getImageView() != null)
        {
            this.getImageView().setImageBitmap(orginBitmap);
        }

        if (this.getCutRegionView() != null)
        {
            // The crop region takes the bitmap's aspect ratio so the mask outlines exactly the
            // image area.
            this.getCutRegionView().setRegionRatio(TuSdkSize.create(orginBitmap).getRatioFloat());
        }
    }

    /**
     * 加载外部贴纸
     */
    protected void handleListButton()
    {
        // Opens the local chooser as a modal screen with this fragment as its delegate. The
        // chooser is closed again in onTuStickerChooseFragmentSelected.
        final TuStickerChooseFragment stickerChooseFragment = new TuStickerChooseFragment();
        stickerChooseFragment.setDelegate(this);
        this.presentModalNavigationActivity(stickerChooseFragment, true);
    }

    @Override
    public void onTuStickerChooseFragmentSelected(TuStickerChooseFragment fragment, StickerData data)
    {
        // showStickerGroupStickers compares against the previous selection, so chooseStickerData
        // is updated only after that call. Updating it first would make the comparison always
        // fail, and the bar would never switch groups.
        this.appendStickerItem(data);
        this.showStickerGroupStickers(data);
        this.chooseStickerData = data;

        if (fragment != null)
        {
            fragment.dismissActivityWithAnim();
        }
    }

    /**
     * 加载线上贴纸
     */
    protected void handleOnlineButton()
    {
        // Works like handleListButton but opens the online sticker screen, whose choice comes back
        // through onTuStickerOnlineFragmentSelected.
        final TuStickerOnlineFragment stickerOnlineFragment = new TuStickerOnlineFragment();
        stickerOnlineFragment.setDelegate(this);
        this.presentModalNavigationActivity(stickerOnlineFragment, true);
    }

    @Override
    public void onTuStickerOnlineFragmentSelected(TuStickerOnlineFragment fragment, StickerData data)
    {
        // Follows the same order as the local chooser callback, so the group check still sees the
        // previous selection.
        this.appendStickerItem(data);
        this.showStickerGroupStickers(data);
        this.chooseStickerData = data;

        if (fragment != null)
        {
            fragment.dismissActivityWithAnim();
        }
    }

    @Override
    public void onStickerBarViewSelected(StickerBarView barView, StickerData data)
    {
        // A pick from the bar only places the sticker. It does not change chooseStickerData or
        // reload the bar, because the sticker comes from the group the bar already shows.
        this.appendStickerItem(data);
    }

    @Override
    public void onStickerBarViewChooseStickerItemSelected(StickerBarView barView)
    {
        // The bar's choose item opens the local chooser screen.
        this.handleListButton();
    }

    /**
     * 编辑 Fragment 事件委托
     */
    public interface TuEditStickerFragmentDelegate extends TuSdkComponentErrorListener
    {
        /**
         * 编辑完成
         *
         * @param fragment
         * @param result
         */
        public void onTuEditStickerFragmentEdited(TuEditStickerFragment fragment, TuSdkResult result);

        /**
         * 异步编辑完成
         *
         * @param fragment
         * @param result
         * @return
         */
        public boolean onTuEditStickerFragmentEditedAsync(
                TuEditStickerFragment fragment, TuSdkResult result);
    }

}
