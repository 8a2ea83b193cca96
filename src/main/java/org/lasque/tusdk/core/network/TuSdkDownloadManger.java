/*
 * Every call blocks on the network or the disk. The only state is the static base address plus
 * files under the app's files directory, one folder per type. download stores a body as <id>.json,
 * and downloaded finds it again only through that file name, so both must keep the same naming
 * rule.
 */
package org.lasque.tusdk.core.network;
// The SDK's downloader: lists the packages of a download source, fetches one over HTTP into the app's files, and
// lists the ones fetched before.

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.type.DownloadTaskStatus;
import org.lasque.tusdk.core.utils.FileHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.json.JsonBaseBean;
import org.lasque.tusdk.core.utils.json.JsonWrapper;

/**
 * 下载管理
 * The download source's base address is a setting ({@link #setServiceUrl}); without it nothing is listed or
 * fetched. The source answers {@code <base>/<type>/list} with a JSON array of {@code {"id", "name"}} and
 * {@code <base>/<type>/<id>} with the package itself.
 */
public class TuSdkDownloadManger
{
	/** 下载源地址 */
	private static String serviceUrl;

	/** 设置下载源地址 (如 http://localhost:8080/store) */
	public static void setServiceUrl(String url)
	{
		// Shared by all callers; fetchText adds "/" and the path to this value as given.
		serviceUrl = url;
	}

	/**
	 * 下载源提供的下载项 (同步, 请在后台线程调用)
	 *
	 * @param type 下载类型
	 * @return 下载项列表, 失败时为 null
	 */
	public static List<TuSdkDownloadItem> list(String type)
	{
		// For type "filter" this asks <base>/filter/list; a failed fetch gives null, not an empty
		// list.
		String text = fetchText(type + "/list");
		if (text == null) return null;
		try
		{
			JSONArray array = new JSONArray(text);
			List<TuSdkDownloadItem> items = new ArrayList<TuSdkDownloadItem>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject(i);
				TuSdkDownloadItem item = new TuSdkDownloadItem();
				// A missing or non-numeric id throws JSONException, which throws away the whole
				// list; a missing name stays null.
				item.id = json.getLong("id");
				item.name = json.optString("name", null);
				item.type = type;
				items.add(item);
			}
			return items;
		}
		catch (JSONException e)
		{
			TLog.e("Download list of %s is not valid: %s", type, e.getMessage());
			return null;
		}
	}

	/**
	 * 下载 (同步, 请在后台线程调用); 成功时设置 localFile 与状态
	 *
	 * @param item 下载项
	 * @return 文件内容, 失败时为 null
	 */
	public static String download(TuSdkDownloadItem item)
	{
		// The status becomes downloading before the fetch, and each return below sets it to failed
		// or downloaded.
		item.status = DownloadTaskStatus.StatusDowning;
		String text = fetchText(item.type + "/" + item.id);
		if (text == null)
		{
			item.status = DownloadTaskStatus.StatusFailed;
			return null;
		}
		File dir = downloadDir(item.type);
		// The result of mkdirs is not checked; if the folder can't be made, opening the file fails
		// and is handled below.
		dir.mkdirs();
		// Example: id 42 is saved as 42.json, which is the form downloaded() matches.
		File file = new File(dir, item.id + ".json");
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			TLog.e("Download %s/%s could not be saved: %s", item.type, item.id, e.getMessage());
			item.status = DownloadTaskStatus.StatusFailed;
			return null;
		}
		finally
		{
			// Runs on both success and failure; out is still null if the file could not be opened.
			FileHelper.safeClose(out);
		}
		// localFile is set only after the whole text has been written.
		item.localFile = file;
		item.status = DownloadTaskStatus.StatusDowned;
		return text;
	}

	/**
	 * 已下载的包, as {@link #download} left them (id, type, localFile, StatusDowned)
	 *
	 * @param type 下载类型
	 * @return 下载项列表 (by file name)
	 */
	public static List<TuSdkDownloadItem> downloaded(String type)
	{
		List<TuSdkDownloadItem> items = new ArrayList<TuSdkDownloadItem>();
		File[] files = downloadDir(type).listFiles();
		// listFiles returns null when the folder does not exist yet, meaning nothing has been
		// downloaded.
		if (files == null) return items;
		// Files sort by name as text, so 10.json comes before 9.json.
		Arrays.sort(files);
		for (File file : files)
		{
			String name = file.getName();
			if (!name.matches("[0-9]+\\.json")) continue;
			TuSdkDownloadItem item = new TuSdkDownloadItem();
			// Strips the extension, so 42.json gives id 42; the item's name stays null because
			// only the file name is known.
			item.id = Long.parseLong(name.substring(0, name.length() - ".json".length()));
			item.type = type;
			item.localFile = file;
			item.status = DownloadTaskStatus.StatusDowned;
			items.add(item);
		}
		return items;
	}

	/**
	 * 读取已下载的包
	 *
	 * @return null when its file can't be read or holds no JSON object of that bean
	 */
	public static <T extends JsonBaseBean> T read(TuSdkDownloadItem item, Class<T> clazz)
	{
		byte[] data = FileHelper.getBytesFromFile(item.localFile);
		// Decoded as UTF-8, the same encoding download used to save it.
		return data == null ? null : JsonWrapper.deserialize(new String(data, Charset.forName("UTF-8")), clazz);
	}

	/** 下载类型的本地文件夹 */
	private static File downloadDir(String type)
	{
		return new File(TuSdkContext.context().getFilesDir(), "lsq_download/" + type);
	}

	/** 读取下载源的文本 */
	private static String fetchText(String path)
	{
		// Without a base address, every list and download call fails with null.
		if (serviceUrl == null)
		{
			TLog.w("No download service url is set");
			return null;
		}
		HttpURLConnection connection = null;
		InputStream in = null;
		try
		{
			connection = (HttpURLConnection) new URL(serviceUrl + "/" + path).openConnection();
			// Connecting and reading each give up after 10 seconds; a timeout is an IOException
			// and gives a null result.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 counts as failure, so even an empty 204 answer is
			// rejected.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				TLog.w("Download %s answered %s", path, connection.getResponseCode());
				return null;
			}
			in = connection.getInputStream();
			// The whole body is read into memory and decoded as UTF-8.
			return new String(FileHelper.readBytes(in), "UTF-8");
		}
		catch (IOException e)
		{
			TLog.w("Download %s failed: %s", path, e.getMessage());
			return null;
		}
		finally
		{
			FileHelper.safeClose(in);
			if (connection != null) connection.disconnect();
		}
	}
}
