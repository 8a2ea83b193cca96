/*
 * Keeps idle framebuffers of one GL context in lists keyed by mode, size and filters, and hands
 * them out again before making new ones. Fetching resets reference counting and locks once; the
 * last unlock or recycleFramebuffer puts a framebuffer back, and purge deletes every idle one.
 */
package org.lasque.tusdk.core.seles;

// Reuses framebuffers of one GL context by mode, size and texture options.

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * Framebuffer pool of one GL context. A fetched framebuffer comes locked once; it comes back when
 * its last lock is released, or when handed back with {@link #recycleFramebuffer}.
 */
public class SelesFramebufferCache {
	private final Map<String, List<SelesFramebuffer>> mCache = new HashMap<String, List<SelesFramebuffer>>();

	private static String key(SelesFramebuffer.SelesFramebufferMode mode, TuSdkSize size, SelesFramebuffer.SelesTextureOptions options) {
		// For example a 720x1280 FBO_AND_TEXTURE framebuffer keys as FBO_AND_TEXTURE:720x1280:
		// followed by its filters' key.
		return mode + ":" + size.width + "x" + size.height + ":" + options.key();
	}

	public synchronized SelesFramebuffer fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode mode, TuSdkSize size, SelesFramebuffer.SelesTextureOptions options) {
		if (options == null) options = new SelesFramebuffer.SelesTextureOptions();
		List<SelesFramebuffer> list = mCache.get(key(mode, size, options));

		SelesFramebuffer framebuffer;
		if (list != null && !list.isEmpty()) {
			// The last one put back is the first reused.
			framebuffer = list.remove(list.size() - 1);
		} else {
			framebuffer = new SelesFramebuffer(mode, TuSdkSize.create(size), 0, options);
			// Only framebuffers made here know this cache, so only they return to it on their last
			// unlock.
			framebuffer.mCache = this;
		}
		// Counting is switched back on and reset to one lock, whatever state the framebuffer was
		// returned in.
		framebuffer.enableReferenceCounting();
		framebuffer.clearAllLocks();
		framebuffer.lock();
		return framebuffer;
	}

	public SelesFramebuffer fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode mode, TuSdkSize size) {
		return fetchFramebuffer(mode, size, null);
	}

	/**
	 * @param onlyTexture a bare texture instead of a framebuffer with a texture
	 */
	public SelesFramebuffer fetchFramebuffer(TuSdkSize size, SelesFramebuffer.SelesTextureOptions options, boolean onlyTexture) {
		return fetchFramebuffer(onlyTexture ? SelesFramebuffer.SelesFramebufferMode.TEXTURE : SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, size, options);
	}

	/** Puts a framebuffer back for reuse (what its last unlock does) */
	public synchronized void returnFramebufferToCache(SelesFramebuffer framebuffer) {
		if (framebuffer == null) return;
		framebuffer.clearAllLocks();
		String key = key(framebuffer.getMode(), framebuffer.getSize(), framebuffer.getTextureOptions());
		List<SelesFramebuffer> list = mCache.get(key);
		if (list == null) {
			list = new ArrayList<SelesFramebuffer>();
			mCache.put(key, list);
		}
		// A framebuffer returned twice is still listed once, so it cannot be handed to two users.
		if (!list.contains(framebuffer)) list.add(framebuffer);
	}

	/** Hands back a framebuffer its owner kept out of reference counting */
	public void recycleFramebuffer(SelesFramebuffer framebuffer) {
		if (framebuffer == null) return;
		// Counting is switched on again so the next user's locks count.
		framebuffer.enableReferenceCounting();
		returnFramebufferToCache(framebuffer);
	}

	/** Deletes every pooled framebuffer (on the GL thread) */
	public synchronized void purge() {
		// Only idle framebuffers are deleted; ones fetched and still out are not tracked here.
		for (List<SelesFramebuffer> list : mCache.values()) {
			for (SelesFramebuffer framebuffer : list) framebuffer.destroy();
		}
		mCache.clear();
	}
}
