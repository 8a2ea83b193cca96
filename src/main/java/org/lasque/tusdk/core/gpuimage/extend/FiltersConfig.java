/*
 * Keeps one process-wide registry of filter options, keyed by name and seeded with a built-in
 * "Normal" entry, that is filled from the SDK configuration. init creates the single instance
 * once. When the configs list filters, a background thread loads each filter file, registers its
 * name and option, and copies its named config texts into a shared internal file. It then, on the
 * main thread, marks the registry ready and calls any waiting delegate a single time. Until that
 * flag is set, getNames and verifyNames return null, while option still answers with the Normal
 * entry.
 */
package org.lasque.tusdk.core.gpuimage.extend;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.TuSdkConfigs.ConfigFilter;
import org.lasque.tusdk.core.utils.SdkValid;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.impl.utils.TuSdkFile;

/**
 * 滤镜管理器
 */
public class FiltersConfig
{	
	/** 单例 */
	private static FiltersConfig sharedInstance = null;
	
	/**
	 * 单例
	 * 
	 * @return FiltersConfig
	 */
	public static FiltersConfig shared()
	{
		// Returns null until init has been called with non-null configs.
		return sharedInstance;
	}

	/**
	 * 单例
	 * 
	 * @param configs
	 *            SDK 配置文件
	 * @return FiltersConfig
	 */
	public static FiltersConfig init(TuSdkConfigs configs)
	{		
		// Later calls ignore their argument and return the first instance; a null configs leaves
		// it unset, so a later call can still create it.
		if (sharedInstance == null && configs != null)
		{
			sharedInstance = new FiltersConfig(configs);
		}		
		return sharedInstance;
	}

