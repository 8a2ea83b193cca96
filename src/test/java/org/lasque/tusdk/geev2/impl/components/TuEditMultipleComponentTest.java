/*
 * Tests TuEditMultipleComponent through its screens under Robolectric. Photos are written as small
 * JPEGs into the DCIM Camera folder and registered with TestMediaProvider, the component is shown
 * from a started SDK activity, and each screen it presents is fetched with ScreenTestHelper and
 * driven by clicking views found by resource id name. The editor fragment's history list is the
 * main signal: it holds one entry once an image is loaded, grows by one for each completed tool
 * and stops growing at a cap. The component delegate collects finished results in results, which
 * the tests read after Done.
 */
package org.lasque.tusdk.geev2.impl.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.core.utils.sqllite.TestMediaProvider;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditMultipleFragment;
import org.lasque.tusdk.geev2.impl.components.widget.sticker.StickerBarView;
import org.lasque.tusdk.impl.components.widget.sticker.StickerView;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuDraftImageWrap;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The multi-image editor, driven by its buttons: editors, history, switching images, done. */
@RunWith(RobolectricTestRunner.class)
public class TuEditMultipleComponentTest
{
	/**
	 * The SDK activity that presents the component, started fresh before each test.
	 */
	private Activity host;
	private final List<TuSdkResult> results = new ArrayList<TuSdkResult>();
	/**
	 * Only the result is kept; the error and the last fragment are ignored.
	 */
	private final TuSdkComponent.TuSdkComponentDelegate delegate = (result, error, lastFragment) -> results.add(result);

	@Before
	public void setUp() throws Exception
	{
		host = ScreenTestHelper.startSdk();
		TestMediaProvider.register();
		// Both read permissions are granted, so the album can read media whichever of the two
		// permissions is checked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown()
	{
		// Resets the licence state after every test, including the tests that reset it themselves
		// mid-test.
		SdkValidTestHelper.reset();
	}

	/** A photo in the Camera album, as the album hands it on */
	static ImageSqlInfo photo(String name) throws Exception
	{
		return photo(name, Color.TRANSPARENT);
	}

	/** A photo of one colour in the Camera album */
	static ImageSqlInfo photo(String name, int color) throws Exception
	{
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// Each photo is 24x16 and saved as a JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ImageSqlInfo info = new ImageSqlInfo();
		// The provider id is what the album and the editor use to find the photo.
		info.id = TestMediaProvider.addPhoto(file);
		info.path = file.getAbsolutePath();
		return info;
	}

	/** The colour in the middle of an image file */
	static int pixel(String path)
	{
		// The point (12, 8) is the centre of the 24x16 photos. JPEG is lossy, so the tests compare
		// values read from files and never the colour that was written.
		return BitmapFactory.decodeFile(path).getPixel(12, 8);
	}

	static <T extends View> T view(Activity activity, String idName)
	{
		// The id is resolved from its name, and the generic cast fails at the caller if the view
		// type is wrong.
		return activity.findViewById(TuSdkContext.getIDResId(idName));
	}

	/** The child of a bar whose text is that string (or whose tag is that object) */
	static View child(Activity activity, String barId, Object textOrTag)
	{
		ViewGroup bar = view(activity, barId);
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			View v = bar.getChildAt(i);
			// A tag that is equal to the argument matches any child. Otherwise only a Button whose
			// text equals the argument matches.
			if (textOrTag.equals(v.getTag()) || (v instanceof Button && ((Button) v).getText().toString().equals(textOrTag))) return v;
		}
		// Fails with the bar and the value that was sought, instead of returning null.
		throw new AssertionError("nothing for " + textOrTag + " in " + barId);
	}

	private TuSdkFragmentActivity openEditor(ImageSqlInfo... photos)
	{
		TuEditMultipleComponent.componentWithImageSqlInfoList(host, Arrays.asList(photos), delegate).showComponent();
		final TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(host);
		// One history entry means the first image has loaded.
		ScreenTestHelper.waitFor(() -> editorFragment(editor).getHistories().size() == 1);
		return editor;
	}

