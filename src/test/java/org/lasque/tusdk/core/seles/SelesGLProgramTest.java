/*
 * Covers SelesGLProgram under Robolectric's GL. Programs fetched from SelesContext for the same
 * shader pair are one cached object until the current context is destroyed. A filter whose program
 * fails to link still forwards frame times to its targets. The failing case swaps in a GLES20
 * shadow whose shaders report success but whose programs report failure.
 */
package org.lasque.tusdk.core.seles;

// Program cache per context, and the link failure path of a filter.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class SelesGLProgramTest {
	/** GL whose every program fails to link */
	@Implements(GLES20.class)
	public static class ShadowFailingLinkGLES20 {
		@Implementation
		protected static int glCreateShader(int type) {
			return 1;
		}

		@Implementation
		protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
			params[offset] = GLES20.GL_TRUE;
		}

		@Implementation
		protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
			// Every program query answers GL_FALSE, link status included, so link() returns false
			// and takes its log from glGetProgramInfoLog.
			params[offset] = GLES20.GL_FALSE;
		}

		@Implementation
		protected static String glGetProgramInfoLog(int program) {
			return "link failed";
		}
	}

	@Test
	public void programsAreSharedWithinAContextUntilItIsDestroyed() {
		// Attributes are added before link, and the index check below expects insertion order:
		// position 0, inputTextureCoordinate 1.
		SelesGLProgram program = SelesContext.program(SelesFilter.SELES_VERTEX_SHADER, SelesFilter.SELES_PASSTHROUGH_FRAGMENT_SHADER);
		program.addAttribute("position");
		program.addAttribute("inputTextureCoordinate");
		assertTrue(program.link());
		assertEquals(1, program.attributeIndex("inputTextureCoordinate"));
		// A second request with the same shaders returns the linked instance from the context's
		// cache.
		assertSame(program, SelesContext.program(SelesFilter.SELES_VERTEX_SHADER, SelesFilter.SELES_PASSTHROUGH_FRAGMENT_SHADER));

		// Destroying the context empties the cache, so the next request builds a new program that
		// is not yet linked.
		SelesContext.destroyCurrentContext();
		SelesGLProgram fresh = SelesContext.program(SelesFilter.SELES_VERTEX_SHADER, SelesFilter.SELES_PASSTHROUGH_FRAGMENT_SHADER);
		assertNotSame(program, fresh);
		assertFalse(fresh.isInitialized());
	}

	@Test
	@Config(shadows = ShadowFailingLinkGLES20.class)
	public void filterWhoseProgramFailsToLinkStillPassesFramesOn() {
		// Built directly rather than through SelesContext, so the cache plays no part.
		SelesGLProgram program = new SelesGLProgram(SelesFilter.SELES_VERTEX_SHADER, "bad shader");
		assertFalse(program.link());
		assertEquals("link failed", program.getProgramLog());
		assertFalse(program.isInitialized());

		// The filter's own program fails to link the same way, yet next must still receive frame
		// time 7.
		SelesFilter filter = new SelesFilter("bad shader");
		final long[] received = { -1 };
		SelesFilter next = new SelesFilter() {
			@Override
			public void newFrameReady(long frameTime, int textureIndex) {
				received[0] = frameTime;
			}
		};
		filter.addTarget(next);

		// A 4×4 framebuffer from the shared cache, with framebuffer, rotation and size all set on
		// index 0 before the frame.
		SelesFramebuffer input = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, TuSdkSize.create(4, 4));
		filter.setInputFramebuffer(input, 0);
		filter.setInputRotation(ImageOrientation.Up, 0);
		filter.setInputSize(input.getSize(), 0);
		filter.newFrameReady(7, 0);
		assertEquals(7, received[0]);
	}
}
