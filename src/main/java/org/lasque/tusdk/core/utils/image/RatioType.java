/*
 * ratioTypes and ratios are parallel arrays, so index i of one belongs to index i of the other,
 * and ratio and radioType convert by searching that index. A setting's int holds several types
 * OR-ed together; getRatioTypesByValue splits it back apart in display order, and validRatioTypes
 * filters a caller's list.
 */
package org.lasque.tusdk.core.utils.image;
// Crop and camera ratio types: bit flags that a setting combines, with their width/height ratios.

import java.util.ArrayList;
import java.util.List;

/**
 * 图片比例类型
 * Each type is one bit, so a setting may hold several (ratio_orgin | ratio_1_1 ...).
 */
public class RatioType
{
	/** 原始比例 */
	public static final int ratio_orgin = 1;
	/** 1:1 */
	public static final int ratio_1_1 = 1 << 1;
	/** 2:3 */
	public static final int ratio_2_3 = 1 << 2;
	/** 3:4 */
	public static final int ratio_3_4 = 1 << 3;
	/** 9:16 */
	public static final int ratio_9_16 = 1 << 4;
	/** 3:2 */
	public static final int ratio_3_2 = 1 << 5;
	/** 4:3 */
	public static final int ratio_4_3 = 1 << 6;
	/** 16:9 */
	public static final int ratio_16_9 = 1 << 7;
	/** 全部比例类型 (显示顺序) */
	public static final int[] ratioTypes = new int[] { ratio_orgin, ratio_1_1, ratio_2_3, ratio_3_4, ratio_9_16,
			ratio_3_2, ratio_4_3, ratio_16_9 };

	/** 比例值 (宽/高)，原始比例为 0 */
	private static final float[] ratios = new float[] { 0f, 1f, 2f / 3f, 3f / 4f, 9f / 16f, 3f / 2f, 4f / 3f,
			16f / 9f };

	/** 类型的比例值 (宽/高)，原始比例及未知类型为 0 */
	public static float ratio(int ratioType)
	{
		for (int i = 0; i < ratioTypes.length; i++)
		{
			// Only single types match; a combined value such as 3 returns 0, the same as
			// ratio_orgin.
			if (ratioTypes[i] == ratioType) return ratios[i];
		}
		return 0f;
	}

	/** 比例值对应的类型，无对应时为原始比例 */
	public static int radioType(float ratio)
	{
		for (int i = 0; i < ratios.length; i++)
		{
			// Compared with a tolerance because 2f/3f and 9f/16f are not exact in float; 0.75f
			// gives ratio_3_4, and 0 gives ratio_orgin.
			if (Math.abs(ratios[i] - ratio) < 0.001f) return ratioTypes[i];
		}
		return ratio_orgin;
	}

	/** 组合值中包含的类型 (显示顺序) */
	public static int[] getRatioTypesByValue(int value)
	{
		List<Integer> types = new ArrayList<Integer>();
		for (int type : ratioTypes)
		{
			// Each type is one bit, so a value of 10 (2 | 8) yields ratio_1_1 and ratio_3_4.
			if ((value & type) == type) types.add(type);
		}
		return toArray(types);
	}

	/** 列表中的有效类型 (保持列表顺序，去掉未知类型) */
	public static int[] validRatioTypes(int[] types)
	{
		List<Integer> valid = new ArrayList<Integer>();
		// A null list gives null back; an empty one gives an empty array.
		if (types == null) return null;
		for (int type : types)
		{
			for (int known : ratioTypes)
			{
				// Keeps the caller's order and drops unknown and repeated entries: {8, 3, 2, 8}
				// becomes {8, 2}.
				if (known == type && !valid.contains(type)) valid.add(type);
			}
		}
		return toArray(valid);
	}

	private static int[] toArray(List<Integer> types)
	{
		int[] result = new int[types.size()];
		for (int i = 0; i < result.length; i++) result[i] = types.get(i);
		return result;
	}
}
