package org.lasque.tusdk.core.utils.sqllite;

// Test helper: a MediaStore images provider over an in-memory table, registered by the tests under "media".

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Register with {@link #register()}; rows come from {@link #addPhoto(File)} or from inserts. Queries answer
 * newest first and understand the one selection the SDK uses ({@code bucket_id = ?}).
 */
public class TestMediaProvider extends ContentProvider
{
	private static final List<ContentValues> sRows = new ArrayList<ContentValues>();

	/** Registers the provider with an empty table */
	public static void register()
	{
		sRows.clear();
		Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Adds a photo row for a file, in the album (bucket) of its folder */
	public static long addPhoto(File file)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		return ContentUris.parseId(insertRow(values));
	}

	/** Rows inserted so far */
	public static List<ContentValues> rows()
	{
		return sRows;
	}

	private static Uri insertRow(ContentValues values)
	{
		ContentValues row = new ContentValues(values);
		long id = sRows.size() + 1;
		File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
		row.put(MediaStore.Images.Media._ID, id);
		row.put(MediaStore.Images.Media.BUCKET_ID, file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		sRows.add(row);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// sortOrder is ignored and any selection is read as bucket_id = ?, where MediaStore
		// applies both as SQL.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = sRows.size() - 1; i >= 0; i--)
		{
			ContentValues row = sRows.get(i);
			if (selection != null && !row.getAsString(MediaStore.Images.Media.BUCKET_ID).equals(selectionArgs[0])) continue;
			Object[] values = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) values[c] = row.get(projection[c]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return insertRow(values);
	}

	@Override
	public String getType(Uri uri)
	{
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Deletes nothing and reports 0 rows, unlike MediaStore, which removes the matching rows;
		// update below likewise changes nothing.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
