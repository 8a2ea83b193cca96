/*
 * Checks the camera's size and turn choices on Robolectric's camera, with size lists set by hand.
 * The screen qualifier is 360x640dp at xxhdpi, which is the 1080x1920 screen the picks are sized
 * against. The last test checks that the capture turn combines the sensor's mount angle with the
 * device turn.
 */
package org.lasque.tusdk.core.utils.hardware;

// The rules the still camera picks its sizes and picture turn by.

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import org.lasque.tusdk.core.struct.TuSdkSize;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraHelperTest
{
	@Test
	public void sizesFollowTheScreenRatio()
	{
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera.Parameters params = Camera.open(0).getParameters();
		// The parameters take each size list as one comma-separated WxH string. Setting both lists
		// here replaces the shadow camera's own sizes, so the expected picks depend only on these
		// values.
		params.set("preview-size-values", "1920x1080,1280x720,960x540,640x480");
		params.set("picture-size-values", "4000x3000,3840x2160,1920x1080,1280x720");

		// A 1080x1920 screen at scale 0.7: the largest 16:9 preview whose long side is within 1344.
		CameraHelper.setPreviewSize(RuntimeEnvironment.getApplication(), params, 1440, 0.7f);
		// 1920 x 0.7 = 1344. 1920x1080 is too long, so 1280x720 is the largest 16:9 entry that
		// fits. 960x540 is smaller, and 640x480 is 4:3.
		assertEquals(1280, params.getPreviewSize().width);

		// The smallest 16:9 picture whose short side covers the output's.
		CameraHelper.setPictureSize(RuntimeEnvironment.getApplication(), params, TuSdkSize.create(1080, 1920));
		// The output's short side is 1080. Of the 16:9 entries, 3840x2160 and 1920x1080 cover it,
		// and 1920x1080 is the smaller. 4000x3000 is 4:3, and 1280x720 falls short.
		assertEquals(1920, params.getPictureSize().width);
		// Removes the registered camera so later tests start with none.
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void captureTurnAddsTheDeviceTurnForBackAndTakesItForFront()
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;

		// The back camera adds the turn: 90+0 = 90 and 90+90 = 180. The front camera subtracts it:
		// 270-0 = 270 and 270-90 = 180.
		assertEquals(90, CameraHelper.captureOrientation(null, back, 0));
		assertEquals(180, CameraHelper.captureOrientation(null, back, 90));
		assertEquals(270, CameraHelper.captureOrientation(null, front, 0));
		assertEquals(180, CameraHelper.captureOrientation(null, front, 90));
	}
}
