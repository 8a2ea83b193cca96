/*
 * Each constant pairs two platform animation resource ids, one for the incoming screen and one for
 * the outgoing screen. They are fixed at construction and read through public final fields.
 */
package org.lasque.tusdk.impl;

// How a screen comes in or goes out: pushed in from the side, popped out to the side, or faded.

/**
 * 界面切换动画类型
 */
public enum TuAnimType
{
	/** 推入 */
	push(android.R.anim.slide_in_left, android.R.anim.fade_out),
	/** 弹出 */
	pop(android.R.anim.fade_in, android.R.anim.slide_out_right),
	/** 渐变 */
	fade(android.R.anim.fade_in, android.R.anim.fade_out);

	/** 进入的界面动画 */
	public final int enterAnim;
	/** 离开的界面动画 */
	public final int exitAnim;

	TuAnimType(int enterAnim, int exitAnim)
	{
		this.enterAnim = enterAnim;
		this.exitAnim = exitAnim;
	}
}
