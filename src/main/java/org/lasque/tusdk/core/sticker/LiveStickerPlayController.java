/*
 * The controller holds at most one sticker group, under its own lock. Showing a group replaces the
 * held one, and removeAllStickers or destroy clears it. The EGL context passed in is not kept.
 */
package org.lasque.tusdk.core.sticker;

// Plays the live sticker group on show for a filter chain: which group is shown and its stickers.

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

/**
 * 动态贴纸播放控制
 */
public class LiveStickerPlayController
{
	/** 当前贴纸组 */
	private StickerGroup mCurrentGroup;

	/**
	 * @param eglContext 贴纸纹理所属的 EGL 上下文 (the stickers are drawn by the filter, in its context)
	 */
	public LiveStickerPlayController(EGLContext eglContext)
	{
	}

	/**
	 * 显示一组贴纸 (替换当前组)
	 *
	 * @param group 贴纸组
	 */
	public synchronized void showGroupSticker(StickerGroup group)
	{
		// A null group is ignored rather than clearing the current one; removeAllStickers clears.
		if (group == null) return;
		mCurrentGroup = group;
	}

	/**
	 * 贴纸组是否正在使用
	 *
	 * @param group 贴纸组
	 */
	public synchronized boolean isGroupStickerUsed(StickerGroup group)
	{
		// Groups match by groupId, so a different object with the same id counts as in use.
		return group != null && mCurrentGroup != null && mCurrentGroup.groupId == group.groupId;
	}

	/**
	 * 当前贴纸组ID
	 *
	 * @return 贴纸组ID, 没有贴纸时为 -1
	 */
	public synchronized long getCurrentGroupId()
	{
		return mCurrentGroup == null ? -1 : mCurrentGroup.groupId;
	}

	/**
	 * 正在播放的贴纸
	 *
	 * @return 贴纸列表
	 */
	public synchronized List<StickerData> getStickers()
	{
		List<StickerData> stickers = new ArrayList<StickerData>();
		// A new list is returned on each call, so callers may change it without touching the
		// group. It is empty when nothing is shown or the group has no sticker list.
		if (mCurrentGroup != null && mCurrentGroup.stickers != null) stickers.addAll(mCurrentGroup.stickers);
		return stickers;
	}

	/**
	 * 移除所有贴纸
	 */
	public synchronized void removeAllStickers()
	{
		mCurrentGroup = null;
	}

	/**
	 * 暂停所有贴纸 (the stickers are still images: there is no playback to hold)
	 */
	public void pauseAllStickers()
	{
	}

	/**
	 * 恢复所有贴纸
	 */
	public void resumeAllStickers()
	{
	}

	/**
	 * 销毁
	 */
	public void destroy()
	{
		removeAllStickers();
	}
}
