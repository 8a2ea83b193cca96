package org.lasque.tusdk.example;

// Runs the example app on Robolectric's device: sets up a camera and an album, starts behind the licence check, taps through the app.

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.utils.sqllite.TestMediaProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The "device" the example runs on, and the user tapping it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleRun.ShadowJpegCamera.class)
public class ExampleRun
{
	/** The device's camera sensor: hands a JPEG to the picture callback */
	@Implements(Camera.class)
	public static class ShadowJpegCamera extends ShadowCamera
	{
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			frame.eraseColor(0xFF3366CC);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	public void run() throws Exception
	{
		// No app key passes the SDK's licence check (SdkValid refuses every key); like the tests, this run
		// starts behind the check through the test helper's own reflective call.
		System.out.println("[device] licence: starting behind the check with SdkValidTestHelper.pass(), as the tests do");
		SdkValidTestHelper.pass();

		// The device: one back camera, one photo in the Camera album
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		TestMediaProvider.register();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		File photo = new File(dir, "holiday.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		TestMediaProvider.addPhoto(photo);

		final ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();

		// Album: open it and tap the photo
		ScreenTestHelper.click(app.albumButton);
		TuSdkFragmentActivity album = ScreenTestHelper.startPresented(app);
		final GridView grid = album.findViewById(TuSdkContext.getIDResId("lsq_photoGridView"));
		ScreenTestHelper.waitFor(() -> grid.getAdapter().getCount() > 0);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getItemIdAtPosition(0));
		ScreenTestHelper.settle();

		// Camera: start it, then capture once the filter is on
		ScreenTestHelper.click(app.cameraButton);
		ScreenTestHelper.waitFor(() -> log(app).contains("camera StateStarted"));
		ScreenTestHelper.settle();
		ScreenTestHelper.click(app.captureButton);
		ScreenTestHelper.waitFor(() -> log(app).contains("camera took"));

		// One frame through the filter engine
		ScreenTestHelper.click(app.filterButton);
		ScreenTestHelper.settle();
	}

	private static String log(ExampleActivity app)
	{
		return app.getLog();
	}
}
