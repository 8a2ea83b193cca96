/*
 * Supplies the base task's thumbnail step: each filter code is applied to the input bitmap by the
 * shared FilterManager, and its processed bitmap is returned as the thumbnail.
 */
package org.lasque.tusdk.core.task;

// The filter bars' thumbnail task: renders each queued filter on the bar's input image through the filter catalogue.

import android.graphics.Bitmap;

import org.lasque.tusdk.core.seles.tusdk.FilterManager;

/**
 * 滤镜样片临时任务: thumbnails are kept in memory for as long as the bar lives.
 */
public class FiltersTempTask extends FiltersTaskBase
{
	@Override
	protected Bitmap renderFilterThumb(Bitmap input, String code)
	{
		return FilterManager.shared().process(input, code, null, 1f);
	}
}
