/*
 * Drives the SDK's album, multiple-album, avatar and edit components end to end under Robolectric,
 * and checks what reaches the shared delegate. Each test either seeds photos into the test media
 * provider or hands the editor a bitmap. It then shows a component from the host activity, takes
 * the presented activity from ScreenTestHelper, and taps through views found by resource id name.
 * The delegate appends each result and its error in step, so index 0 of both lists describes the
 * first callback. Helpers wait on conditions and idle the looper so that loading and saving finish
 * before the asserts run.
 */
package org.lasque.tusdk.impl.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.utils.sqllite.TestMediaProvider;
import org.lasque.tusdk.geev2.TuSdkGeeV2;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.robolectric.RobolectricTestRunner;

/** The components TuSdk opens, driven in the SDK's activity: album, avatar, edit. */
@RunWith(RobolectricTestRunner.class)
public class TuComponentsTest
{
	private Activity host;
	private final List<TuSdkResult> results = new ArrayList<TuSdkResult>();
	private final List<Error> errors = new ArrayList<Error>();
	/**
	 * Called once per completed component. The result and the error are always added together, so
	 * both lists keep the same size and a successful callback records a null error.
	 */
	private final TuSdkComponent.TuSdkComponentDelegate delegate = (result, error, lastFragment) ->
	{
		results.add(result);
		errors.add(error);
	};

	@Before
	public void setUp() throws Exception
	{
		// The host is started before the media provider is registered; photo() and the album
		// components depend on the provider being in place.
		host = ScreenTestHelper.startSdk();
		TestMediaProvider.register();
	}

	@After
	public void tearDown()
	{
		// Resets the validation helper after each test so its state does not carry into the next
		// one.
		SdkValidTestHelper.reset();
	}

	/** A photo file in an album folder, listed in MediaStore */
	private static File photo(String album, String name, int width, int height) throws Exception
	{
		// Photos go under the public DCIM directory, in a folder named after the album. mkdirs
		// does nothing when an earlier photo has already made the folder.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// Encodes a blank bitmap as JPEG, so decoding the file gives exactly width x height
		// pixels; the avatar test uses 40x30.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The tests treat the order of registration as age: a photo added later counts as newer.
		TestMediaProvider.addPhoto(file);
		return file;
	}

	/**
	 * T is inferred from the assignment, so asking for the wrong view type fails with a
	 * ClassCastException at the caller. An unknown id gives null.
	 */
	private static <T extends View> T view(Activity activity, String idName)
	{
		return activity.findViewById(TuSdkContext.getIDResId(idName));
	}

	/** Taps the photo at a position of the album's grid (the newest first) */
	private static void tapPhoto(TuSdkFragmentActivity album, int position)
	{
		final GridView grid = view(album, "lsq_photoGridView");
		// The album fills in asynchronously, so this waits until the adapter holds more than
		// position items; position 1 needs at least two.
		ScreenTestHelper.waitFor(() -> grid.getAdapter().getCount() > position);
		// Builds the item view from the adapter instead of reading a laid-out child, so the click
		// works even before the grid has drawn.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
		ScreenTestHelper.idle();
	}

	/** The editor's tool tab with that title */
	private static View tab(Activity editor, String titleName)
	{
		LinearLayout actions = view(editor, "lsq_actions_wrapview");
		for (int i = 0; i < actions.getChildCount(); i++)
		{
			View child = actions.getChildAt(i);
			// Matches on the text of the string resource, so a tab is found by its shown title
			// rather than by its id.
			if (child instanceof Button && ((Button) child).getText().equals(TuSdkContext.getString(titleName))) return child;
		}
		// A missing tab fails the test here instead of later on a null view.
		throw new AssertionError("no tab " + titleName);
	}

