/*
 * Drives the rich edit component end to end under Robolectric, stepping through each presented
 * activity as a user would and collecting every result it hands its delegate. Each test starts the
 * SDK with shadowed cameras, a test media provider and granted camera and image permissions. It
 * then walks the album or camera screens into the multi-image editor and checks what arrives. View
 * lookup by id name and access to the editor fragment come from the editor's own test. The waits
 * on the result list's size mark when a flow has finished.
 */
package org.lasque.tusdk.geev2.impl.components;

// The rich edit component: album or camera first, then the multi-image editor, then the result.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.utils.hardware.TuSdkCameraTest;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;
import org.lasque.tusdk.core.utils.sqllite.TestMediaProvider;
import org.lasque.tusdk.geev2.impl.components.camera.TuCameraFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TuSdkCameraTest.ShadowJpegCamera.class)
public class TuRichEditComponentTest
{
	/**
	 * Activity the component is shown from; the first presented screen is started from it, later
	 * ones from the screen before them.
	 */
	private Activity host;
	/**
	 * Filled only by the delegate; tests wait on its size because the result arrives after the
	 * editor closes, not during the click.
	 */
	private final List<TuSdkResult> results = new ArrayList<TuSdkResult>();
	/**
	 * Error and last fragment are ignored, so a failing flow shows up as a wait whose result count
	 * never grows.
	 */
	private final TuSdkComponent.TuSdkComponentDelegate delegate = (result, error, lastFragment) -> results.add(result);

	@Before
	public void setUp() throws Exception
	{
		// Cameras are set up before the SDK starts so the camera screens find hardware when they
		// open.
		TuSdkCameraTest.setUpCameras();
		host = ScreenTestHelper.startSdk();
		TestMediaProvider.register();
		// Granted up front so the album and camera screens open at once instead of stopping at a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown()
	{
		// SDK validation and shadow camera info are global to the process, so both are cleared for
		// the next test.
		SdkValidTestHelper.reset();
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * Taps one album grid cell. It waits first because the adapter fills from the media provider
	 * afterwards, and a position at or past its count has no view to click.
	 */
	private static void tapPhoto(TuSdkFragmentActivity album, int position)
	{
		GridView grid = TuEditMultipleComponentTest.view(album, "lsq_photoGridView");
		ScreenTestHelper.waitFor(() -> grid.getAdapter().getCount() > position);
		// The cell view is built from the adapter and passed with its position and item id, the
		// same arguments a real tap hands the click listener.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
		// Lets the selection handlers run before the next tap or the done button.
		ScreenTestHelper.idle();
	}

	/** The camera screen's capture, through focus to the shot */
	private static void capture(TuSdkFragmentActivity cameraActivity)
	{
		TuCameraFragment camera = (TuCameraFragment) cameraActivity.getCurrentFragment();
		// The capture button only shoots once the camera has reached the started state.
		ScreenTestHelper.waitFor(() -> camera.getCamera() != null && ((TuSdkCamera) camera.getCamera()).getState() == CameraState.StateStarted);
		ScreenTestHelper.click(camera.getCaptureButton());
		Camera hardware = ((TuSdkCamera) camera.getCamera()).getCamera();
		// Capture asks for autofocus first; the shadow only answers when told to, so the shot is
		// taken by invoking the callback with success. If no focus was requested, nothing is
		// invoked.
		if (hardware != null && shadowOf(hardware).hasRequestedAutoFocus()) shadowOf(hardware).invokeAutoFocusCallback(true, hardware);
	}

	@Test
	public void albumPicksGoToTheEditorAndItsResultToTheDelegate() throws Exception
	{
		TuEditMultipleComponentTest.photo("a.jpg");
		TuEditMultipleComponentTest.photo("b.jpg");
		// Two photos are added and both are picked, so the editor must get two drafts and the
		// result two images.
		TuRichEditComponent.component(host, delegate).showComponent();
		TuSdkFragmentActivity album = ScreenTestHelper.startPresented(host);
		tapPhoto(album, 0);
		tapPhoto(album, 1);
		ScreenTestHelper.click(TuEditMultipleComponentTest.view(album, "lsq_doneButton"));

		// Done on the album presents the editor from the album activity, not from the host.
		TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(album);
		assertEquals(2, TuEditMultipleComponentTest.editorFragment(editor).getDraftImageList().size());
		// One history entry means the editor has loaded its starting state; pressing done earlier
		// could return nothing.
		ScreenTestHelper.waitFor(() -> TuEditMultipleComponentTest.editorFragment(editor).getHistories().size() == 1);
		ScreenTestHelper.click(TuEditMultipleComponentTest.view(editor, "lsq_doneButton"));

		ScreenTestHelper.waitFor(() -> results.size() == 1);
		assertEquals(2, results.get(0).images.size());
		// Once the result is out the album is finishing, so no picker is left behind the caller.
		assertTrue(album.isFinishing());
	}

	@Test
	public void aCaptureGoesThroughThePreviewToTheEditor()
	{
		// openCamera starts the flow on the camera screen instead of the album.
		TuRichEditComponent.component(host, delegate).openCamera();
		TuSdkFragmentActivity camera = ScreenTestHelper.startPresented(host);
		capture(camera);
		// After the shot, the camera fragment is replaced by its preview inside the same activity.
		ScreenTestHelper.waitFor(() -> !(camera.getCurrentFragment() instanceof TuCameraFragment));
		ScreenTestHelper.click(camera.getCurrentFragment().getView().findViewById(
				org.lasque.tusdk.core.TuSdkContext.getIDResId("lsq_editButton")));
		// Edit starts the editor as a new activity and finishes the camera screen.
		ScreenTestHelper.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
		assertTrue(camera.isFinishing());

		TuSdkFragmentActivity editor = ScreenTestHelper.startPresented(camera);
		assertEquals(1, TuEditMultipleComponentTest.editorFragment(editor).getDraftImageList().size());
		ScreenTestHelper.waitFor(() -> TuEditMultipleComponentTest.editorFragment(editor).getHistories().size() == 1);
		// done with no edit: the photo comes back all the same
		ScreenTestHelper.click(TuEditMultipleComponentTest.view(editor, "lsq_doneButton"));
		ScreenTestHelper.waitFor(() -> results.size() == 1);
		assertEquals(1, results.get(0).images.size());
		// The image comes back as a path to a file that must exist on disk.
		assertTrue(new java.io.File(results.get(0).images.get(0).path).isFile());
	}

	@Test
	public void theCameraAlbumPosterClosesTheCameraAndOpensTheAlbum()
	{
		TuRichEditComponent.component(host, delegate).openCamera();
		TuSdkFragmentActivity camera = ScreenTestHelper.startPresented(host);
		TuCameraFragment fragment = (TuCameraFragment) camera.getCurrentFragment();
		ScreenTestHelper.click(fragment.getAlbumPosterView());
		assertTrue(camera.isFinishing());
		// The album is presented from the host, not from the camera activity that is closing.
		TuSdkFragmentActivity album = ScreenTestHelper.startPresented(host);
		assertEquals("TuAlbumMultipleListFragment", album.getCurrentFragment().getClass().getSimpleName());
	}
}
