/*
 * Image-backed entity that lets a caller replace the packaged image with a file on disk, and loads
 * the bitmap from either source. setImagePath checks the path, then the asset type, then SdkValid,
 * in that order. It then stores the path and calls notifyAssetUpdate, so a registered renderer
 * reloads through loadImage. reset clears the replacement, so loadImage falls back to the image
 * inside the TuSdkEvaFile.
 */
package org.lasque.tusdk.eva;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;

public class TuSdkEvaImageEntity extends TuSdkEvaBaseEntity{

	protected Context context;

	protected String imagePath;

	public TuSdkEvaImageEntity(Context context, TuSdkEvaFile file, EvaImageAsset evaImageAsset) {
		super(file);
		this.context = context;
		this.imageAsset = evaImageAsset;

	}

	public void setImagePath(String imagePath) {

		// The path must be non-blank and must exist when this is called; a rejected path leaves
		// any earlier replacement in place.
		if(StringHelper.isBlank(imagePath) || (new File(imagePath)).exists() == false ){
			TLog.w("%s Replace Image Path is invalid ! %s", TuSdkEvaImageEntity.class.getSimpleName(), imagePath);
			return;
		}

		if(getAssetType() != EvaAsset.TuSdkEvaAssetType.EvaOnlyImage){
			TLog.w("%s AssetType is not  EvaOnlyImage.", TuSdkEvaImageEntity.class.getSimpleName());
			return ;
		}
		// When SdkValid.shared.evaReplaceImg() is false, the path is not stored and no listener is
		// notified.
		if (!SdkValid.shared.evaReplaceImg()){
			TLog.e("You are not allowed to replace image, please see https://vendor.example");
			return;
		}
		this.imagePath = imagePath;

		// Runs only after the field is set, so the listener's call to loadImage sees the new path.
		notifyAssetUpdate();
	}

	public Bitmap loadImage(){
		if(StringHelper.isBlank(imagePath)){
			// Same directory-plus-file-name key as resName(); TuSdkEvaFile encodes it before the
			// lookup.
			String key = this.getEvaImageAsset().dirName() + this.getEvaImageAsset().fileName();

			BitmapFactory.Options options = new BitmapFactory.Options();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// inPremultiplied exists from KITKAT (API 19) onward; with it false, colour values
				// are not multiplied by alpha, and older versions decode with the default.
				options.inPremultiplied = false;
			}
			return file.loadImage(key, options);
		}
		if(imagePath.startsWith("/storage/")){
			return BitmapFactory.decodeFile(imagePath);
		}

		return  BitmapFactory.decodeFile(imagePath);
	}
	
	public void reset() {
		this.imagePath = null;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getImagePath() {
		return imagePath;
	}

	public EvaImageAsset getEvaImageAsset() {
		return imageAsset;
	}

	@Override
	public EvaAsset.TuSdkEvaAssetType getAssetType() {
		// With no asset, the entity counts as EvaNormal, so setImagePath rejects it.
		if(imageAsset == null){
			return EvaAsset.TuSdkEvaAssetType.EvaNormal;
		}
		return imageAsset.getAssetType();
	}

}
