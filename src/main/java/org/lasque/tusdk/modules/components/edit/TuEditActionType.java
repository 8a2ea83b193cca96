package org.lasque.tusdk.modules.components.edit;
// The tools an image editor's action bar offers.

/**
 * 编辑动作类型
 */
public enum TuEditActionType
{
	/** 裁剪 */
	TypeCuter,
	/** 涂抹滤镜 */
	TypeWipeFilter,
	/** 旋转 */
	TypeTurn,
	/** 大光圈 */
	TypeAperture,
	/** 编辑 */
	TypeEdit,
	/** 贴纸 */
	TypeSticker,
	/** 滤镜 */
	TypeFilter,
	/** 美肤 */
	TypeSkin,
	/** 涂抹 */
	TypeSmudge,
	/** 调节 */
	TypeAdjust
}
