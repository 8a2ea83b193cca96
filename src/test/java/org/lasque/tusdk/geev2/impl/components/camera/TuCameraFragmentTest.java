/*
 * Exercises the camera fragment hosted directly in the SDK fragment activity, with a delegate that
 * only records captures and album requests. open builds the fragment from an option, installs that
 * delegate, starts the activity and waits until the camera reports started; every later step
 * assumes that state. Clicks then idle the main looper for half a second so handlers that follow a
 * tap have run. focusAndShoot completes the pending autofocus so a capture can fire. Besides view
 * visibility and camera parameters, only the captured list and the albumDemands counter are
 * checked.
 */
package org.lasque.tusdk.geev2.impl.components.camera;

// The geev2 camera screen in the SDK's fragment activity: ratio, flash panel, guide line, filter bar, album poster,
// capture by button and by volume key, and the preview's retake and edit.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
import org.lasque.tusdk.impl.activity.TuFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TuSdkCameraTest.ShadowJpegCamera.class)
public class TuCameraFragmentTest
{
	/**
	 * One entry per capture the fragment reports; its size before a shot is what focusAndShoot
	 * waits to exceed.
	 */
	private final List<TuSdkResult> captured = new ArrayList<TuSdkResult>();
	/**
	 * Counts album poster taps passed on to the delegate.
	 */
	private int albumDemands;
	private TuCameraFragment fragment;
	private TuSdkFragmentActivity activity;

	@Before
	public void setUp() throws Exception
	{
		TuSdkCameraTest.setUpCameras();
		ScreenTestHelper.startSdk();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		TestMediaProvider.register();
	}

	@After
	public void tearDown()
	{
		SdkValidTestHelper.reset();
		ShadowCamera.clearCameraInfo();
	}

	private TuSdkCamera camera()
	{
		// Cast to reach the state, region ratio, filter name and hardware camera that the tests
		// read.
		return (TuSdkCamera) fragment.getCamera();
	}

	private void open(TuCameraOption option)
	{
		fragment = option.fragment();
		// The async callback returns false and the error callback does nothing; only captures and
		// album demands are recorded.
		fragment.setDelegate(new TuCameraFragment.TuCameraFragmentDelegate()
		{
			@Override
			public void onTuCameraFragmentCaptured(TuCameraFragment f, TuSdkResult result)
			{
				captured.add(result);
			}

			@Override
			public boolean onTuCameraFragmentCapturedAsync(TuCameraFragment f, TuSdkResult result)
			{
				return false;
			}

			@Override
			public void onTuAlbumDemand(TuCameraFragment f)
			{
				albumDemands++;
			}

			@Override
			public void onComponentError(TuFragment f, TuSdkResult result, Error error)
			{
			}
		});
		// setup drives the activity through create, start and resume so the fragment builds its
		// view and starts the camera.
		activity = Robolectric.buildActivity(TuSdkFragmentActivity.class,
				TuSdkFragmentActivity.buildIntent(RuntimeEnvironment.getApplication(), fragment, true, 0, 0)).setup().get();
		waitStarted();
	}

	private void waitStarted()
	{
		// Both conditions are needed: the camera object appears before it has finished starting.
		ScreenTestHelper.waitFor(() -> fragment.getCamera() != null && camera().getState() == CameraState.StateStarted);
	}

