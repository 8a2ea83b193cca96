/*
 * Drives TuSDKFilterEngine under Robolectric, set up the way the movie effects maker sets up its
 * engine, after the filter and sticker catalogues are loaded with the licence check forced to
 * pass. Each test gets a fresh engine whose delegate writes filter changes, screenshots and
 * picture results into fields that the asserts then read. Picture processing finishes in the
 * background, so those tests poll the main looper until a result lands.
 */
package org.lasque.tusdk.api.video.preproc.filter;

// The live filter engine driven as the video editor's effects maker drives it.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.face.FaceAligment;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;
import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.core.video.TuSDKVideoCaptureSetting;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TuSDKFilterEngineTest
{
	/**
	 * Rebuilt in setUp, so no engine state carries over from one test to the next.
	 */
	private TuSDKFilterEngine engine;
	/**
	 * Filled by onFilterChanged; tests count its entries to tell whether a switch took effect.
	 */
	private final List<FilterWrap> changed = new ArrayList<FilterWrap>();
	private final List<Bitmap> shots = new ArrayList<Bitmap>();
	/**
	 * Set by onPictureDataCompleted together with pictureSize, which waitForPicture clears and
	 * then polls.
	 */
	private IntBuffer pictureBuffer;
	private TuSdkSize pictureSize;

	/** Loads the catalogues as TuSdk.init does behind a passed licence check. */
	static void initCatalogues()
	{
		SdkValidTestHelper.pass();
		TuSdkContext.init(RuntimeEnvironment.getApplication());
		// One shipped config JSON from the SDK bundle feeds both the filter manager and the
		// sticker package.
		TuSdkConfigs configs = JsonWrapper.deserialize(TuSdkContext.getAssetsText(TuSdkBundle.sdkBundleOther("lsq_tusdk_configs.json")), TuSdkConfigs.class);
		FilterManager.init(configs, true);
		StickerLocalPackage.init(configs);
	}

	@Before
	public void setUp()
	{
		initCatalogues();
		engine = newEngine(true);
	}

	@After
	public void tearDown()
	{
		// Undoes the pass() from initCatalogues, so the forced licence state does not leak into
		// other test classes.
		SdkValidTestHelper.reset();
	}

	/** Made and set up as TuSDKMovieEffectsMaker makes its engine. */
	private TuSDKFilterEngine newEngine(boolean oes)
	{
		// The boolean picks OES or plain 2D texture input; the first test builds one engine of
		// each kind.
		TuSDKFilterEngine e = new TuSDKFilterEngine(null, oes);
		e.setEnableLiveSticker(true);
		// Off by default here; the live sticker test turns it on itself.
		e.setEnableFaceDetection(false);
		e.setInputImageOrientation(ImageOrientation.Up);
		e.setOutputOriginalImageOrientation(false);
		e.setDelegate(new TuSDKFilterEngine.TuSDKFilterEngineDelegate()
		{
			@Override
			public void onPictureDataCompleted(IntBuffer buffer, TuSdkSize imageSize)
			{
				pictureBuffer = buffer;
				pictureSize = imageSize;
			}

			@Override
			public void onPreviewScreenShot(Bitmap bitmap)
			{
				shots.add(bitmap);
			}

			@Override
			public void onFilterChanged(FilterWrap filterWrap)
			{
				changed.add(filterWrap);
			}
		});
		// The surface calls come before any processFrame. 320x240 is the view size, separate from
		// the frame sizes passed later.
		e.onSurfaceCreated();
		e.onSurfaceChanged(320, 240);
		return e;
	}

	@Test
	public void processFrameReturnsFilteredTextureForOesAnd2DInput()
	{
		// Texture id 7 is a made-up input, and the filtered output must be a different, positive
		// texture id. This form also takes a timestamp.
		int out = engine.processFrame(7, 64, 48, 1000L);
		assertTrue(out > 0);
		assertNotEquals(7, out);
		assertEquals(TuSdkSize.create(64, 48), engine.getInputImageSize());

		// The input size is taken from each call, so 32x24 replaces the earlier 64x48.
		engine.processFrame(7, 32, 24);
		assertEquals(TuSdkSize.create(32, 24), engine.getInputImageSize());

		TuSDKFilterEngine texture2D = newEngine(false);
		assertTrue(texture2D.processFrame(9, 16, 16) > 0);
		texture2D.onSurfaceDestroy();
		engine.onSurfaceDestroy();
	}

	@Test
	public void switchFilterBuildsCatalogueFilterAndTellsDelegate()
	{
		// Checked after one frame has run: the delegate is told exactly once, with the same wrap
		// the engine now holds.
		engine.switchFilter("Noir");
		engine.processFrame(7, 64, 48);

		assertEquals(1, changed.size());
		assertSame(engine.getFilterWrap(), changed.get(0));
		assertEquals("Noir", engine.getFilterWrap().getCode());
	}

	@Test
	public void unknownFilterCodeIsRefused()
	{
		// A code missing from the catalogue leaves the engine on "Normal" and never calls
		// onFilterChanged.
		engine.switchFilter("NoSuchFilter");
		engine.processFrame(7, 64, 48);

		assertTrue(changed.isEmpty());
		assertEquals("Normal", engine.getFilterWrap().getCode());
	}

	@Test
	public void pictureDataComesBackRotatedForBackCamera()
	{
		engine.setCameraFacing(CameraConfigs.CameraFacing.Back);
		engine.asyncProcessPictureData(jpeg(40, 30));
		waitForPicture();

		// Back camera, portrait, rotation 0: turned right, so the sides swap.
		assertEquals(TuSdkSize.create(30, 40), pictureSize);
		// One int per pixel: 30 * 40 = 1200 entries.
		assertEquals(30 * 40, pictureBuffer.capacity());
	}

	@Test
	public void pictureOrientationFollowsRotationTables()
	{
		// Back camera, LandscapeLeft (row 1), rotation 0: 180, the sides stay.
		engine.setCameraFacing(CameraConfigs.CameraFacing.Back);
		engine.asyncProcessPictureData(jpeg(40, 30), InterfaceOrientation.LandscapeLeft, 0);
		waitForPicture();
		assertEquals(TuSdkSize.create(40, 30), pictureSize);

		// Front camera, portrait, rotation 90: 180 mirrored (the capture mirror undoes the mirroring), the sides stay.
		engine.setCameraFacing(CameraConfigs.CameraFacing.Front);
		engine.setOutputCaptureMirrorEnabled(true);
		engine.asyncProcessPictureData(jpeg(40, 30), InterfaceOrientation.Portrait, 90);
		waitForPicture();
		assertEquals(TuSdkSize.create(40, 30), pictureSize);

		// Front camera, LandscapeRight (row 3), rotation 90: 270, the sides swap.
		engine.asyncProcessPictureData(jpeg(40, 30), InterfaceOrientation.LandscapeRight, 90);
		waitForPicture();
		assertEquals(TuSdkSize.create(30, 40), pictureSize);
	}

	@Test
	public void aPictureLeavesTheDetectedFaceMarksAlone() throws Exception
	{
		PointF mark = new PointF(0.2f, 0.3f);
		// Reaches the private face-mark array by reflection, so a mark can be planted without a
		// face detector.
		Field faces = TuSDKVideoProcesser.class.getDeclaredField("mFaceFeatures");
		faces.setAccessible(true);
		faces.set(engine, new FaceAligment[] { new FaceAligment(new PointF[] { mark }) });

		// the picture's marks are turned a quarter; the live filter's stay where they were found
		engine.asyncProcessPictureData(jpeg(40, 30), InterfaceOrientation.LandscapeLeft, 0);
		waitForPicture();
		// PointF compares by value, so this fails if the picture pass wrote into the planted
		// point.
		assertEquals(new PointF(0.2f, 0.3f), mark);
	}

	@Test(expected = IllegalStateException.class)
	public void pictureRotationMustBeAQuarterTurn()
	{
		// 45 is not a multiple of 90, and the call throws at once rather than in the background.
		engine.asyncProcessPictureData(jpeg(4, 4), InterfaceOrientation.Portrait, 45);
	}

	@Test
	public void snatchFrameDeliversTheLatestFrameInTheAskedFormat()
	{
		engine.processFrame(7, 8, 6);
		// NV21 of an 8x6 frame: 48 Y bytes, then 24 interleaved chroma bytes, 72 in all.
		byte[] nv21 = new byte[8 * 6 * 3 / 2];
		engine.snatchFrame(nv21, TuSDKVideoCaptureSetting.ImageFormatType.NV21, ImageOrientation.Right);
		engine.processFrame(7, 8, 6);
		// With null format and orientation, the NV21 layout set by the first call is still what
		// comes back, as the asserts below show.
		engine.snatchFrame(nv21, null, null);

		// The host GL reads back black: Y 16, V and U 128 (BT.601 limited range).
		assertEquals(16, nv21[0]);
		assertEquals(16, nv21[47]);
		assertEquals((byte) 128, nv21[48]);
		assertEquals((byte) 128, nv21[71]);
	}

	@Test
	public void snatchFrameFollowsASwitchedFilterAndANewSurface()
	{
		// Sized for the 8x6 RGBA frame: 8 * 6 * 4 = 192 bytes.
		byte[] rgba = new byte[8 * 6 * 4];
		engine.processFrame(7, 8, 6);
		engine.snatchFrame(rgba, TuSDKVideoCaptureSetting.ImageFormatType.RGBA, ImageOrientation.Up);
		engine.processFrame(7, 8, 6);

		// Each smaller new frame is copied alone (black), the rest of the array is left as it was.
		engine.switchFilter("Whitening");
		engine.processFrame(7, 4, 2);
		Arrays.fill(rgba, (byte) 5);
		engine.snatchFrame(rgba, null, null);
		assertEquals(0, rgba[0]);
		// A 4x2 RGBA frame fills 32 bytes, so index 32 is the first byte still holding the fill
		// value 5.
		assertEquals(5, rgba[4 * 2 * 4]);

		// A new surface in the middle of the stream must not stop later snatches.
		engine.onSurfaceCreated();
		engine.processFrame(7, 2, 2);
		Arrays.fill(rgba, (byte) 5);
		engine.snatchFrame(rgba, null, null);
		assertEquals(0, rgba[0]);
		// A 2x2 RGBA frame is 16 bytes, so index 16 keeps the fill.
		assertEquals(5, rgba[2 * 2 * 4]);
	}

	@Test
	public void filterParameterSurvivesANewSurface()
	{
		engine.switchFilter("Whitening");
		engine.processFrame(7, 64, 48);
		// Changes the first argument of the Whitening filter through its parameter, then submits
		// it to the filter.
		engine.getFilterWrap().getFilterParameter().getArgs().get(0).setPrecentValue(0.35f);
		engine.getFilterWrap().submitFilterParameter();

		engine.onSurfaceCreated();
		// Read back after the surface is rebuilt; 1e-6 allows for float rounding.
		assertEquals(0.35f, engine.getFilterWrap().getFilterParameter().getArgs().get(0).getValue(), 1e-6f);
	}

	@Test
	public void takeShotGivesTheNextFrame()
	{
		engine.processFrame(7, 64, 48);
		// The shot is of a frame processed after the request, and it is delivered through the main
		// looper, which is run before counting.
		engine.takeShot();
		engine.processFrame(7, 64, 48);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, shots.size());
		// The screenshot has the 64x48 input frame's size, not the 320x240 view's size.
		assertEquals(64, shots.get(0).getWidth());
		assertEquals(48, shots.get(0).getHeight());
	}

	@Test
	public void exifOrientationFollowsDeviceAndMirror()
	{
		// Unmirrored EXIF codes for the four device orientations.
		assertEquals(1, engine.getExifOrientation(InterfaceOrientation.Portrait));
		assertEquals(8, engine.getExifOrientation(InterfaceOrientation.LandscapeLeft));
		assertEquals(6, engine.getExifOrientation(InterfaceOrientation.LandscapeRight));
		assertEquals(3, engine.getExifOrientation(InterfaceOrientation.PortraitUpsideDown));

		engine.setOutputCaptureMirrorEnabled(true);
		// With mirroring on, each orientation moves to a mirrored EXIF code (2, 7, 5 or 4).
		assertEquals(2, engine.getExifOrientation(InterfaceOrientation.Portrait));
		assertEquals(7, engine.getExifOrientation(InterfaceOrientation.LandscapeLeft));
		assertEquals(5, engine.getExifOrientation(InterfaceOrientation.LandscapeRight));
		assertEquals(4, engine.getExifOrientation(InterfaceOrientation.PortraitUpsideDown));

		engine.setCameraFacing(CameraConfigs.CameraFacing.Back);
		// With the back camera, portrait gives 1 even though the mirror flag is still on.
		assertEquals(1, engine.getExifOrientation(InterfaceOrientation.Portrait));
	}

	@Test
	public void liveStickersShowAndRemoveAndSurviveASurfaceChange()
	{
		engine.setEnableFaceDetection(true);
		// Group 21 of the local sticker catalogue; after one frame its single sticker is in the
		// filter wrap.
		engine.showGroupSticker(StickerLocalPackage.shared().getStickerGroup(21));
		engine.processFrame(7, 64, 48);

		assertEquals(21, engine.getLiveStickerPlayController().getCurrentGroupId());
		assertEquals(1, engine.getFilterWrap().getStickers().size());
		// The face detector of the host finds no face.
		assertNull(engine.getFaceFeatures());

		// The current group id survives a new surface.
		engine.onSurfaceCreated();
		assertEquals(21, engine.getLiveStickerPlayController().getCurrentGroupId());

		engine.removeAllLiveSticker();
		// -1 means no group is playing.
		assertEquals(-1, engine.getLiveStickerPlayController().getCurrentGroupId());
		assertTrue(engine.getFilterWrap().getStickers().isEmpty());
	}

	private void waitForPicture()
	{
		// Cleared first, so a result left by an earlier call cannot end this wait.
		pictureSize = null;
		// A five-second bound, so a lost callback fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 5000;
		while (pictureSize == null && System.currentTimeMillis() < end)
		{
			// Running the main looper lets results posted there reach the delegate; the short
			// sleep gives the background work time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		assertNotNull("no picture delivered", pictureSize);
	}

	private static byte[] jpeg(int width, int height)
	{
		// A new ARGB_8888 bitmap compressed at quality 90 gives real JPEG bytes of the chosen
		// size.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