	static TuEditMultipleFragment editorFragment(TuSdkFragmentActivity editor)
	{
		return (TuEditMultipleFragment) editor.getCurrentFragment();
	}

	/** Opens a tool of the editor, which then presents its screen */
	private static TuSdkFragmentActivity openTool(TuSdkFragmentActivity editor, String titleName)
	{
		// The tool button is the Button in the actions bar whose text is the localised title.
		ScreenTestHelper.click(child(editor, "lsq_actions_wrapview", TuSdkContext.getString(titleName)));
		return ScreenTestHelper.startPresented(editor);
	}

	/** Completes a tool screen; its result comes back as the editor's newest step */
	private static void complete(TuSdkFragmentActivity tool, String buttonId, TuSdkFragmentActivity editor, int steps)
	{
		ScreenTestHelper.click(view(tool, buttonId));
		// Waits until the tool screen is closing and its result has become the editor's history
		// entry number steps.
		ScreenTestHelper.waitFor(() -> tool.isFinishing() && editorFragment(editor).getHistories().size() == steps);
	}

	@Test
	public void filterEditHistoryAndDoneSaveTheImages() throws Exception
	{
		ImageSqlInfo first = photo("a.jpg", Color.BLUE);
		ImageSqlInfo second = photo("b.jpg", Color.RED);
		TuSdkFragmentActivity editor = openEditor(first, second);
		TuEditMultipleFragment fragment = editorFragment(editor);
		// two thumbnails and the append button
		assertEquals(3, ((LinearLayout) view(editor, "lsq_images_wrapView")).getChildCount());
		// With a single history entry there is nothing to undo.
		assertFalse(view(editor, "lsq_step_prev").isEnabled());

		TuSdkFragmentActivity filter = openTool(editor, "lsq_edit_entry_filter");
		ScreenTestHelper.click(child(filter, "lsq_filter_list", "Lomo"));
		complete(filter, "lsq_completeButton", editor, 2);
		assertTrue(view(editor, "lsq_step_prev").isEnabled());
		// Auto adjust is disabled once the filter step has been added.
		assertFalse(view(editor, "lsq_auto_adjust").isEnabled());

		// undo, redo
		ScreenTestHelper.click(view(editor, "lsq_step_prev"));
		// Undo drops the history to one entry, and redo brings it back to two.
		assertEquals(1, fragment.getHistories().size());
		assertTrue(view(editor, "lsq_step_next").isEnabled());
		ScreenTestHelper.click(view(editor, "lsq_step_next"));
		assertEquals(2, fragment.getHistories().size());
		File edited = fragment.getLastSteps();
		// The edited step's pixel is read now, because the step file is deleted after Done.
		int editedPixel = pixel(edited.getPath());

		// the second image has its own history
		ScreenTestHelper.click(((LinearLayout) view(editor, "lsq_images_wrapView")).getChildAt(1));
		ScreenTestHelper.waitFor(() -> fragment.getHistories().size() == 1);
		// The second image opens with a history of its own, starting at one entry, and becomes
		// draft index 1.
		assertEquals(1, fragment.getProcessingDraftIndex());

		ScreenTestHelper.click(view(editor, "lsq_doneButton"));
		ScreenTestHelper.waitFor(() -> results.size() == 1);
		List<ImageSqlInfo> images = results.get(0).images;
		assertEquals(2, images.size());
		assertNotEquals(first.path, images.get(0).path);
		assertTrue(new File(images.get(0).path).isFile());
		// the unedited one is saved too, as the editor does by default
		assertNotEquals(second.path, images.get(1).path);
		// two files, each with its own image: the first one's edit and the second photo
		assertNotEquals(images.get(0).path, images.get(1).path);
		// The first saved file carries the filtered pixel, and the second matches the untouched
		// red source.
		assertEquals(editedPixel, pixel(images.get(0).path));
		assertEquals(pixel(second.path), pixel(images.get(1).path));
		// Done removes the editor's step files once the results are saved.
		assertFalse(edited.exists());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void doneWithoutEditsPassesTheSourcesOnUnsavedWhenAsked() throws Exception
	{
		ImageSqlInfo first = photo("a.jpg");
		TuEditMultipleComponent component = TuEditMultipleComponent.componentWithImageSqlInfoList(host, Arrays.asList(first), delegate);
		component.componentOption().setEnableAlwaysSaveEditResult(false);
		component.showComponent();
		TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(host);
		ScreenTestHelper.waitFor(() -> editorFragment(editor).getHistories().size() == 1);
		ScreenTestHelper.click(view(editor, "lsq_doneButton"));
		// No waiting is needed, because the delegate has already been called when the click
		// returns.
		assertEquals(1, results.size());
		// The results are equal to the source list, so nothing new was written.
		assertEquals(Arrays.asList(first), results.get(0).images);
	}

	@Test
	public void smudgeIsOfferedOnlyBehindTheLicenceCheck()
	{
		TuEditMultipleFragment fragment = new TuEditMultipleFragment();
		// setUp started the SDK with a passing licence, so smudge is offered here.
		assertTrue(fragment.getModules().contains(TuEditActionType.TypeSmudge));
		SdkValidTestHelper.reset();
		assertFalse(fragment.getModules().contains(TuEditActionType.TypeSmudge));
	}

	@Test
	public void autoAdjustStickerSkinAdjustSmudgeAndEditHubEachAddAStep() throws Exception
	{
		TuSdkFragmentActivity editor = openEditor(photo("a.jpg"));

		ScreenTestHelper.click(view(editor, "lsq_auto_adjust"));
		ScreenTestHelper.waitFor(() -> editorFragment(editor).getHistories().size() == 2);

		TuSdkFragmentActivity chooser = openTool(editor, "lsq_edit_entry_sticker");
		LinearLayout stickers = view(chooser, "lsq_sticker_list");
		// the config's group key shows as its name
		assertEquals("Shapes", ((TextView) stickers.getChildAt(0)).getText().toString());
		View circle = null;
		for (int i = 0; i < stickers.getChildCount(); i++)
			if (stickers.getChildAt(i) instanceof Button && "circle".contentEquals(((Button) stickers.getChildAt(i)).getText())) circle = stickers.getChildAt(i);
		ScreenTestHelper.click(circle);
		// Choosing a sticker closes the chooser, and the sticker editor is presented from it.
		assertTrue(chooser.isFinishing());
		TuSdkFragmentActivity stickerEditor = ScreenTestHelper.startPresented(chooser);
		StickerView stickerView = view(stickerEditor, "lsq_stickerView");
		assertEquals(1, stickerView.getStickerCount());
		// what is merged into the photo is the sticker's own image
		Bitmap merged = stickerView.getResults(new Rect(0, 0, 100, 100)).get(0).image;
		assertTrue(merged.sameAs(TuSdkContext.getAssetsBitmap("TuSDK.bundle/stickers/lsq_sticker_circle.png")));
		// the bar shows the chosen sticker's group after its "more" cell; a tap adds one more
		StickerBarView bar = view(stickerEditor, "lsq_sticker_bar");
		// There are three cells: the "more" cell first, then the group's stickers. The cell at
		// index 2 is tapped to add a second sticker.
		assertEquals(3, bar.getTableView().getChildCount());
		ScreenTestHelper.click(bar.getTableView().getChildAt(2));
		assertEquals(2, stickerView.getStickerCount());
		complete(stickerEditor, "lsq_bar_completeButton", editor, 3);

		complete(openTool(editor, "lsq_edit_skin_title"), "lsq_completeButton", editor, 4);
		complete(openTool(editor, "lsq_filter_set_adjustment"), "lsq_completeButton", editor, 5);
		// the history keeps five steps: the unedited image and the last four edits
		File oldest = editorFragment(editor).getHistories().get(1);
		// A sixth step keeps the history at five and deletes the oldest edit's file, while index 0
		// stays.
		complete(openTool(editor, "lsq_edit_entry_smudge"), "lsq_completeButton", editor, 5);
		assertFalse(oldest.exists());
		// The edit hub uses a different complete button but also leaves five steps.
		complete(openTool(editor, "lsq_edit_multiple_title"), "lsq_editFragmentCompleteButton", editor, 5);
		// Completing tools never finishes the editor, so the delegate has not been called.
		assertTrue(results.isEmpty());
	}

	@Test
	public void aDraftListIsEditedAndSavedToTheAlbumWhenAsked() throws Exception
	{
		ImageSqlInfo first = photo("a.jpg");
		TuDraftImageWrap draft = new TuDraftImageWrap();
		draft.setImageSqlInfo(first);
		TuEditMultipleComponent component = TuEditMultipleComponent.componentWithDraftImageList(host, Arrays.asList(draft), delegate);
		// The output goes to the album instead of the temp folder.
		component.componentOption().editMultipleOption().setSaveToTemp(false);
		component.componentOption().editMultipleOption().setSaveToAlbum(true);
		// Saving to the album needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		component.showComponent();
		TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(host);
		ScreenTestHelper.waitFor(() -> editorFragment(editor).getHistories().size() == 1);
		ScreenTestHelper.click(view(editor, "lsq_auto_adjust"));
		ScreenTestHelper.waitFor(() -> editorFragment(editor).getHistories().size() == 2);

		ScreenTestHelper.click(view(editor, "lsq_doneButton"));
		ScreenTestHelper.waitFor(() -> results.size() == 1);
		ImageSqlInfo saved = results.get(0).images.get(0);
		assertNotEquals(first.path, saved.path);
		// The provider now holds two rows: the source photo and the newly saved album copy.
		assertEquals(2, TestMediaProvider.rows().size());
		assertTrue(new File(saved.path).isFile());
	}

	@Test
	public void withNoPlaceToSaveTheEditorDoesNotOpen() throws Exception
	{
		ImageSqlInfo first = photo("a.jpg");
		// behind a refused licence the SDK has no temp folder
		SdkValidTestHelper.reset();
		TuEditMultipleComponent.componentWithImageSqlInfoList(host, Arrays.asList(first), delegate).showComponent();
		// No editor activity is started, and an alert dialog is shown instead.
		assertNull(shadowOf(host).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void appendsAlbumPhotosUpToTheMaximum() throws Exception
	{
		ImageSqlInfo first = photo("a.jpg");
		photo("b.jpg");
		TuEditMultipleComponent component = TuEditMultipleComponent.componentWithImageSqlInfoList(host, Arrays.asList(first), delegate);
		// One photo is already in the editor, so only one more can be appended.
		component.componentOption().setMaxEditImageCount(2);
		component.showComponent();
		TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(host);
		LinearLayout images = view(editor, "lsq_images_wrapView");

		// Child 0 is the first image's thumbnail and child 1 is the append button.
		ScreenTestHelper.click(images.getChildAt(1));
		TuSdkFragmentActivity album = ScreenTestHelper.startPresented(editor);
		android.widget.GridView grid = view(album, "lsq_photoGridView");
		// The grid shows both album photos before one is picked.
		ScreenTestHelper.waitFor(() -> grid.getAdapter().getCount() == 2);
		// one place left: the album takes a single photo at a tap
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getItemIdAtPosition(0));

		ScreenTestHelper.waitFor(() -> editorFragment(editor).getDraftImageList().size() == 2);
		// There are now two thumbnails plus the append button.
		assertEquals(3, images.getChildCount());
		// full: the append button only tells so
		ScreenTestHelper.click(images.getChildAt(2));
		assertNull(shadowOf(editor).getNextStartedActivity());
	}
}
