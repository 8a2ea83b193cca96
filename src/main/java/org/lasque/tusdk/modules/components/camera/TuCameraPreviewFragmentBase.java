package org.lasque.tusdk.modules.components.camera;
// Base of the screen that previews a captured photo before it is kept.

import org.lasque.tusdk.impl.activity.TuImageResultFragment;

/**
 * 拍摄预览控制器基类 (the loaded photo shows in the screen's lsq_imageView)
 */
public abstract class TuCameraPreviewFragmentBase extends TuImageResultFragment
{
}