	@Test
	public void albumComponentPicksOnePhotoOfTheFirstAlbum() throws Exception
	{
		// Registration order fixes the layout: in Camera, b.jpg sits at position 0 and a.jpg at 1,
		// while Screenshots holds the newest photo overall.
		File older = photo("Camera", "a.jpg", 8, 8);
		File newer = photo("Camera", "b.jpg", 8, 8);
		photo("Screenshots", "c.jpg", 8, 8);

		TuSdk.albumCommponent(host, delegate).showComponent();
		TuSdkFragmentActivity album = ScreenTestHelper.startPresented(host);
		// The album of the newest photo comes first
		ScreenTestHelper.waitFor(() -> "Screenshots".contentEquals(((android.widget.TextView) view(album, "lsq_titleView")).getText()));

		// Pick in the other album
		ScreenTestHelper.click(view(album, "lsq_titleView"));
		// Tapping the title opens the album list, and the list must be visible before anything is
		// picked from it.
		android.widget.ListView albums = view(album, "lsq_albumListView");
		assertEquals(View.VISIBLE, albums.getVisibility());
		// Position 1 is the second album, Camera, because Screenshots comes first.
		albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, albums.getItemIdAtPosition(1));
		// The grid shows the newest first, so position 1 in Camera is a.jpg, the older file.
		tapPhoto(album, 1);