	private void click(View view)
	{
		ScreenTestHelper.click(view);
		// Half a second of main-looper time runs delayed work after a tap before the test looks at
		// views or parameters.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Capture focuses first, then shoots once the camera reports focus */
	private void focusAndShoot(int before)
	{
		Camera hardware = camera().getCamera();
		// Only answers autofocus when it was requested, so a call with nothing pending does no
		// harm.
		if (hardware != null && shadowOf(hardware).hasRequestedAutoFocus()) shadowOf(hardware).invokeAutoFocusCallback(true, hardware);
		// Stops either on a new capture or when the fragment has been replaced, as with the
		// preview screen, where nothing reaches the delegate yet.
		ScreenTestHelper.waitFor(() -> captured.size() > before || activity.getCurrentFragment() != fragment);
	}

	@Test
	public void buttonsFilterBarAlbumAndVolumeKeyCapture() throws Exception
	{
		// A real JPEG in DCIM/Camera, registered with the media provider, gives the album poster a
		// newest photo to show.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		File photo = new File(dir, "p.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// An 8 by 8 bitmap is enough to produce a file that decodes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		TestMediaProvider.addPhoto(photo);

		TuCameraOption option = new TuCameraOption();
		option.setEnableFilters(true);
		option.setDisplayAlbumPoster(true);
		option.setEnableCaptureWithVolumeKeys(true);
		// Saving to temp is what makes the volume-key capture below come with an image file.
		option.setSaveToTemp(true);
		open(option);

		// ratios: original, 1:1, 3:4 with a spacer between each
		ViewGroup ratios = fragment.getRatioWrapBar();
		// Five children are three ratio buttons with two spacers, so index 2 is the 1:1 button and
		// the region ratio becomes 1.
		assertEquals(5, ratios.getChildCount());
		click(ratios.getChildAt(2));
		assertEquals(1f, camera().getRegionRatio(), 0);

		click(fragment.getFlashButton());
		assertEquals(View.VISIBLE, fragment.getFlashView().getVisibility());
		click(fragment.getFlashModelOpen());
		// Choosing a mode writes it into the hardware camera parameters and closes the panel.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getCamera().getParameters().getFlashMode());
		assertEquals(View.GONE, fragment.getFlashView().getVisibility());

		assertFalse(fragment.isDisplayGuideLine());
		click(fragment.getGuideLineButton());
		assertTrue(fragment.isDisplayGuideLine());

		// filter bar: open the live group (its name shown), pick its first filter
		click(fragment.getFilterButton());
		TuCameraFilterView filterView = fragment.getGroupFilterView();
		assertEquals(View.VISIBLE, filterView.getVisibility());
		// Child 1 of the filter view holds the group row and child 0 the filter row; in the group
		// row, index 1 is the Live group and its first child is its label.
		ViewGroup groupRow = (ViewGroup) ((ViewGroup) filterView.getChildAt(1)).getChildAt(0);
		assertEquals("Live", ((TextView) ((ViewGroup) groupRow.getChildAt(1)).getChildAt(0)).getText().toString());
		click(groupRow.getChildAt(1));
		ViewGroup filterRow = (ViewGroup) ((ViewGroup) filterView.getChildAt(0)).getChildAt(0);
		click(filterRow.getChildAt(0));
		// Lomo is the first filter of the Live group.
		assertEquals("Lomo", camera().getFilterName());

		// a pick from the group row takes a photo; the camera then starts again
		click(groupRow.getChildAt(0));
		focusAndShoot(0);
		assertEquals(1, captured.size());
		// Restarted here and waited on, because the poster and volume-key steps need a running
		// camera again.
		camera().startCameraCapture();
		waitStarted();

		// album poster: the Camera album's newest photo; a tap asks the delegate for the album
		ScreenTestHelper.waitFor(() -> fragment.getAlbumPosterView().getDrawable() != null);
		click(fragment.getAlbumPosterView());
		assertEquals(1, albumDemands);

		// volume key capture, saved to a temp file
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		focusAndShoot(1);
		assertEquals(2, captured.size());
		// The second capture carries both the decoded image and the temp file.
		assertNotNull(captured.get(1).image);
		assertTrue(captured.get(1).imageFile.isFile());
	}

	@Test
	public void withPreviewARetakeGoesBackToTheRunningCamera()
	{
		TuCameraOption option = new TuCameraOption();
		// With preview on, a shot goes to the preview fragment rather than straight to the
		// delegate.
		option.setEnablePreview(true);
		open(option);

		click(fragment.getCaptureButton());
		focusAndShoot(0);
		ScreenTestHelper.waitFor(() -> activity.getCurrentFragment() instanceof TuCameraPreviewFragment);
		click(activity.getCurrentFragment().getView().findViewById(org.lasque.tusdk.core.TuSdkContext.getIDResId("lsq_retakeButton")));
		ScreenTestHelper.waitFor(() -> activity.getCurrentFragment() == fragment);
		// Retake drops the shot: nothing reached the delegate, and the activity stays open.
		assertTrue(captured.isEmpty());
		assertFalse(activity.isFinishing());

		// back on the camera, its shown capture button shoots again
		waitStarted();
		View capture = fragment.getView().findViewById(org.lasque.tusdk.core.TuSdkContext.getIDResId("lsq_captureButton"));
		// The camera fragment's view is visible again after coming back from the preview.
		assertEquals(View.VISIBLE, fragment.getView().getVisibility());
		click(capture);
		focusAndShoot(0);
		// The second shot reaches the preview too, so the camera really restarted.
		ScreenTestHelper.waitFor(() -> activity.getCurrentFragment() instanceof TuCameraPreviewFragment);
	}
}
