package org.lasque.tusdk.core.seles.tusdk;

// A group of filters in the filter catalogue, as listed in the SDK config.

import java.io.Serializable;
import java.util.ArrayList;

import org.lasque.tusdk.core.utils.json.DataBase;
import org.lasque.tusdk.core.utils.json.JsonBaseBean;

/**
 * 滤镜分组
 */
public class FilterGroup extends JsonBaseBean implements Serializable
{
	/** 序列版本UID */
	private static final long serialVersionUID = 3171618562493734785L;

	/** 分组类型: 实时 (视频) 滤镜 */
	public static final int TYPE_LIVE = 1;
	/** 分组类型: 场景特效 */
	public static final int TYPE_SCENE_EFFECT = 2;
	/** 分组类型: 粒子特效 */
	public static final int TYPE_PARTICLE_EFFECT = 3;

	/** 分组ID */
	@DataBase("id")
	public long groupId;

	/** 分组名称 (字符串资源名) */
	@DataBase("name")
	public String name;

	/** 分组类型 */
	@DataBase("group_type")
	public int groupFilterType;

	/** 默认滤镜ID */
	@DataBase("default_filter_id")
	public long defaultFilterId;

	/** 是否禁止实时渲染 (相机中不显示) */
	@DataBase("disable_runtime")
	public boolean disableRuntime;

	/** 分组内的滤镜 */
	@DataBase("filters")
	public ArrayList<FilterOption> filters;
}
