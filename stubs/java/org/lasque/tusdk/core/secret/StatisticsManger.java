package org.lasque.tusdk.core.secret;

// Stand-in for the maker's usage statistics (analytics) service: it records the component ids it is given.

import java.util.ArrayList;
import java.util.List;

/**
 * 组件使用统计 (stand-in): keeps the ids of the components used, in order, and sends nothing.
 */
public class StatisticsManger
{
	/** Component ids appended so far */
	private static final List<Long> sComponents = new ArrayList<Long>();

	/**
	 * 记录组件使用
	 * 
	 * @param componentId 组件ID
	 */
	public static synchronized void appendComponent(long componentId)
	{
		sComponents.add(componentId);
	}
}
