/*
 * Single-method callback that receives the entity whose replaceable path or text content has
 * changed.
 */
package org.lasque.tusdk.eva.event;
// Told when a replaceable layer's content (path or text) changes.

import org.lasque.tusdk.eva.TuSdkEvaBaseEntity;

/**
 * 素材路径更新回调
 */
public interface TuSdkEvaAssetPathUpdateCallback {
    void onAssetUpdate(TuSdkEvaBaseEntity entity);
}
