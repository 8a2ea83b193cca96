/*
 * Drives SDK screens under Robolectric. startSdk clears the TuSdk singleton, opens SdkValid and
 * initialises the SDK on the application. startStore writes one package file and points the
 * download manager at a TuSdkStoreServer. startPresented builds the activity the host started
 * last. SDK work runs on plain threads that post results to the main looper, so tests step that
 * looper with idle, waitFor and settle instead of only sleeping. click moves the looper clock
 * forward before each tap so that taps are spaced apart.
 */
package org.lasque.tusdk.core.activity;

// Test helper: starts the screen a component presented, waits for the SDK's worker threads, clicks like a user.

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.network.TuSdkDownloadManger;
import org.lasque.tusdk.core.network.TuSdkStoreServer;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens open in {@link TuSdkFragmentActivity}; the SDK works on plain threads and posts back to the main
 * looper, so {@link #waitFor} idles the looper until the condition holds.
 */
public final class ScreenTestHelper
{
	private ScreenTestHelper()
	{
	}

	/** A fresh SDK start behind the licence check (the entry keeps its first instance, so that goes first); returns a host activity */
	public static Activity startSdk() throws Exception
	{
		// Clearing the static field makes TuSdk.init build a new instance for this test. If the
		// field in TuSdk is renamed, getDeclaredField throws NoSuchFieldException and every test
		// that starts the SDK fails.
		Field instance = TuSdk.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Opened before init so init runs in the passed state. It stays open after this method
		// returns until SdkValidTestHelper.reset is called.
		SdkValidTestHelper.pass();
		TuSdk.init(RuntimeEnvironment.getApplication(), "any-app-key");
		// A plain activity that has been set up serves as host. Its shadow records the intents the
		// SDK starts from it, and startPresented reads them.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The local stand-in store serving one package (root/type/id.json), set as the SDK's download source */
	public static TuSdkStoreServer startStore(File root, String type, long id, String json) throws IOException
	{
		// The mkdirs result is ignored, so a second call for the same type reuses the directory.
		// For example, type filter and id 12 give root/filter/12.json, overwriting any earlier
		// file there.
		File dir = new File(root, type);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, id + ".json"));
		out.write(json.getBytes("UTF-8"));
		out.close();
		TuSdkStoreServer server = new TuSdkStoreServer(root);
		// The value start() returns becomes the SDK's download base. The server is handed back to
		// the caller.
		TuSdkDownloadManger.setServiceUrl(server.start());
		return server;
	}

	/** Starts (created, started, resumed) the SDK activity the host asked for last */
	public static TuSdkFragmentActivity startPresented(Activity host)
	{
		// getNextStartedActivity takes the intent out of the shadow's queue, so each call gets the
		// next presented screen. A null result means nothing was started, and the assert fails
		// with its message.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertNotNull("no screen presented", intent);
		// The intent is passed on unchanged, so the activity sees the extras the SDK put in it.
		// idle then runs what the lifecycle callbacks posted.
		TuSdkFragmentActivity activity = Robolectric.buildActivity(TuSdkFragmentActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs what is due on the main looper */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (5 s at most) */
	public static void waitFor(Callable<Boolean> condition)
	{
		// The deadline uses the wall clock, not looper time, because worker threads run in real
		// time. Each pass idles the looper, checks the condition, then sleeps 5 ms so workers get
		// time. An exception from the condition becomes an AssertionError, and running out of time
		// fails the test.
		long end = System.currentTimeMillis() + 5000;
		try
		{
			while (System.currentTimeMillis() < end)
			{
				idle();
				if (condition.call()) return;
				Thread.sleep(5);
			}
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		fail("condition not reached");
	}

	/** Lets late worker threads finish and runs what they posted (a second result would show up) */
	public static void settle()
	{
		try
		{
			// 300 ms is a fixed allowance for background threads. Anything they post after that is
			// missed by this idle.
			Thread.sleep(300);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
		idle();
	}

	/** A user's click: later than the last one, so the SDK's double-tap guard lets it through */
	public static void click(View view)
	{
		// idleFor moves the paused looper's clock forward one second and runs the tasks that
		// become due. Two clicks made through this method are therefore at least a second apart in
		// uptime.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
		idle();
	}
}
