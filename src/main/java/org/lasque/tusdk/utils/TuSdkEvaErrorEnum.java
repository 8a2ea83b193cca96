package org.lasque.tusdk.utils;

/**
 * Plain long constants rather than an enum, the same type as TuSdkEvaException's error code.
 */
public class TuSdkEvaErrorEnum {
    public static final long EVA_RES_NOT_FOUND = 0x0100000; // Resource not found
    public static final long EVA_RES_LOAD_ERROR = 0x0100001; // Resource load error
    public static final long EVA_RES_INVALID = 0x0100002; // Resource invalid
}
