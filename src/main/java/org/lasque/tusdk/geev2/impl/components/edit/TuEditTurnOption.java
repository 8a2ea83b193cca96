/*
 * Creates a rotate and flip editor; this option carries no settings of its own.
 */
package org.lasque.tusdk.geev2.impl.components.edit;

// Settings of the rotate and flip editor.

/**
 * 旋转选项
 */
public class TuEditTurnOption
{
	/** 创建旋转界面 */
	public TuEditTurnFragment fragment()
	{
		return new TuEditTurnFragment();
	}
}
