/*
 * Exercises SelesFilter chains on Robolectric's GL, with framebuffers from SelesContext's shared
 * cache. send gives a filter a framebuffer, rotation and size, then triggers the frame. Each
 * filter renders an upright framebuffer and passes it on to its targets. Locks decide when a
 * framebuffer returns to the cache, which the tests see when fetching the same size gives the same
 * object. The context is destroyed after each test so no framebuffer carries over.
 */
package org.lasque.tusdk.core.seles.filters;

// A filter chain passes frames on with size, rotation and framebuffers, and captures images.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.output.SelesSurfaceTextureOutput;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelesFilterTest {
	/** A target that records what it is sent */
	static class Recorder implements SelesContext.SelesInput {
		/**
		 * The last framebuffer, size and time received. A frameTime of -1 means nothing arrived.
		 */
		SelesFramebuffer framebuffer;
		TuSdkSize size;
		long frameTime = -1;

		@Override
		public void newFrameReady(long time, int textureIndex) {
			frameTime = time;
			// Releases the lock taken in setInputFramebuffer once the frame is seen, so the
			// framebuffer can go back to the cache.
			framebuffer.unlock();
		}

		@Override
		public void setInputFramebuffer(SelesFramebuffer newInputFramebuffer, int textureIndex) {
			framebuffer = newInputFramebuffer;
			newInputFramebuffer.lock();
		}

		@Override
		public int nextAvailableTextureIndex() {
			// Always index 0, as a target with a single input.
			return 0;
		}

		@Override
		public void setInputSize(TuSdkSize newSize, int textureIndex) {
			size = newSize;
		}

		@Override
		public void setInputRotation(ImageOrientation newInputRotation, int textureIndex) {
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	@After
	public void releaseContext() {
		SelesContext.destroyCurrentContext();
	}

	private static SelesFramebuffer input(int width, int height) {
		return SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, TuSdkSize.create(width, height));
	}

	/** Sends one frame into a filter: framebuffer, rotation, size, then the frame */
	private static void send(SelesFilter filter, SelesFramebuffer framebuffer, ImageOrientation rotation, long time) {
		filter.setInputFramebuffer(framebuffer, 0);
		// Drops the caller's hold from fetchFramebuffer after passing the framebuffer to the
		// filter. The chain test expects source back in the cache, which needs every hold
		// released.
		framebuffer.unlock();
		filter.setInputRotation(rotation, 0);
		filter.setInputSize(framebuffer.getSize(), 0);
		filter.newFrameReady(time, 0);
	}

	@Test
	public void chainTurnsFrameUprightAndReturnsFramebuffersToCache() {
		SelesFilter first = new SelesFilter();
		SelesFilter second = new SelesFilter();
		Recorder recorder = new Recorder();
		first.addTarget(second);
		second.addTarget(recorder);

		SelesFramebuffer source = input(100, 200);
		// Right turns the 100×200 input into 200×100 at the first filter, and the second filter
		// keeps that size.
		send(first, source, ImageOrientation.Right, 42);

		assertEquals(42, recorder.frameTime);
		assertEquals(TuSdkSize.create(200, 100), recorder.size);
		assertEquals(TuSdkSize.create(200, 100), recorder.framebuffer.getSize());

		// every framebuffer went back when its last user let go: the next fetch reuses them
		assertSame(source, input(100, 200));
		// Both 200×100 framebuffers (the first filter's output and the second's) were returned.
		// The recorder's one must be among the next two fetches, and each fetch gives a different
		// object.
		SelesFramebuffer last = recorder.framebuffer;
		SelesFramebuffer reused = input(200, 100);
		SelesFramebuffer other = input(200, 100);
		assertEquals(true, reused == last || other == last);
		assertNotSame(reused, other);
	}

	@Test
	public void frameCaptureReadsTheNextFrameOnly() {
		SelesFilter filter = new SelesFilter();
		final Bitmap[] shot = new Bitmap[1];
		filter.setFrameProcessingDelegate(new SelesFilter.FrameProcessingDelegate() {
			@Override
			public void onFrameCompletion(SelesFilter imageReader, long frameTime) {
				// Runs after every frame. The call returns null unless a capture was requested for
				// that frame.
				shot[0] = imageReader.imageFromCurrentlyProcessedOutput();
			}
		});

		send(filter, input(8, 6), ImageOrientation.Up, 1);
		// No capture was requested, so the first frame gives null.
		assertNull(shot[0]);

		filter.useNextFrameForImageCapture();
		// Left turns 8×6 into 6×8, so the bitmap is 6 wide and 8 high.
		send(filter, input(8, 6), ImageOrientation.Left, 2);
		assertNotNull(shot[0]);
		assertEquals(6, shot[0].getWidth());
		assertEquals(8, shot[0].getHeight());

		// A request covers one frame only, so the third frame gives null again.
		send(filter, input(8, 6), ImageOrientation.Up, 3);
		assertNull(shot[0]);
	}

	@Test
	public void surfaceTextureOutputKeepsLastFrameTurnedToOutputOrientation() {
		SelesFilter filter = new SelesFilter();
		SelesSurfaceTextureOutput output = new SelesSurfaceTextureOutput();
		filter.addTarget(output);
		// The output turns frames to Left, so an upright 30×10 frame is kept as 10×30.
		output.setOutputOrientation(ImageOrientation.Left);

		send(filter, input(30, 10), ImageOrientation.Up, 1);
		SelesFramebuffer first = output.framebufferForOutput();
		assertEquals(TuSdkSize.create(10, 30), first.getSize());

		send(filter, input(30, 10), ImageOrientation.Up, 2);
		SelesFramebuffer second = output.framebufferForOutput();
		assertNotSame(first, second);
		// the frame before was let go once the new one was drawn
		assertSame(first, SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, TuSdkSize.create(10, 30)));
	}
}
