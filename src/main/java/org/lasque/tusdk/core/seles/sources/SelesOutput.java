package org.lasque.tusdk.core.seles.sources;

// Base of every frame source in the pipeline: its targets, its output framebuffer, its draw queue.

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesContext.SelesInput;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Frame source. Targets are kept with the texture index they take this output at; tasks queued
 * with {@link #runOnDraw} run on the GL thread when the output next draws.
 */
public class SelesOutput {
	/** The framebuffer holding the latest frame */
	protected SelesFramebuffer mOutputFramebuffer;
	/** The targets, in the order added */
	protected final List<SelesInput> mTargets = new ArrayList<SelesInput>();
	/** Texture index of each target, parallel to mTargets */
	protected final List<Integer> mTargetTextureIndices = new ArrayList<Integer>();
	/** Size of the input texture */
	protected TuSdkSize mInputTextureSize = TuSdkSize.create(0, 0);

	private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();

	/** Queues a task for the GL thread */
	public void runOnDraw(Runnable runnable) {
		synchronized (mRunOnDraw) {
			mRunOnDraw.addLast(runnable);
		}
	}

	/** Runs the queued tasks (on the GL thread) */
	protected void runPendingOnDrawTasks() {
		while (true) {
			Runnable task;
			synchronized (mRunOnDraw) {
				if (mRunOnDraw.isEmpty()) return;
				task = mRunOnDraw.removeFirst();
			}
			task.run();
		}
	}

	public SelesFramebuffer framebufferForOutput() {
		return mOutputFramebuffer;
	}

	protected void removeOutputFramebuffer() {
		mOutputFramebuffer = null;
	}

	/** Hands the output framebuffer to a target */
	protected void setInputFramebufferForTarget(SelesInput target, int textureIndex) {
		target.setInputFramebuffer(framebufferForOutput(), textureIndex);
	}

	/** Adds a target at the texture index it offers next */
	public void addTarget(SelesInput newTarget) {
		if (newTarget == null) return;
		addTarget(newTarget, newTarget.nextAvailableTextureIndex());
	}

	public void addTarget(SelesInput newTarget, int textureLocation) {
		if (newTarget == null || mTargets.contains(newTarget)) return;
		mTargets.add(newTarget);
		mTargetTextureIndices.add(textureLocation);
	}

	public void removeTarget(SelesInput targetToRemove) {
		int index = mTargets.indexOf(targetToRemove);
		if (index < 0) return;
		mTargets.remove(index);
		mTargetTextureIndices.remove(index);
	}

	public void removeAllTargets() {
		mTargets.clear();
		mTargetTextureIndices.clear();
	}

	/** A target that is not sent frames: none in this pipeline */
	public SelesInput getTargetToIgnoreForUpdates() {
		return null;
	}

	/** Binds the output framebuffer, first making it this size (one framebuffer kept across frames) */
	protected void activateOutputFramebuffer(TuSdkSize size) {
		if (mOutputFramebuffer == null || !mOutputFramebuffer.getSize().equals(size)) {
			if (mOutputFramebuffer != null) SelesContext.recycleFramebuffer(mOutputFramebuffer);
			mOutputFramebuffer = SelesContext.sharedFramebufferCache().fetchFramebuffer(SelesFramebuffer.SelesFramebufferMode.FBO_AND_TEXTURE, size);
			mOutputFramebuffer.disableReferenceCounting();
		}
		mOutputFramebuffer.activateFramebuffer();
	}

	/** Hands the output framebuffer to every enabled target with this rotation and size, then tells them a frame is ready */
	protected void informTargets(ImageOrientation rotation, TuSdkSize size, long frameTime) {
		for (int i = 0; i < mTargets.size(); i++) {
			SelesInput target = mTargets.get(i);
			if (!target.isEnabled()) continue;
			int textureIndex = mTargetTextureIndices.get(i);
			target.setInputRotation(rotation, textureIndex);
			target.setInputSize(size, textureIndex);
			target.setInputFramebuffer(mOutputFramebuffer, textureIndex);
		}
		for (int i = 0; i < mTargets.size(); i++) {
			if (mTargets.get(i).isEnabled()) mTargets.get(i).newFrameReady(frameTime, mTargetTextureIndices.get(i));
		}
	}

	/** Destroys this output: {@link #onDestroy()}, then it lets its targets go */
	public void destroy() {
		onDestroy();
		removeAllTargets();
	}

	/** Releases what a subclass holds */
	protected void onDestroy() {
	}
}
