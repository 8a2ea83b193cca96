/*
 * Loads the device's album list on a background thread, then returns to the UI thread to show the
 * first album's photos in a grid. The title toggles an album list for switching albums. Each tap
 * goes to handlePhoto, which either reports one photo at once or toggles it in an ordered
 * selection capped at mMaxSelection. The adapters read the shared mPhotos, mAlbums and mSelected
 * lists, and each change to them is followed by notifyDataSetChanged. The selection reaches the
 * delegate only through notifySelected, and only as a copy.
 */
package org.lasque.tusdk.geev2.impl.components.album;

// The album screen: the device's albums (MediaStore through ImageSqlHelper) and their photos, to pick one or several.

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.task.AlbumTaskManager;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.sqllite.AlbumSqlInfo;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.core.view.TuSdkImageView;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * 相册照片列表界面. The title opens the album list; with a selection of one a tap picks the photo, otherwise
 * taps select up to the maximum and the done button picks them.
 */
public class TuAlbumMultipleListFragment extends TuFragment
{
	/** 相册委托 */
	public interface TuAlbumMultipleListFragmentDelegate
	{
		/**
		 * 照片已选择
		 * 
		 * @param fragment 相册界面
		 * @param photos 选中的照片 (in the order they were picked)
		 */
		void onTuAlbumMultipleListFragmentSelected(TuAlbumMultipleListFragment fragment, List<ImageSqlInfo> photos);
	}

	@Override
	protected String getLayoutName()
	{
		return "tusdk_geev2_impl_component_album_multiple_list_fragment";
	}

	private TuAlbumMultipleListFragmentDelegate mDelegate;
	/**
	 * Defaults to 1, so a fragment built without setMaxSelection picks a photo on a single tap.
	 */
	private int mMaxSelection = 1;
	/**
	 * Replaced as a whole, not changed in place, when albums load. It starts empty so the adapters
	 * can count before loading finishes.
	 */
	private List<AlbumSqlInfo> mAlbums = new ArrayList<AlbumSqlInfo>();
	private List<ImageSqlInfo> mPhotos = new ArrayList<ImageSqlInfo>();
	/**
	 * Kept in pick order; a photo's badge number is its index here plus one. Switching albums does
	 * not clear it, so a selection can span several albums.
	 */
	private final List<ImageSqlInfo> mSelected = new ArrayList<ImageSqlInfo>();

	private TextView mTitleView;
	private TextView mCancelButton;
	private TextView mDoneButton;
	private TextView mEmptyView;
	private GridView mPhotoGridView;
	private ListView mAlbumListView;

	/** 相册委托 */
	public void setDelegate(TuAlbumMultipleListFragmentDelegate delegate)
	{
		mDelegate = delegate;
	}

	/** 最多选择张数 (1: a tap picks) */
	public int getMaxSelection()
	{
		return mMaxSelection;
	}

	/** 最多选择张数 (1: a tap picks) */
	public void setMaxSelection(int maxSelection)
	{
		// Values below 1 are raised to 1; for example, 0 or -3 become 1, which gives single-tap
		// picking.
		mMaxSelection = Math.max(1, maxSelection);
	}

