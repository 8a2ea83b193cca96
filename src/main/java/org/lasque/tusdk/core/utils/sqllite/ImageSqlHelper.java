/*
 * Reads go through one query helper over the external images table, newest first, and photoInfo
 * turns each row into an ImageSqlInfo; getAlbumList folds those rows into albums, getPhotoList
 * keeps them. Writes first save or check the file, then add a MediaStore row through insert, which
 * builds the returned ImageSqlInfo from the new row id and the file's path. Each method gives null
 * rather than throwing when the context is missing or the provider refuses a query or insert.
 */
package org.lasque.tusdk.core.utils.sqllite;

// Albums and photos of the device read from MediaStore, and photos written into an album.

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.BitmapHelper;

/**
 * 相册数据库帮助类
 */
public class ImageSqlHelper
{
	/** 图片查询字段 */
	private static final String[] PHOTO_PROJECTION = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.DATA };

	/** 最新的在前 */
	private static final String PHOTO_ORDER = MediaStore.Images.Media.DATE_ADDED + " DESC";

	/**
	 * 获取相册列表
	 * 
	 * @param context 上下文
	 * @return 相册列表 (in the order of their newest photo), null when MediaStore cannot be read
	 */
	public static ArrayList<AlbumSqlInfo> getAlbumList(Context context)
	{
		// One pass over all photos is enough to count every album.
		Cursor cursor = query(context, null, null);
		if (cursor == null) return null;

		// Insertion order is the order each bucket is first met, and rows come newest first, so
		// albums end up ordered by their newest photo.
		LinkedHashMap<Long, AlbumSqlInfo> albums = new LinkedHashMap<Long, AlbumSqlInfo>();
		try
		{
			while (cursor.moveToNext())
			{
				ImageSqlInfo photo = photoInfo(cursor);
				AlbumSqlInfo album = albums.get(photo.albumId);
				if (album == null)
				{
					album = new AlbumSqlInfo();
					album.id = photo.albumId;
					// The title comes from the first, newest row of the bucket; later rows only
					// add to total.
					album.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					albums.put(album.id, album);
				}
				album.total++;
			}
		}
		finally
		{
			cursor.close();
		}
		return new ArrayList<AlbumSqlInfo>(albums.values());
	}

	/**
	 * 获取相册图片列表
	 * 
	 * @param context 上下文
	 * @param albumId 相册ID
	 * @return 图片列表 (newest first), null when MediaStore cannot be read
	 */
	public static ArrayList<ImageSqlInfo> getPhotoList(Context context, long albumId)
	{
		// The id goes in as a bind argument, not into the selection text.
		Cursor cursor = query(context, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { String.valueOf(albumId) });
		if (cursor == null) return null;

		ArrayList<ImageSqlInfo> photos = new ArrayList<ImageSqlInfo>();
		try
		{
			while (cursor.moveToNext())
				photos.add(photoInfo(cursor));
		}
		finally
		{
			cursor.close();
		}
		return photos;
	}

	/**
	 * 保存图片到相册
	 * 
	 * @param context 上下文
	 * @param image 图片
	 * @param compress JPEG 质量 (0-100)
	 * @param albumFile 相册目录 (null: the camera album in DCIM)
	 * @return 相册图片信息, null when the file or its MediaStore row could not be written
	 */
	public static ImageSqlInfo saveJpgToAblum(Context context, Bitmap image, int compress, File albumFile)
	{
		if (context == null || image == null) return null;

		File dir = albumFile;
		// With no folder given, photos go to the Camera folder under the public DCIM directory.
		if (dir == null) dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

		// The name carries a time stamp; a missing folder is made by saveBitmap.
		File file = new File(dir, String.format("lsq_%s.jpg", StringHelper.timeStampString()));
		if (!BitmapHelper.saveBitmap(file, image, compress)) return null;

		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, now);
		// DATE_TAKEN is in milliseconds but DATE_ADDED in seconds, hence the division.
		values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
		values.put(MediaStore.Images.Media.WIDTH, image.getWidth());
		values.put(MediaStore.Images.Media.HEIGHT, image.getHeight());
		return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, file);
	}

	/**
	 * 保存视频到相册
	 * 
	 * @param context 上下文
	 * @param values 视频的 MediaStore 字段 ({@code MediaStore.Video.Media.DATA}: the written file)
	 * @return 相册视频信息, null when the file is missing or its MediaStore row could not be written
	 */
	public static ImageSqlInfo saveMp4ToAlbum(Context context, ContentValues values)
	{
		if (context == null || values == null) return null;

		String path = values.getAsString(MediaStore.Video.Media.DATA);
		// A missing path, or one naming a folder, stops here before any row is written.
		if (path == null || !new File(path).isFile()) return null;
		File file = new File(path);
		// A DISPLAY_NAME the caller set is kept; otherwise the file name is put into the caller's
		// ContentValues, which is changed in place.
		if (!values.containsKey(MediaStore.Video.Media.DISPLAY_NAME)) values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
		return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, file);
	}

	/** 写入文件的 MediaStore 行; null when it could not be written (its album: the file's folder) */
	private static ImageSqlInfo insert(Context context, Uri table, ContentValues values, File file)
	{
		Uri uri = null;
		try
		{
			// A RuntimeException from the provider is logged and treated like a null uri.
			uri = context.getContentResolver().insert(table, values);
		}
		catch (RuntimeException e)
		{
			TLog.e(e, "ImageSqlHelper insert: %s", file);
		}
		if (uri == null) return null;

		ImageSqlInfo info = new ImageSqlInfo();
		// The row id is the last path segment of the returned uri.
		info.id = ContentUris.parseId(uri);
		info.path = file.getAbsolutePath();
		// The album id is not read back from MediaStore but derived from the lower-cased folder
		// path's hashCode, an int widened to long, so it can be negative.
		info.albumId = file.getParentFile().getAbsolutePath().toLowerCase().hashCode();
		return info;
	}

	/**
	 * 通知相册更新
	 * 
	 * @param context 上下文
	 * @param info 新写入的文件
	 */
	public static void notifyRefreshAblum(Context context, ImageSqlInfo info)
	{
		if (context == null || info == null || info.path == null) return;

		// Asks the media scanner to scan the file; this is separate from insert and works for any
		// written file.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(info.path)));
		context.sendBroadcast(intent);
	}

	/** 查询图片 */
	private static Cursor query(Context context, String selection, String[] selectionArgs)
	{
		if (context == null) return null;
		try
		{
			// The sort order puts the newest photos first in both lists.
			return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					PHOTO_PROJECTION, selection, selectionArgs, PHOTO_ORDER);
		}
		catch (RuntimeException e)
		{
			// No permission to read the albums
			TLog.e(e, "ImageSqlHelper query");
			return null;
		}
	}

	/** 读取当前行 */
	private static ImageSqlInfo photoInfo(Cursor cursor)
	{
		ImageSqlInfo info = new ImageSqlInfo();
		// Each column read here must be in PHOTO_PROJECTION, or getColumnIndexOrThrow throws
		// IllegalArgumentException.
		info.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		info.albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
		info.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		return info;
	}
}
