package org.lasque.tusdk.core.seles.filters;

// Several filters chained inside one pipeline stage.

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.seles.SelesContext.SelesInput;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.sources.SelesOutInput;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Filter group: frames come in through the initial filters, the chain between them is built by
 * the subclass, and the terminal filter's output goes to the group's targets.
 */
public class SelesFilterGroup extends SelesOutInput {
	private final List<SelesOutInput> mFilters = new ArrayList<SelesOutInput>();
	private final List<SelesOutInput> mInitialFilters = new ArrayList<SelesOutInput>();
	private SelesOutInput mTerminalFilter;

	public void addFilter(SelesOutInput filter) {
		if (filter != null && !mFilters.contains(filter)) mFilters.add(filter);
	}

	/** The filters that take the group's input */
	public void setInitialFilters(SelesOutInput... filters) {
		mInitialFilters.clear();
		for (SelesOutInput filter : filters) mInitialFilters.add(filter);
	}

	/** The filter whose output is the group's output */
	public void setTerminalFilter(SelesOutInput filter) {
		mTerminalFilter = filter;
	}

	public SelesOutInput getTerminalFilter() {
		return mTerminalFilter;
	}

	@Override
	public void addTarget(SelesInput newTarget, int textureLocation) {
		if (mTerminalFilter != null) mTerminalFilter.addTarget(newTarget, textureLocation);
	}

	@Override
	public void removeTarget(SelesInput targetToRemove) {
		if (mTerminalFilter != null) mTerminalFilter.removeTarget(targetToRemove);
	}

	@Override
	public void removeAllTargets() {
		if (mTerminalFilter != null) mTerminalFilter.removeAllTargets();
	}

	@Override
	public SelesFramebuffer framebufferForOutput() {
		return mTerminalFilter == null ? null : mTerminalFilter.framebufferForOutput();
	}

	@Override
	public void newFrameReady(long frameTime, int textureIndex) {
		runPendingOnDrawTasks();
		for (SelesOutInput filter : mInitialFilters) filter.newFrameReady(frameTime, textureIndex);
	}

	@Override
	public void setInputFramebuffer(SelesFramebuffer newInputFramebuffer, int textureIndex) {
		for (SelesOutInput filter : mInitialFilters) filter.setInputFramebuffer(newInputFramebuffer, textureIndex);
	}

	@Override
	public int nextAvailableTextureIndex() {
		return mInitialFilters.isEmpty() ? 0 : mInitialFilters.get(0).nextAvailableTextureIndex();
	}

	@Override
	public void setInputSize(TuSdkSize newSize, int textureIndex) {
		for (SelesOutInput filter : mInitialFilters) filter.setInputSize(newSize, textureIndex);
	}

	@Override
	public void setInputRotation(ImageOrientation newInputRotation, int textureIndex) {
		for (SelesOutInput filter : mInitialFilters) filter.setInputRotation(newInputRotation, textureIndex);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/** Destroys every filter of the group */
	@Override
	protected void onDestroy() {
		for (SelesOutInput filter : mFilters) filter.destroy();
	}
}
