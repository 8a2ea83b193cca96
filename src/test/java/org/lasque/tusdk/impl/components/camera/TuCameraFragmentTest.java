/*
 * Opens TuCameraFragment inside TuSdkFragmentActivity on shadowed cameras. It checks that the top
 * buttons, the flash panel, the ratio, the filter bar and the switch reach the camera, and that
 * captures or failures reach the delegate. open builds the fragment with a delegate that stores
 * into one-element arrays, starts the activity and waits for the camera to start. Later steps
 * click views by resource name and advance the main looper. capture reports a successful autofocus
 * so the shot can go ahead.
 */
package org.lasque.tusdk.impl.components.camera;

// The older camera screen in the SDK's fragment activity: its buttons, flash panel, ratio, filter bar and capture.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.utils.hardware.TuSdkCameraTest;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TuSdkCameraTest.ShadowJpegCamera.class)
public class TuCameraFragmentTest
{
	/**
	 * One-element arrays let the anonymous delegate store values that the test reads later; null
	 * means no callback has arrived yet.
	 */
	private final TuSdkResult[] mCaptured = new TuSdkResult[1];
	private final Error[] mError = new Error[1];
	private TuCameraFragment mFragment;

	@Before
	public void setUp()
	{
		TuSdkCameraTest.setUpCameras();
	}

	@After
	public void tearDown()
	{
		SdkValidTestHelper.reset();
		// Clears the camera info registered on the shadow, so the next setUp starts from none.
		ShadowCamera.clearCameraInfo();
	}

	private void waitStarted()
	{
		// Waits until the fragment has a camera and that camera's state is StateStarted. It is
		// used again after a switch.
		ScreenTestHelper.waitFor(() -> mFragment.getCamera() != null && mFragment.getCamera().getState() == CameraState.StateStarted);
	}

	private void click(String name)
	{
		ScreenTestHelper.click(mFragment.getViewById(name));
		// past the flash panel's fade
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private void open()
	{
		mFragment = new TuCameraFragment();
		// Both options are set before the activity starts, because the test needs the filter and
		// ratio buttons.
		mFragment.setEnableFilters(true);
		mFragment.setEnableManualRatio(true);
		mFragment.setDelegate(new TuCameraFragment.TuCameraFragmentDelegate()
		{
			@Override
			public void onTuCameraFragmentCaptured(TuCameraFragment fragment, TuSdkResult result)
			{
				mCaptured[0] = result;
			}

			@Override
			public void onTuCameraFragmentCapturedAsync(TuCameraFragment fragment, TuSdkResult result)
			{
			}

			@Override
			public void onComponentError(org.lasque.tusdk.impl.activity.TuFragment fragment, TuSdkResult result, Error error)
			{
				mError[0] = error;
			}
		});
		// setup takes the activity through create, start and resume, which attaches the fragment
		// and begins opening the camera.
		Robolectric.buildActivity(TuSdkFragmentActivity.class,
				TuSdkFragmentActivity.buildIntent(RuntimeEnvironment.getApplication(), mFragment, false, 0, 0)).setup();
		waitStarted();
	}

	/** Capture focuses first (no focus for 2 s), then shoots once the camera reports focus. */
	private void capture()
	{
		click("lsq_captureButton");
		Camera hardware = mFragment.getCamera().getCamera();
		// Answers the pending autofocus callback with success, so the shot is taken without the 2
		// s wait.
		shadowOf(hardware).invokeAutoFocusCallback(true, hardware);
	}

	@Test
	public void buttonsFlashRatioFilterAndCaptureReachTheDelegate() 
	{
		open();

		// Two cameras and a flash: every top button shows; the starting cover is gone.
		assertEquals(View.VISIBLE, mFragment.getSwitchButton().getVisibility());
		assertEquals(View.VISIBLE, mFragment.getFlashButton().getVisibility());
		assertEquals(View.VISIBLE, mFragment.getRatioButton().getVisibility());
		assertEquals(View.GONE, mFragment.getStartingView().getVisibility());

		// Flash panel: the button opens it, a mode reaches the camera and closes it.
		click("lsq_flashButton");
		assertEquals(View.VISIBLE, mFragment.getFlashView().getVisibility());
		click("lsq_flash_model_open");
		assertEquals(Camera.Parameters.FLASH_MODE_ON, mFragment.getCamera().getCamera().getParameters().getFlashMode());
		assertEquals(View.GONE, mFragment.getFlashView().getVisibility());

		// Ratio cycles from the full screen to 9:16, the focus view's region follows.
		click("lsq_ratioButton");
		assertEquals(0.5624f, mFragment.getCamera().getRegionRatio(), 0);

		// Filter bar: the button shows it, picking a filter sets it on the camera.
		click("lsq_filterButton");
		assertEquals(View.VISIBLE, mFragment.getFilterbar().getVisibility());
		// The bar's first child wraps the row of filter items; the test picks item 1 and skips
		// item 0.
		ViewGroup items = (ViewGroup) ((ViewGroup) mFragment.getFilterbar().getChildAt(0)).getChildAt(0);
		items.getChildAt(1).performClick();
		assertNotNull(mFragment.getCamera().getFilterName());

		// Switch: the cover shows until the front camera has started.
		click("lsq_switchButton");
		// Switching restarts the camera, so the test waits for it again before checking which way
		// it faces.
		waitStarted();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, mFragment.getCamera().getCameraInfo().facing);

		capture();
		ScreenTestHelper.waitFor(() -> mCaptured[0] != null);
		// The captured result carries the filter that was active on the camera.
		assertEquals(mFragment.getCamera().getFilterName(), mCaptured[0].filterName);
		assertNotNull(mCaptured[0].image);
	}

	@Test
	public void aShotWithNoPictureReachesTheDelegateAsAnError()
	{
		open();
		// An empty JPEG makes the shot produce no picture. That must come back through
		// onComponentError and never through onTuCameraFragmentCaptured.
		TuSdkCameraTest.ShadowJpegCamera.jpeg = new byte[0];
		capture();
		ScreenTestHelper.waitFor(() -> mError[0] != null);
		assertNull(mCaptured[0]);
	}
}
