/*
 * loadThumb remembers the latest photo asked for each view and makes the thumbnail on a worker
 * thread. It posts the result back and shows it only if that view still wants the same photo.
 * Thumbnails are read from and written to the app cache folder, so after cleanTemp later loads
 * decode again.
 */
package org.lasque.tusdk.core.task;
// Keeps the album screens' thumbnail cache folder and empties it on request.

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/**
 * 相册任务管理
 */
public class AlbumTaskManager {
	/** 相册缩略图缓存目录名 */
	public static final String THUMBS_DIR = "lasAlbumThumbs";

	/** 单例 */
	public static final AlbumTaskManager shared = new AlbumTaskManager();

	/** 相册缩略图缓存目录 (null before the SDK context exists) */
	public File getThumbsDir() {
		return TuSdkContext.getAppCacheDir(THUMBS_DIR, false);
	}

	/** 每个视图最后要显示的照片 */
	private final Map<ImageView, ImageSqlInfo> mViewPhotos = new WeakHashMap<ImageView, ImageSqlInfo>();

	/**
	 * 加载相册缩略图: decoded (or read from the thumbnail folder) on a worker thread, shown on the main
	 * thread unless the view was given another photo meanwhile
	 *
	 * @param info    the photo
	 * @param view    where it is shown
	 * @param minSide shorter side of the thumbnail in pixels
	 */
	public void loadThumb(final ImageSqlInfo info, final ImageView view, final int minSide) {
		if (info == null || view == null) return;
		synchronized (mViewPhotos) {
			// Recording first makes this the request that wins. A later loadThumb for the same
			// view replaces it, and this result is then dropped when it arrives.
			mViewPhotos.put(view, info);
		}
		// Clearing now keeps a reused view from showing its previous photo while this one loads.
		view.setImageBitmap(null);
		ThreadHelper.runThread(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumb = thumb(info, minSide);
				ThreadHelper.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mViewPhotos) {
							// The check is by identity: the view must still map to this very info
							// object.
							if (mViewPhotos.get(view) != info) return;
						}
						view.setImageBitmap(thumb);
					}
				});
			}
		});
	}

	/** 缩略图: from the thumbnail folder, else decoded and written there */
	private Bitmap thumb(ImageSqlInfo info, int minSide) {
		File dir = getThumbsDir();
		// The name combines id, path hash and size, so one photo at two sizes gives two files. A
		// null path hashes as 0, and without a cache folder nothing is read or written.
		File file = dir == null ? null : new File(dir, String.format("%d_%d_%d.jpg", info.id, (info.path == null ? 0 : info.path.hashCode()), minSide));
		if (file != null && file.exists()) {
			Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
			// A file that fails to decode falls through, and the thumbnail is made again from the
			// photo and saved under the same name.
			if (cached != null) return cached;
		}
		Bitmap thumb = BitmapHelper.imageCorp(BitmapHelper.getBitmap(info, minSide, false), 1);
		if (thumb != null && file != null) BitmapHelper.saveBitmap(file, thumb, 80);
		return thumb;
	}

	/** 清理相册临时缩略图: deletes every file in the thumbnail folder */
	public void cleanTemp() {
		File dir = getThumbsDir();
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			// Subfolders and their contents are left in place.
			if (file.isFile()) file.delete();
		}
	}
}
