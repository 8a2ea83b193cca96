/*
 * Drives TuSdkCamera end to end on Robolectric's camera, with a shadow whose takePicture returns a
 * small generated JPEG or throws once. Before every test, setUpCameras passes the licence check
 * and loads the bundled SDK config and filters. It also registers a back camera mounted at 90
 * degrees and a front camera at 270. The camera does its work off the test thread and reports each
 * state to a listener, so the tests wait on the state with ScreenTestHelper or a latch instead of
 * asserting right after a call. The tests cover a full session, a failed shot, release during
 * start, overlapping starts and a facing with no camera.
 */
package org.lasque.tusdk.core.utils.hardware;

// The still camera service through TuSdk.camera on Robolectric's camera: start, preview, flash, focus, switch, filter, capture.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.core.view.TuSdkSurfaceView;
import org.lasque.tusdk.impl.components.camera.TuFocusTouchView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TuSdkCameraTest.ShadowJpegCamera.class)
public class TuSdkCameraTest
{
	/** Robolectric's camera, handing a real JPEG to the picture callback. */
	@Implements(Camera.class)
	public static class ShadowJpegCamera extends ShadowCamera
	{
		/**
		 * Static because Robolectric creates the shadow itself, so the test cannot hand it an
		 * instance. setUpCameras fills it before each test.
		 */
		public static byte[] jpeg;
		/** The next capture throws, as a camera that fails to shoot does. */
		public static volatile boolean fail;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback)
		{
			// The flag clears itself before the throw, so only one capture fails. The
			// failed-capture test waits for it to read false as the sign that the shot was tried.
			if (fail)
			{
				fail = false;
				throw new RuntimeException("takePicture failed");
			}
			if (shutter != null) shutter.onShutter();
			// The raw callback is never called, and the camera argument is null. Only the JPEG
			// callback receives the bytes.
			jpegCallback.onPictureTaken(jpeg, null);
		}
	}

	/** Starts behind the licence check with two cameras, flash and autofocus, and the shipped filters. */
	public static void setUpCameras()
	{
		SdkValidTestHelper.pass();
		TuSdkContext.init(RuntimeEnvironment.getApplication());
		// The config text comes from the SDK's bundled asset and is deserialised as TuSdkConfigs.
		// FilterManager starts from it, which makes named filters such as "Noir" available to the
		// first test.
		TuSdkConfigs configs = JsonWrapper.deserialize(TuSdkContext.getAssetsText(TuSdkBundle.sdkBundleOther(TuSdk.SDK_CONFIGS)), TuSdkConfigs.class);
		FilterManager.init(configs, true);

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		// Both features are declared on the shadow package manager. The first test expects
		// canSupportFlash to be true and a tap to request autofocus.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);

		// A 64x48 bitmap compressed to JPEG at quality 90 gives the shadow real, decodable bytes,
		// so the capture yields a non-null image.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		ShadowJpegCamera.jpeg = out.toByteArray();
	}

	@Before
	public void setUp()
	{
		setUpCameras();
	}

	@After
	public void tearDown()
	{
		// Clearing the flag keeps a test that sets it without capturing from failing the next
		// test's shot.
		ShadowJpegCamera.fail = false;
		SdkValidTestHelper.reset();
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void previewsSwitchesAndCapturesThroughTheFilter() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		activity.setContentView(container);

		final TuSdkCamera camera = TuSdk.camera(activity, Camera.CameraInfo.CAMERA_FACING_BACK, container);
		// Synchronized because state reports can arrive on a thread other than the test's.
		final List<CameraState> states = Collections.synchronizedList(new ArrayList<CameraState>());
		// A one-element array lets the anonymous listener hand the result back to the test method.
		final TuSdkResult[] taken = new TuSdkResult[1];
		final CountDownLatch captured = new CountDownLatch(1);
		camera.setCameraListener(new TuSdkCamera.TuSdkCameraListener()
		{
			@Override
			public void onCameraTakedPicture(TuSdkCamera c, TuSdkResult result)
			{
				taken[0] = result;
				captured.countDown();
			}

			@Override
			public void onCameraStateChanged(TuSdkCamera c, CameraState state)
			{
				states.add(state);
			}
		});
		// The preview view sits under everything else in the container.
		assertTrue(container.getChildAt(0) instanceof TuSdkSurfaceView);

		camera.start();
		ScreenTestHelper.waitFor(() -> camera.getState() == CameraState.StateStarted);
		// The first report must be StateStarting, before the wait observed StateStarted.
		assertEquals(CameraState.StateStarting, states.get(0));
		assertTrue(shadowOf(camera.getCamera()).isPreviewing());
		assertTrue(camera.isBackFacingCameraPresent());

		camera.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		assertTrue(camera.canSupportFlash());
		// Reading the flash mode back from the open camera's parameters shows that the setting
		// reached the device.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getCamera().getParameters().getFlashMode());

		// A tap on the focus view focuses there: a quarter in from the top left of the portrait
		// view is (-500, 500) on the sensor, which is turned a quarter clockwise on screen.
		camera.setFocusTouchView(TuFocusTouchView.getLayoutId());
		// Idling the main looper runs the work the layout set-up posted, before the focus view's
		// size is read.
		shadowOf(Looper.getMainLooper()).idle();
		TuFocusTouchView focus = camera.getFocusTouchView();
		float x = focus.getWidth() / 4f, y = focus.getHeight() / 4f;
		focus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		focus.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(shadowOf(camera.getCamera()).hasRequestedAutoFocus());
		// The focus area is in sensor coordinates from -1000 to 1000. With the sensor turned a
		// quarter, screen y maps to sensor x and the inverted screen x to sensor y. Screen y at
		// 0.25 gives -1000 + 2000 x 0.25 = -500. Screen x at 0.25, inverted to 0.75, gives -1000 +
		// 2000 x 0.75 = 500.
		Rect area = camera.getCamera().getParameters().getFocusAreas().get(0).rect;
		assertEquals(-500, area.centerX());
		assertEquals(500, area.centerY());

		// Switching facing restarts the camera, so the test waits for StateStarted again before
		// checking the front camera.
		camera.rotateCamera();
		ScreenTestHelper.waitFor(() -> camera.getState() == CameraState.StateStarted);
		assertTrue(camera.isFaceFront());

		camera.setFilterName("Noir");
		// The filter change completes asynchronously; isFilterChanging turns false once the new
		// filter is in place.
		ScreenTestHelper.waitFor(() -> !camera.isFilterChanging());
		assertEquals("Noir", camera.getFilterName());

		camera.captureImage();
		// The picture arrives through the listener from the capture path. The latch gives it up to
		// five seconds.
		assertTrue(captured.await(5, TimeUnit.SECONDS));
		assertTrue(states.contains(CameraState.StateCapturing));
		assertEquals(CameraState.StateCaptured, camera.getState());
		assertEquals("Noir", taken[0].filterName);
		assertNotNull(taken[0].image);
		// The result carries the decoded, filtered bitmap in image and leaves imageData empty.
		assertNull(taken[0].imageData);
	}

	@Test
	public void aFailedCaptureRestartsTheCamera()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TuSdkCamera camera = TuSdk.camera(activity, Camera.CameraInfo.CAMERA_FACING_BACK, new RelativeLayout(activity));
		camera.start();
		ScreenTestHelper.waitFor(() -> camera.getState() == CameraState.StateStarted);

		// Focused just now, so the capture shoots at once; the shot throws on the capture thread.
		camera.autoFocus(null);
		ShadowJpegCamera.fail = true;
		camera.captureImage();
		// captureImage enters StateCapturing before the shot runs, so the state can be read right
		// after the call.
		assertEquals(CameraState.StateCapturing, camera.getState());
		// Both conditions are needed: the flag shows the failing shot was tried, and StateStarted
		// shows the camera was restarted after it.
		ScreenTestHelper.waitFor(() -> !ShadowJpegCamera.fail && camera.getState() == CameraState.StateStarted);
	}

	@Test
	public void releaseWhileStartingLetsTheCameraGo()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TuSdkCamera camera = TuSdk.camera(activity, Camera.CameraInfo.CAMERA_FACING_BACK, new RelativeLayout(activity));
		// Released before the worker has opened the camera.
		camera.start();
		camera.release();
		ScreenTestHelper.settle();
		ScreenTestHelper.settle();
		// The camera the worker opened after release is not kept: getCamera is null, and the state
		// is back to StateUnknow.
		assertNull(camera.getCamera());
		assertEquals(CameraState.StateUnknow, camera.getState());
	}

	@Test
	public void aStartAfterASetUpReportsStartedOnlyWithItsOwnCamera() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TuSdkCamera camera = TuSdk.camera(activity, Camera.CameraInfo.CAMERA_FACING_BACK, new RelativeLayout(activity));
		final List<Boolean> startedWithCamera = new ArrayList<Boolean>();
		camera.setCameraListener(new TuSdkCamera.TuSdkCameraListener()
		{
			@Override
			public void onCameraTakedPicture(TuSdkCamera c, TuSdkResult result)
			{
			}

			@Override
			public void onCameraStateChanged(TuSdkCamera c, CameraState state)
			{
				// Records, for each StateStarted report, whether a camera was open when it was
				// delivered.
				if (state == CameraState.StateStarted) startedWithCamera.add(c.getCamera() != null);
			}
		});
		// The first start sets its camera up and posts its report; the second releases that camera, and
		// its own set-up waits for the lock while the first report runs.
		camera.start();
		while (camera.getCamera() == null) Thread.sleep(5);
		// Holding the camera's own monitor keeps the second start's set-up from finishing. Idling
		// the main looper inside the block then delivers the first start's posted report just
		// after its camera was released.
		synchronized (camera)
		{
			camera.start();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ScreenTestHelper.waitFor(() -> camera.getState() == CameraState.StateStarted);
		// Exactly one StateStarted report arrives, and it has a camera. The first start's report
		// is dropped rather than delivered with no camera.
		assertEquals(Collections.singletonList(true), startedWithCamera);
	}

	@Test
	public void startWithoutACameraOfThatFacingStaysUnknown()
	{
		// With no cameras registered, start gives up at once. The state stays StateUnknow without
		// any wait, and canSupportFlash is false although the flash feature is still declared.
		ShadowCamera.clearCameraInfo();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TuSdkCamera camera = TuSdk.camera(activity, Camera.CameraInfo.CAMERA_FACING_FRONT, new RelativeLayout(activity));
		camera.start();
		assertEquals(CameraState.StateUnknow, camera.getState());
		assertFalse(camera.canSupportFlash());
	}
}