	@Override
	protected void loadView(ViewGroup view)
	{
		mTitleView = getViewById("lsq_titleView");
		mCancelButton = getViewById("lsq_cancelButton");
		mDoneButton = getViewById("lsq_doneButton");
		mEmptyView = getViewById("lsq_emptyView");
		mPhotoGridView = getViewById("lsq_photoGridView");
		mAlbumListView = getViewById("lsq_albumListView");

		mTitleView.setOnClickListener(mClickListener);
		mCancelButton.setOnClickListener(mClickListener);
		mDoneButton.setOnClickListener(mClickListener);
		// mMaxSelection is read once here, so the limit must be set before the view loads for the
		// done button to show.
		showViewIn(mDoneButton, mMaxSelection > 1);
		showViewIn(mAlbumListView, false);
		showViewIn(mEmptyView, false);

		mPhotoGridView.setAdapter(mPhotoAdapter);
		mPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				handlePhoto(mPhotos.get(position));
			}
		});
		mAlbumListView.setAdapter(mAlbumAdapter);
		mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The album list is hidden before the album loads, so the chosen album's grid
				// becomes visible.
				showViewIn(mAlbumListView, false);
				showAlbum(mAlbums.get(position));
			}
		});
		// Shows a count of zero and leaves done disabled until something is picked.
		refreshDoneButton();
	}

	@Override
	protected void viewDidLoad(ViewGroup view)
	{
		// The application context is taken on the UI thread, so the worker thread never touches
		// the fragment or its activity.
		final Context context = getActivity().getApplicationContext();
		ThreadHelper.runThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The album query runs off the UI thread; only its result is passed back through
				// runOnUiThread.
				final List<AlbumSqlInfo> albums = ImageSqlHelper.getAlbumList(context);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onAlbumsLoaded(albums);
					}
				});
			}
		});
	}

	/** 相册已读取 */
	protected void onAlbumsLoaded(List<AlbumSqlInfo> albums)
	{
		// The view may be gone if the screen closed while loading; the result is then dropped.
		if (getView() == null) return;
		// A null result from the helper is treated as no albums.
		mAlbums = albums == null ? new ArrayList<AlbumSqlInfo>() : albums;
		mAlbumAdapter.notifyDataSetChanged();
		if (mAlbums.isEmpty())
		{
			mTitleView.setText(TuSdkContext.getString("lsq_album_title"));
			showViewIn(mEmptyView, true);
			return;
		}
		// The first album returned is shown by default.
		showAlbum(mAlbums.get(0));
	}

	/** 显示相册照片 */
	protected void showAlbum(AlbumSqlInfo album)
	{
		// Unlike the album list, this photo query runs on the UI thread, since it is called from
		// the load callback and from list taps.
		mTitleView.setText(album.title);
		ArrayList<ImageSqlInfo> photos = ImageSqlHelper.getPhotoList(getActivity(), album.id);
		mPhotos = photos == null ? new ArrayList<ImageSqlInfo>() : photos;
		// The empty view follows the current album, so it hides again after switching to an album
		// that has photos.
		showViewIn(mEmptyView, mPhotos.isEmpty());
		mPhotoAdapter.notifyDataSetChanged();
	}

	/** 照片点击 */
	protected void handlePhoto(ImageSqlInfo photo)
	{
		// Single-select: the tap replaces any selection and reports it at once, and the grid and
		// done button are not refreshed.
		if (mMaxSelection == 1)
		{
			mSelected.clear();
			mSelected.add(photo);
			notifySelected();
			return;
		}
		// Tapping a selected photo removes it, and later photos move up one place, so their badges
		// renumber. For example, with A, B and C selected, removing A makes B show 1 and C show 2.
		int index = indexOfSelected(photo);
		if (index >= 0)
		{
			mSelected.remove(index);
		}
		else if (mSelected.size() >= mMaxSelection)
		{
			TuSdkViewHelper.toast(getActivity(), TuSdkContext.getString("lsq_album_max_selection", mMaxSelection));
			return;
		}
		else
		{
			mSelected.add(photo);
		}
		refreshDoneButton();
		mPhotoAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches by id and path (two null paths count as equal) rather than by object identity, so
	 * equal records from different queries match. Returns -1 when the photo is not selected.
	 */
	private int indexOfSelected(ImageSqlInfo photo)
	{
		for (int i = 0; i < mSelected.size(); i++)
		{
			ImageSqlInfo s = mSelected.get(i);
			if (s.id == photo.id && (s.path == null ? photo.path == null : s.path.equals(photo.path))) return i;
		}
		return -1;
	}

	private void refreshDoneButton()
	{
		mDoneButton.setText(TuSdkContext.getString("lsq_album_done_count", mSelected.size(), mMaxSelection));
		// Done stays disabled while the selection is empty, in line with notifySelected, which
		// ignores an empty selection.
		mDoneButton.setEnabled(!mSelected.isEmpty());
	}

	/** 通知选择结果 */
	protected void notifySelected()
	{
		// Nothing is reported for an empty selection or when there is no delegate. The delegate
		// gets a copy, so later changes to mSelected do not reach it.
		if (mSelected.isEmpty() || mDelegate == null) return;
		mDelegate.onTuAlbumMultipleListFragmentSelected(this, new ArrayList<ImageSqlInfo>(mSelected));
	}

	private final View.OnClickListener mClickListener = new TuSdkViewHelper.OnSafeClickListener()
	{
		@Override
		public void onSafeClick(View v)
		{
			// Cancel closes the screen without reporting, and done reports the selection. The
			// title toggles the album list, which stays closed while no albums are loaded.
			if (equalViewIds(v, mCancelButton)) dismissActivityWithAnim();
			else if (equalViewIds(v, mDoneButton)) notifySelected();
			else if (equalViewIds(v, mTitleView))
				showViewIn(mAlbumListView, mAlbumListView.getVisibility() != View.VISIBLE && !mAlbums.isEmpty());
		}
	};

	/** 照片表格 */
	private final BaseAdapter mPhotoAdapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			return mPhotos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mPhotos.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return mPhotos.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FrameLayout cell = (FrameLayout) convertView;
			// Cell height is a quarter of the grid's width; for example, a 1080 px grid gives 270
			// px. Before the grid is laid out its width is 0, so 80dp is used. The same size is
			// passed to the thumbnail loader.
			int size = parent.getWidth() > 0 ? parent.getWidth() / 4 : TuSdkContext.dip2px(80);
			// A recycled cell keeps the height it was created with; only new cells take the
			// current size.
			if (cell == null)
			{
				cell = new FrameLayout(parent.getContext());
				cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
				TuSdkImageView image = new TuSdkImageView(parent.getContext());
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setBackgroundColor(TuSdkContext.getColor("lsq_album_cell_background"));
				cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				TextView badge = new TextView(parent.getContext());
				badge.setGravity(Gravity.CENTER);
				badge.setTextColor(Color.WHITE);
				badge.setBackgroundColor(TuSdkContext.getColor("lsq_color_blue"));
				int badgeSize = TuSdkContext.dip2px(22);
				cell.addView(badge, new FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.RIGHT));
			}
			ImageSqlInfo photo = mPhotos.get(position);
			// Child 0 is the image and child 1 the badge, in the order they were added above.
			AlbumTaskManager.shared.loadThumb(photo, (ImageView) cell.getChildAt(0), size);
			TextView badge = (TextView) cell.getChildAt(1);
			int index = indexOfSelected(photo);
			badge.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
			// index + 1 turns the 0-based selection index into the number shown. An unselected
			// photo gives 0, but its badge is hidden.
			badge.setText(String.valueOf(index + 1));
			return cell;
		}
	};

	/** 相册列表 */
	private final BaseAdapter mAlbumAdapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			return mAlbums.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mAlbums.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return mAlbums.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView row = (TextView) convertView;
			if (row == null)
			{
				row = new TextView(parent.getContext());
				int padding = TuSdkContext.dip2px(14);
				row.setPadding(padding, padding, padding, padding);
				row.setTextColor(TuSdkContext.getColor("lsq_album_title_color"));
			}
			AlbumSqlInfo album = mAlbums.get(position);
			// Each row shows the album title and its photo total through a formatted string
			// resource.
			row.setText(TuSdkContext.getString("lsq_album_list_item", album.title, album.total));
			return row;
		}
	};
}
