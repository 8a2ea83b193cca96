package org.lasque.tusdk.core.network;
// Stand-in for the maker's online filter/sticker store server (not to be had): a small localhost HTTP server
// that serves the packages found in a folder, in the form TuSdkDownloadManger reads.

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 在线商店替身服务
 * Packages are files {@code <root>/<type>/<id>.json}; {@code GET /store/<type>/list} answers the id and
 * "name" of each, {@code GET /store/<type>/<id>} the file itself. Listens on the loopback address only.
 */
public class TuSdkStoreServer
{
	private final File root;
	private HttpServer server;

	/** @param root 包文件夹 */
	public TuSdkStoreServer(File root)
	{
		this.root = root;
	}

	/** 在本机空闲端口启动, 返回下载源地址 */
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/store/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/store";
	}

	/** 停止 */
	public void stop()
	{
		if (server != null) server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String[] parts = exchange.getRequestURI().getPath().substring("/store/".length()).split("/");
		byte[] body = null;
		if (parts.length == 2 && parts[0].matches("[a-z]+"))
		{
			File dir = new File(root, parts[0]);
			if ("list".equals(parts[1])) body = list(dir);
			else if (parts[1].matches("[0-9]+")) body = read(new File(dir, parts[1] + ".json"));
		}
		if (body == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private byte[] list(File dir) throws IOException
	{
		JSONArray array = new JSONArray();
		File[] files = dir.listFiles();
		if (files == null) return array.toString().getBytes("UTF-8");
		Arrays.sort(files);
		try
		{
			for (File file : files)
			{
				String name = file.getName();
				if (!name.matches("[0-9]+\\.json")) continue;
				JSONObject pack = new JSONObject(new String(read(file), "UTF-8"));
				JSONObject entry = new JSONObject();
				entry.put("id", Long.parseLong(name.substring(0, name.length() - 5)));
				entry.put("name", pack.optString("name"));
				array.put(entry);
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		return array.toString().getBytes("UTF-8");
	}

	private static byte[] read(File file) throws IOException
	{
		if (!file.isFile()) return null;
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] data = new byte[(int) file.length()];
			int off = 0, len;
			while (off < data.length && (len = in.read(data, off, data.length - off)) > 0) off += len;
			return data;
		}
		finally
		{
			in.close();
		}
	}
}
