/*
 * Only changes the fill mode at construction; drawing and frame handling come from SelesView.
 */
package org.lasque.tusdk.core.view;

// The GL surface the camera preview is drawn on: a Seles view filled by the frames it is sent.

import android.content.Context;

import org.lasque.tusdk.core.seles.output.SelesView;

/**
 * 相机预览 GL 视图
 */
public class TuSdkSurfaceView extends SelesView
{
	public TuSdkSurfaceView(Context context)
	{
		super(context);
		// The preview covers the whole container, like the camera's own screen.
		setFillMode(SelesFillModeType.PreserveAspectRatioAndFill);
	}
}
