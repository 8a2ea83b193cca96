/*
 * Reads named entries from an Eva package through SdkAOFile. Every key is Base64-encoded before
 * the lookup, and text, images and raw bytes are loaded on demand. evaJson supplies the thumb_key
 * used by thumbImage, and font bytes stay in an in-memory map after their first successful load.
 * release drops the SdkAOFile, so it must be the last call made on this object.
 */
package org.lasque.tusdk.eva;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.core.secret.SdkAOFile;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.json.JsonHelper;

/**
 * EvaFile AssetFolder
 */
class TuSdkEvaFile {

	private String filePath;
	private SdkAOFile assetFile; // 图片、字体类资源加载工具
	private HashMap<String,byte[]> fontCache = new HashMap<>();
	public TuSdkEvaFile(String evaFilePath){
		// A null or empty path fails at once with a RuntimeException instead of producing a file
		// object that cannot load anything.
		if(evaFilePath == null || StringHelper.isEmpty(evaFilePath)){
			throw new RuntimeException("EvaFilePath is an illegal parameter.");
		}
		this.filePath = evaFilePath;
		assetFile = new SdkAOFile(evaFilePath, !evaFilePath.startsWith("/storage/"));
	}

	public String getFilePath() {
		return filePath;
	}

	private String encodeKey(String key) {
		return StringHelper.Base64Encode(key);
	}

	public String evaJson() {
		return assetFile.loadText(encodeKey("eva_json"));
	}

	public String dataJson() {
		return assetFile.loadText(encodeKey("data.json"));
	}

	public Bitmap thumbImage() {
		// A missing thumb_key throws JSONException, which is caught here and makes the method
		// return null.
		JSONObject json = JsonHelper.json(evaJson());
		try {
			String thumbKey = json.getString("thumb_key");
			return assetFile.loadImage(encodeKey(thumbKey));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Bitmap loadImage(String key) {
		return assetFile.loadImage(encodeKey(key));
	}

	public Bitmap loadImage(String key,BitmapFactory.Options options) {
		return assetFile.loadImage(encodeKey(key),options);
	}

	public byte[] loadBinary(String key){
		return assetFile.loadBinary(encodeKey(key));
	}

	public byte[] loadFontData(String fontName){
		// The cache key is the encoded name. Null results are not stored, so a missing font is
		// looked up again on each call.
		byte[] data = fontCache.get(encodeKey(fontName));
		if(data == null){
			data = loadBinary(fontName);
			if(data != null){
				fontCache.put(encodeKey(fontName), data);
			}
		}
		return data;
	}
	
	public void release() {
	    if(assetFile != null) assetFile.release();
		assetFile = null;
	}
}
