/*
 * Single-method callback through which a layer's loading or rendering errors are reported.
 */
package org.lasque.tusdk.eva.event;
// Told of an error while a template layer loads or renders.

import org.lasque.tusdk.utils.TuSdkEvaException;

/**
 * 错误回调
 */
public interface TuSdkEvaErrorCallback {
    void onError(TuSdkEvaException e);
}
