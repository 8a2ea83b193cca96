/*
 * The queue, the finished thumbnails and the running flag are guarded by the task's lock, while
 * rendering runs outside it. Only one worker runs at a time: start returns early while one is
 * active. The worker keeps taking codes, including ones appended mid-run, until the queue is
 * empty. Finished thumbnails are kept per code until the input image changes or resetQueues is
 * called.
 */
package org.lasque.tusdk.core.task;
// Base of the tasks that render a filter thumbnail of one input image for each queued filter code.

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lasque.tusdk.core.utils.ThreadHelper;

/**
 * 滤镜样片任务
 * Codes are queued, then {@link #start()} renders the ones not yet done on a worker thread, one after
 * another, and reports each thumbnail to the delegate on the main thread. A subclass says how one
 * thumbnail is made.
 */
public abstract class FiltersTaskBase implements FilterTaskInterface {
	/** 样片任务委托 */
	public interface FiltersTaskDelegate {
		/** 一个滤镜样片已完成 (main thread) */
		void onFilterThumbRendered(FiltersTaskBase task, String code, Bitmap thumb);
	}

	/** 输入图片 */
	private Bitmap mInputImage;
	/** 是否渲染滤镜样片 */
	private boolean mRenderFilterThumb = true;
	/** 待渲染的滤镜代号 */
	private final List<String> mQueue = new ArrayList<String>();
	/** 已完成的样片 */
	private final Map<String, Bitmap> mThumbs = new HashMap<String, Bitmap>();
	/** 是否正在运行 */
	private boolean mRunning;
	/** 委托 */
	private FiltersTaskDelegate mDelegate;

	/** 渲染一个滤镜样片 (worker thread; null, or the input itself, when the filter gives none: no thumbnail) */
	protected abstract Bitmap renderFilterThumb(Bitmap input, String code);

	public void setDelegate(FiltersTaskDelegate delegate) {
		mDelegate = delegate;
	}

	/** 设置输入图片; the thumbnails made from an earlier image are dropped */
	public synchronized void setInputImage(Bitmap inputImage) {
		// The comparison is by identity, so passing the same bitmap again keeps the finished
		// thumbnails.
		if (mInputImage == inputImage) return;
		mInputImage = inputImage;
		mThumbs.clear();
	}

	public synchronized boolean isRenderFilterThumb() {
		return mRenderFilterThumb;
	}

	public synchronized void setRenderFilterThumb(boolean renderFilterThumb) {
		mRenderFilterThumb = renderFilterThumb;
	}

	/** 设置滤镜代号列表: the queue becomes these codes */
	public synchronized void setFilerNames(List<String> names) {
		// Finished thumbnails are kept, so appendFilterCode skips codes already rendered instead
		// of queueing them again.
		mQueue.clear();
		if (names == null) return;
		for (String name : names) appendFilterCode(name);
	}

	/** 加入滤镜代号 (once; codes already rendered are skipped) */
	public synchronized void appendFilterCode(String code) {
		if (code == null || mQueue.contains(code) || mThumbs.containsKey(code)) return;
		mQueue.add(code);
	}

	/** 清空队列和样片 */
	public synchronized void resetQueues() {
		mQueue.clear();
		mThumbs.clear();
	}

	/** 开始渲染队列 (nothing happens without an input image, while running, or when thumbs are off) */
	public synchronized void start() {
		// A running worker picks up newly queued codes, so no second thread starts. Turning thumbs
		// off blocks new starts but not a running worker.
		if (mRunning || !mRenderFilterThumb || mInputImage == null || mQueue.isEmpty()) return;
		mRunning = true;
		ThreadHelper.runThread(new Runnable() {
			@Override
			public void run() {
				runQueue();
			}
		});
	}

	private void runQueue() {
		while (true) {
			final String code;
			final Bitmap input;
			synchronized (this) {
				// The flag is cleared under the lock so the next start can begin a new worker; a
				// null input image also ends the run.
				if (mQueue.isEmpty() || mInputImage == null) {
					mRunning = false;
					return;
				}
				// The code leaves the queue before rendering, so a dropped result is not retried
				// unless the code is appended again.
				code = mQueue.remove(0);
				input = mInputImage;
			}
			// Rendering runs without the lock, so other calls can change the input or the queue
			// meanwhile.
			final Bitmap thumb = renderFilterThumb(input, code);
			synchronized (this) {
				// A new input image during rendering makes this thumbnail stale.
				if (input != mInputImage || thumb == null || thumb == input) continue;
				mThumbs.put(code, thumb);
			}
			// The delegate is read once so the posted callback uses the one set at this moment.
			final FiltersTaskDelegate delegate = mDelegate;
			if (delegate != null) ThreadHelper.post(new Runnable() {
				@Override
				public void run() {
					delegate.onFilterThumbRendered(FiltersTaskBase.this, code, thumb);
				}
			});
		}
	}
}
