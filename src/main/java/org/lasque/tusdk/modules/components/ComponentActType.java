package org.lasque.tusdk.modules.components;

// Ids of component actions reported to the usage statistics.

/**
 * 组件行为类型
 */
public class ComponentActType
{
	/** 多图编辑保存 */
	public static final long editPhotoAction = 0x901004L;
}
