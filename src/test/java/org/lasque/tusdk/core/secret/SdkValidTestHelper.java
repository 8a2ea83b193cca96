/*
 * Sets the private mVaild flag on SdkValid.shared by reflection, so tests can run code gated on
 * it. pass sets it true and reset sets it false.
 */
package org.lasque.tusdk.core.secret;

// Test helper: puts SdkValid in the state a passed licence check leaves, by the test's own reflective call.

import java.lang.reflect.Field;

/**
 * Tests start behind the licence check with {@link #pass()} (every gate open) and leave it with
 * {@link #reset()} (the refused state the SDK starts in). Call reset in an @After: the state is static.
 */
public final class SdkValidTestHelper
{
	private SdkValidTestHelper()
	{
	}

	/** Sets the state a passed check leaves. */
	public static void pass()
	{
		set(true);
	}

	/** Back to the refused state. */
	public static void reset()
	{
		set(false);
	}

	private static void set(boolean valid)
	{
		try
		{
			// If mVaild is renamed, the failure surfaces as IllegalStateException. SdkValid.shared
			// must already exist, or setBoolean throws.
			Field v = SdkValid.class.getDeclaredField("mVaild");
			v.setAccessible(true);
			v.setBoolean(SdkValid.shared, valid);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