		assertEquals(1, results.size());
		assertEquals(older.getAbsolutePath(), results.get(0).imageSqlInfo.path);
		// One pick completes the component and closes the album, and the picked photos stay on
		// disk.
		assertTrue(album.isFinishing());
		assertTrue(newer.exists());
	}

	@Test
	public void multipleAlbumReturnsPickedPhotosInOrderUpToTheMax() throws Exception
	{
		// Grid order is c.jpg, b.jpg, a.jpg at positions 0, 1 and 2.
		File first = photo("Camera", "a.jpg", 8, 8);
		File second = photo("Camera", "b.jpg", 8, 8);
		photo("Camera", "c.jpg", 8, 8);

		// The last argument caps the selection at two photos.
		TuSdkGeeV2.albumMultipleCommponent(host, delegate, 2).showComponent();
		TuSdkFragmentActivity album = ScreenTestHelper.startPresented(host);
		tapPhoto(album, 1);
		tapPhoto(album, 2);
		tapPhoto(album, 0); // a third is one too many
		// Nothing reaches the delegate until the done button is pressed.
		assertEquals(0, results.size());

		ScreenTestHelper.click(view(album, "lsq_doneButton"));
		List<String> paths = new ArrayList<String>();
		for (org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo info : results.get(0).images) paths.add(info.path);
		// Results keep tap order, not grid order: position 1 (second) comes before position 2
		// (first). The rejected third tap adds nothing.
		assertEquals(java.util.Arrays.asList(second.getAbsolutePath(), first.getAbsolutePath()), paths);
	}

	@Test
	public void avatarComponentCropsThePickedPhotoSquare() throws Exception
	{
		// A 40x30 photo; the square crop keeps the shorter side, so the saved image must be 30x30.
		photo("Camera", "a.jpg", 40, 30);

		TuSdk.avatarCommponent(host, delegate).showComponent();
		TuSdkFragmentActivity album = ScreenTestHelper.startPresented(host);
		tapPhoto(album, 0);
		// The crop view exists only once the picked photo has reached the cutting screen.
		ScreenTestHelper.waitFor(() -> view(album, "lsq_cutRegionView") != null);

		ScreenTestHelper.click(view(album, "lsq_editFragmentCompleteButton"));
		ScreenTestHelper.waitFor(() -> !results.isEmpty());
		// Saving finishes asynchronously; settle lets the remaining work, including closing the
		// activity, run before the asserts.
		ScreenTestHelper.settle();

		assertEquals(1, results.size());
		assertNull(errors.get(0));
		Bitmap saved = BitmapFactory.decodeFile(results.get(0).imageFile.getAbsolutePath());
		assertEquals(30, saved.getWidth());
		assertEquals(30, saved.getHeight());
		assertTrue(album.isFinishing());
	}

	@Test
	public void editComponentRunsItsFourToolsAndSavesToTemp() throws Exception
	{
		// Starts from a 40x20 bitmap, and the sizes checked at the end follow from it through the
		// crop and the rotation.
		TuSdk.editCommponent(host, delegate).setImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)).showComponent();
		TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(host);

		// crop to 2:3 (13x20)
		ScreenTestHelper.waitFor(() -> view(editor, "lsq_ratioBar") != null);
		// Clicks every ratio button labelled 2:3. A 2:3 crop of 40x20 keeps the full height of 20
		// and a width of 20*2/3, rounded down to 13.
		LinearLayout ratios = view(editor, "lsq_ratioBar");
		for (int i = 0; i < ratios.getChildCount(); i++)
			if ("2:3".contentEquals(((Button) ratios.getChildAt(i)).getText())) ScreenTestHelper.click(ratios.getChildAt(i));

		// rotate a quarter turn (20x13)
		ScreenTestHelper.click(tab(editor, "lsq_edit_trun"));
		ScreenTestHelper.waitFor(() -> view(editor, "lsq_turnRightButton") != null);
		// A quarter turn swaps the sides, so 13x20 becomes 20x13.
		ScreenTestHelper.click(view(editor, "lsq_turnRightButton"));

		// wipe a filter in, then the aperture
		ScreenTestHelper.click(tab(editor, "lsq_edit_entry_smudge_filter"));
		ScreenTestHelper.waitFor(() -> view(editor, "lsq_filterBar") != null);
		View wipeImage = view(editor, "lsq_imageView");
		// The touches only act on the wipe once its image has loaded.
		ScreenTestHelper.waitFor(() -> ((android.widget.ImageView) wipeImage).getDrawable() != null);
		// A down at (1,1) and an up at (5,5) make one short stroke across the image.
		wipeImage.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		wipeImage.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		ScreenTestHelper.click(tab(editor, "lsq_filter_set_aperture"));
		// The aperture tool is checked only by its seek bar appearing; the saved size stays 20x13.
		ScreenTestHelper.waitFor(() -> view(editor, "lsq_blurSeekBar") != null);

		ScreenTestHelper.click(view(editor, "lsq_editFragmentCompleteButton"));
		ScreenTestHelper.waitFor(() -> !results.isEmpty());
		ScreenTestHelper.settle();

		assertEquals(1, results.size());
		File file = results.get(0).imageFile;
		// Without save-to-album, the output lands directly in the SDK's temp directory.
		assertTrue(file.getParentFile().equals(TuSdk.getAppTempPath()));
		Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
		assertEquals(20, saved.getWidth());
		assertEquals(13, saved.getHeight());
		assertTrue(editor.isFinishing());
	}

	/** Opens the editor on a 16x16 image, set to save to the album, and completes it with the storage in that state */
	private void editAndSaveToTheAlbum(String storageState)
	{
		// Set before the component is shown, so the save step sees this storage state.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(storageState);
		TuEditComponent component = TuSdk.editCommponent(host, delegate);
		// The option is changed before setImage and showComponent, so the editor that is shown is
		// built with it.
		component.componentOption().setSaveToAlbum(true);
		component.setImage(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)).showComponent();
		TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(host);
		ScreenTestHelper.waitFor(() -> view(editor, "lsq_ratioBar") != null);
		ScreenTestHelper.click(view(editor, "lsq_editFragmentCompleteButton"));
		// Waits for the delegate in both outcomes, since a successful save and a storage error
		// each produce exactly one callback.
		ScreenTestHelper.waitFor(() -> !results.isEmpty());
		ScreenTestHelper.settle();
	}

	@Test
	public void editComponentSavesToTheAlbumWhenAsked() throws Exception
	{
		editAndSaveToTheAlbum(Environment.MEDIA_MOUNTED);

		assertEquals(1, results.size());
		// With storage mounted, the result carries a MediaStore entry for a file that exists, and
		// imageFile stays null.
		assertTrue(new File(results.get(0).imageSqlInfo.path).exists());
		assertEquals(1, TestMediaProvider.rows().size());
		assertNull(results.get(0).imageFile);
	}

	@Test
	public void editorReportsAnErrorWhenTheAlbumCannotBeWritten() throws Exception
	{
		editAndSaveToTheAlbum(Environment.MEDIA_REMOVED);

		assertEquals(1, results.size());
		// With storage removed, the save fails and the error message equals the
		// lsq_save_not_found_sdcard string.
		assertEquals(TuSdkContext.getString("lsq_save_not_found_sdcard"), errors.get(0).getMessage());
		// No album entry is made, and no row reaches the provider.
		assertNull(results.get(0).imageSqlInfo);
		assertTrue(TestMediaProvider.rows().isEmpty());
	}
}