	private FiltersConfig(TuSdkConfigs configs)
	{
		this.configs = configs;
		internalFile = new InternalFilterFile(TuSdkBundle.sdkBundleTexture("lsq_internal_filters.filter"));
		filterOptions = new Hashtable<String, FilterOption>();
		filterNames = new ArrayList<String>();

		// 内置滤镜：原图
		final FilterOption normalOption = new FilterOption();
		// Normal is registered synchronously, so option and normalOption work before loading
		// finishes; type 0x00 maps to the plain filter in FilterOption.getFilter.
		normalOption.id = 0;
		normalOption.name = "Normal";
		normalOption.filterType = 0x00;
		normalOption.textures = new ArrayList<String>(Arrays.asList(new String[] {}));
		normalOption.texturesKeepInput = false;
		normalOption.canDefinition = false;
		normalOption.encryptType = 1;
		normalOption.isInternal = true;
		filterNames.add(normalOption.name);
		filterOptions.put(normalOption.name, normalOption);

		// With no filter list there is nothing to load, so the registry is ready at once with only
		// Normal.
		if ((configs == null || configs.filters == null))
		{
			inited = true;
			return;
		}

		// 解析滤镜
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Iterates over a copy of the configured list, not the configs object's own list.
				ArrayList<ConfigFilter> configFilters = new ArrayList<ConfigFilter>(FiltersConfig.this.configs.filters);
				for (ConfigFilter filter : configFilters)
					loadFilter(filter);
				
				// Setting the flag and notifying through the main looper happens only after every
				// filter has been loaded, and runs the delegate on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						inited = true;
						notifyDelegate();
					}
				});
			}
		}).start();
	}
	
	/**
	 * 获取滤镜名称
	 * 
	 * @return List<String>
	 */
	public List<String> getNames()
	{
		return verifyNames(filterNames);
	}
	
	/** 滤镜配置Delegate */
	private FiltersConfigDelegate delegate;
	
	/**
	 * 设置滤镜配置Delegate
	 * 
	 * @param delegate
	 */
	public void setDelegate(FiltersConfigDelegate delegate)
	{
		this.delegate = delegate;
		// If loading already finished, the new delegate is called at once; otherwise it waits for
		// the main-thread post.
		notifyDelegate();
	}
	
	/**
	 * 通知Delegate滤镜配置初始化完成
	 */
	private void notifyDelegate()
	{
		if (inited && delegate != null)
		{
			delegate.onFiltersConfigInited();
			// Clearing the delegate after the call means each registered delegate fires at most
			// once.
			delegate = null;
			TLog.d("FiltersConfig inited: %s", filterNames.size());
		}
	}
	
	/** 系统配置 */
	private TuSdkConfigs configs;
	
	/** 是否初始化完成 */
	private boolean inited;
	
	/**
	 * 是否初始化完成
	 * 
	 * @return boolean
	 */
	public boolean isInited()
	{
		return inited;
	}
	
	/** 滤镜名称 */
	private ArrayList<String> filterNames;
	
	/**
	 * 验证合法的滤镜名称
	 * 
	 * @param names
	 * @return List<String>
	 */
	public List<String> verifyNames(List<String> names)
	{
		// 验证参数
		if (!inited  || names == null || filterNames == null || !SdkValid.shared.sdkValid())
		{
			// Callers get null, not an empty list, while loading is in progress or when SDK
			// validation fails.
			return null;
		}

		// Keeps the given order and drops unregistered names; for example ["Normal", "X"] with
		// only Normal loaded gives ["Normal"].
		ArrayList<String> result = new ArrayList<String>(names.size());
		for (String name : names)
		{
			if (filterNames.contains(name))
			{
				result.add(name);
			}
		}
		return result;
	}
	
	/** 滤镜选项 */
	private Hashtable<String, FilterOption> filterOptions;
	
	/** 内置滤镜文件 */
	private InternalFilterFile internalFile;
	
	/**
	 * 获取内置滤镜配置
	 * 
	 * @param key
	 * @return String
	 */
	public String getInternalConfig(String key)
	{
		return internalFile.getText(key);
	}
	
	/**
	 * 加载滤镜
	 * 
	 * @param filter
	 */
	private void loadFilter(ConfigFilter filter)
	{
		// Entries with no file are skipped, as are files with no "filter" text or whose JSON does
		// not deserialize.
		if (filter.file == null)
		{
			return;
		}

		// 加载滤镜文件
		TuSdkFile sdkFile = new TuSdkFile(TuSdkBundle.sdkBundleTexture(filter.file));
		String json = sdkFile.getText("filter");
		if (json == null) return;
		// 反序列化滤镜
		FilterOption filterOption = JsonWrapper.deserialize(json, FilterOption.class);
		if (filterOption == null) return;
		
		filterOption.sdkFile = sdkFile;

		// 内置滤镜配置
		if (filterOption.configs != null)
		{
			for (String config : filterOption.configs)
			{
				String value = sdkFile.getText(config);
				// Copies each listed config text into the shared internal file so
				// getInternalConfig finds it by key; null texts are dropped by putText, and a
				// later filter's text replaces an earlier one under the same key.
				internalFile.putText(config, value);
			}
		}

		// A repeated name is appended to the list again, while the map keeps only the last option
		// for it.
		filterNames.add(filterOption.name);
		filterOptions.put(filterOption.name, filterOption);
	}

	/**
	 * 滤镜配置Delegate
	 * 
	 */
	public interface FiltersConfigDelegate
	{
		/**
		 * 滤镜配置初始化完成
		 */
		void onFiltersConfigInited();
	}

	/**
	 * 原图滤镜选项
	 * 
	 * @return FilterOption
	 */
	public FilterOption normalOption()
	{
		return filterOptions.get("Normal");
	}
	
	/**
	 * 滤镜选项
	 * 
	 * @param name
	 * @return FilterOption
	 */
	public FilterOption option(String name)
	{
		// Null or unknown names fall back to the Normal option instead of returning null.
		if (name == null) return normalOption();
		FilterOption option = filterOptions.get(name);
		if (option == null) return normalOption();
		return option;
	}
	
	/**
	 * 内置滤镜文件
	 * 
	 */
	private class InternalFilterFile extends TuSdkFile
	{
		private Hashtable<String, String> texts;

		public InternalFilterFile(String bundlePath)
		{
			super(bundlePath);
			texts = new Hashtable<String, String>();
		}

		/**
		 * 保存配置
		 * 
		 * @param key
		 * @param config
		 */
		public void putText(String key, String config)
		{
			if (key == null || config == null) return;
			texts.put(key, config);
		}
		
		/**
		 * 获取配置内容
		 * 
		 * @param key
		 * @return String
		 */
		@Override
		public String getText(String key)
		{
			if (key == null) return null;
			// Checks the in-memory table first, then the bundle file, and caches any hit so later
			// lookups skip the file.
			String text = texts.get(key);
			if (text == null)
			{
				text = super.getText(key);
				if (text != null) texts.put(key, text);
			}
			return text;
		}
	}
}
