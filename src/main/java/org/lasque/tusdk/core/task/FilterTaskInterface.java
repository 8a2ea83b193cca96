package org.lasque.tusdk.core.task;

// What a filter bar asks of its thumbnail task: the filter codes and input image, start, and reset.

import android.graphics.Bitmap;

import java.util.List;

/**
 * 滤镜样片任务接口
 */
public interface FilterTaskInterface
{
	/** 设置滤镜代号列表 */
	void setFilerNames(List<String> names);

	/** 设置输入图片 */
	void setInputImage(Bitmap inputImage);

	/** 是否渲染滤镜样片 */
	boolean isRenderFilterThumb();

	/** 是否渲染滤镜样片 */
	void setRenderFilterThumb(boolean renderFilterThumb);

	/** 清空队列和样片 */
	void resetQueues();

	/** 加入滤镜代号 */
	void appendFilterCode(String code);

	/** 开始渲染队列 */
	void start();
}
