/*
 * Hands rendered frames from the GL thread to an encoder thread, with at most 20 outstanding.
 * maxEncodeSize counts free slots: pushEncodeQueue lowers it, recycleFBO raises it, and both take
 * methods spin until it permits progress or stop is called. Frames the encoder recycles are
 * destroyed on the GL thread during the next takeOneAvailableFBO.
 */
package org.lasque.tusdk.receiver;

import java.util.LinkedList;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 预渲染队列
 *
 */
public class TuSdkEvaEncodeQueue
{

	/** 是否停止 */
	private volatile boolean isStop;
	/** 剩余可用帧数，为0时进入等待 */
	private volatile int maxEncodeSize = 20;
	/** 锁 */
	private Object lock = new Object();
	/** 预渲染队列 */
	private LinkedList<TuSdkEvaFrameBuffer> encodeQueue;
	/** 回收队列 */
	private LinkedList<TuSdkEvaFrameBuffer> recycleQueue;
	/** 帧画面大小 */
	private TuSdkSize outputFrameSize;

	/**
	 * @param frameSize 帧画面大小
	 */
	public TuSdkEvaEncodeQueue(TuSdkSize frameSize)
	{
		outputFrameSize = frameSize;
		encodeQueue = new LinkedList<>();
		recycleQueue = new LinkedList<>(); 
	}

	/**
	 * 取出一个可用渲染用的帧，必须在GL线程调用
	 * @return
	 */
	public TuSdkEvaFrameBuffer takeOneAvailableFBO()
	{
		while(maxEncodeSize <= 0 && !isStop);
		// After stop no frame is handed out, even if slots are free.
		if (isStop)
			return null;

		synchronized (lock)
		{
			 destroyRecycledFrames();

			// A new buffer is made on every call; recycled buffers are destroyed, never reused.
			TuSdkEvaFrameBuffer fbo = new TuSdkEvaFrameBuffer();
			fbo.init(outputFrameSize);
			return fbo;
		}
	}

	/**
	 * 推送渲染之后的预渲染队列，必须在GL线程调用
	 * @param fbo
	 */
	public void pushEncodeQueue(TuSdkEvaFrameBuffer fbo)
	{
		synchronized (lock)
		{
			encodeQueue.addLast(fbo);
			maxEncodeSize -= 1;
		}
	}

	/**
	 * 获取用于已经渲染好的帧，必须在编码线程调用
	 * @return
	 */
	public TuSdkEvaFrameBuffer takeOnePrepareEncodeFBO()
	{
		while(maxEncodeSize == 20 && !isStop);
		// After stop this returns null only when nothing is pending, so queued frames can still be
		// drained.
		if (isStop && maxEncodeSize == 20)
			return null;
		
		synchronized (lock)
		{
			if (encodeQueue.size()>0 && maxEncodeSize < 20)
			{
				return encodeQueue.pop();
			}
		}

		return null;
	}

	/**
	 * 回收Framebuffer对象，必须在编码线程调用
	 * @param fbo
	 */
	public void recycleFBO(TuSdkEvaFrameBuffer fbo)
	{
		synchronized (lock)
		{
			maxEncodeSize += 1;
			recycleQueue.addLast(fbo);
		}
	}

	/**
	 * 获取准备编码队列的长度
	 * @return
	 */
	public int getQueueSize()
	{
		return encodeQueue.size();
	}

	/**
	 * 停止运行
	 */
	public void stop()
	{
		isStop = true;
	}

	/**
	 * 销毁回收队列的对象，必须在GL线程调用
	 */
	private void destroyRecycledFrames()
	{
		for (TuSdkEvaFrameBuffer item : recycleQueue)
		{
			item.destroy();
		}
		recycleQueue.clear();
	}
}
