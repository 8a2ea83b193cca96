/*
 * buildIntent parks the fragment in a static map under a fresh key and puts that key and the
 * display options in the Intent; onCreate takes the fragment out by key and adds it to the content
 * container. pushFragment and popFragment then stack further screens on the fragment back stack.
 * Key presses go to the top fragment before the activity, and dismissActivityWithAnim reads its
 * animations back from the same Intent.
 */
package org.lasque.tusdk.core.activity;

// The SDK's screen host: a support FragmentActivity that shows the fragment handed to it.

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.WindowManager;

/**
 * SDK 界面容器: an Intent cannot carry a configured fragment, so {@link #buildIntent} keeps it here
 * under a key until the started activity takes it.
 */
public class TuSdkFragmentActivity extends FragmentActivity
{
	/** 界面键 */
	public static final String EXTRA_FRAGMENT_KEY = "lsq_fragment_key";
	/** 是否全屏 */
	public static final String EXTRA_FULL_SCREEN = "lsq_full_screen";
	/** 关闭动画 (进入的界面) */
	public static final String EXTRA_DISMISS_ENTER_ANIM = "lsq_dismiss_enter_anim";
	/** 关闭动画 (离开的界面) */
	public static final String EXTRA_DISMISS_EXIT_ANIM = "lsq_dismiss_exit_anim";

	/** 等待显示的界面 */
	private static final SparseArray<Fragment> sPendingFragments = new SparseArray<Fragment>();
	/**
	 * Pre-incremented from 0, so the first key is 1, and 0, the default when the extra is missing,
	 * never matches a fragment.
	 */
	private static int sNextKey;

	/** 按键监听 (implemented by a shown fragment that wants the keys) */
	public interface TuSdkFragmentActivityKeyListener
	{
		/**
		 * 按键事件
		 * 
		 * @return true when the key was used
		 */
		boolean onActivityKeyDispatcher(TuSdkFragmentActivity activity, int keyCode);
	}

	/**
	 * 创建显示界面的Intent
	 * 
	 * @param context 上下文
	 * @param fragment 界面
	 * @param fullScreen 是否全屏
	 * @param dismissEnterAnim 关闭时进入的界面动画 (0: none)
	 * @param dismissExitAnim 关闭时离开的界面动画 (0: none)
	 */
	public static Intent buildIntent(Context context, Fragment fragment, boolean fullScreen, int dismissEnterAnim,
			int dismissExitAnim)
	{
		int key;
		// SparseArray is not thread-safe, and the counter and the map must change together.
		synchronized (sPendingFragments)
		{
			key = ++sNextKey;
			sPendingFragments.put(key, fragment);
		}
		Intent intent = new Intent(context, TuSdkFragmentActivity.class);
		intent.putExtra(EXTRA_FRAGMENT_KEY, key);
		intent.putExtra(EXTRA_FULL_SCREEN, fullScreen);
		intent.putExtra(EXTRA_DISMISS_ENTER_ANIM, dismissEnterAnim);
		intent.putExtra(EXTRA_DISMISS_EXIT_ANIM, dismissExitAnim);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// After a recreation the fragment manager brings the shown fragment back itself
		if (savedInstanceState != null) return;

		Fragment fragment;
		synchronized (sPendingFragments)
		{
			int key = getIntent().getIntExtra(EXTRA_FRAGMENT_KEY, 0);
			fragment = sPendingFragments.get(key);
			// Taking the fragment out means the map holds it only until its activity starts, and a
			// second launch with the same key finds nothing.
			sPendingFragments.remove(key);
		}
		// No fragment, e.g. an Intent not built by buildIntent or a restarted process with an
		// empty map, closes the activity.
		if (fragment == null)
		{
			finish();
			return;
		}
		// commitNow adds the fragment synchronously, so getCurrentFragment sees it as soon as
		// onCreate returns.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
	}

	/** 当前显示的界面 */
	public Fragment getCurrentFragment()
	{
		// With pushed screens this gives the most recently added fragment, since hidden ones stay
		// in the container.
		return getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Fragment fragment = getCurrentFragment();
		// Only a listener that returns true stops the default handling, such as back closing the
		// activity.
		if (fragment instanceof TuSdkFragmentActivityKeyListener
				&& ((TuSdkFragmentActivityKeyListener) fragment).onActivityKeyDispatcher(this, keyCode))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/** 压入界面 (back returns to the current one) */
	public void pushFragment(Fragment fragment)
	{
		if (fragment == null) return;
		// The shown screen is hidden, not removed, so its views (which screens keep) live on for popFragment
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment current = getCurrentFragment();
		if (current != null) transaction.hide(current);
		// addToBackStack lets popBackStack undo the whole transaction: the new screen is removed
		// and the hidden one is shown again.
		transaction.add(android.R.id.content, fragment).addToBackStack(null).commit();
	}

	/** 弹出界面 (the last one closes the activity) */
	public void popFragment()
	{
		// A count of 0 means only the first screen is left, since onCreate added it without the
		// back stack.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();
		else
			dismissActivityWithAnim();
	}

	/** 关闭界面 */
	public void dismissActivity()
	{
		finish();
	}

	/** 关闭界面 (with the dismiss animation it was presented with) */
	public void dismissActivityWithAnim()
	{
		finish();
		int enter = getIntent().getIntExtra(EXTRA_DISMISS_ENTER_ANIM, 0);
		int exit = getIntent().getIntExtra(EXTRA_DISMISS_EXIT_ANIM, 0);
		// Called right after finish so the closing transition uses the stored animations; with
		// both values 0 the system default stays.
		if (enter != 0 || exit != 0) overridePendingTransition(enter, exit);
	}
}
