/*
 * Runs work on the main thread through its Looper's queue, or on a new plain Thread. Null
 * runnables are ignored everywhere.
 */
package org.lasque.tusdk.core.utils;
// Main-thread posting and background threads.

import android.os.Handler;
import android.os.Looper;

/**
 * 线程帮助类
 */
public class ThreadHelper {
	/** 主线程 Handler */
	private static Handler mainHandler() {
		// A new Handler is made for each call, but every one posts to the same main-looper queue,
		// so posts run in the order they were made.
		return new Handler(Looper.getMainLooper());
	}

	/** 是否为主线程 */
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** 在主线程运行 */
	public static void post(Runnable r) {
		if (r == null) return;
		mainHandler().post(r);
	}

	/** 在主线程延时运行 (毫秒) */
	public static void postDelayed(Runnable r, long delayMillis) {
		if (r == null) return;
		mainHandler().postDelayed(r, delayMillis);
	}

	/** 在新线程运行 */
	public static void runThread(Runnable r) {
		if (r == null) return;
		new Thread(r).start();
	}

	/** 当前线程是否已被中断 */
	public static boolean isInterrupted() {
		// Unlike Thread.interrupted, this does not clear the interrupt flag.
		return Thread.currentThread().isInterrupted();
	}
}
