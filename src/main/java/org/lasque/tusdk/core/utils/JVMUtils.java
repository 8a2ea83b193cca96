/*
 * Requests a garbage collection and then runs pending finalizers; the VM may treat the request
 * only as a hint.
 */
package org.lasque.tusdk.core.utils;

/**
 * JVM helpers.
 */
public class JVMUtils {
    /** Asks the VM to collect garbage now, after large buffers were let go. */
    public static void runGC() {
        System.gc();
        System.runFinalization();
    }
}
