/*
 * Represents a replaceable image asset. A caller may supply an existing file path, which is
 * accepted only for EvaOnlyImage assets that pass the license check, and accepting it notifies the
 * path-update callback. loadImage then decodes either that file, downscaled when its longest side
 * exceeds 2000 pixels, or the asset's own image from the owning file without premultiplied alpha.
 */
package org.lasque.tusdk.eva;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.image.BitmapHelper;

public class TuSdkEvaImageEntity extends TuSdkEvaBaseEntity
{
    protected Context context;
    protected String imagePath;

    public TuSdkEvaImageEntity(Context context,TuSdkEvaFile tuSdkEvaFile,EvaImageAsset imageAsset)
    {
        super(tuSdkEvaFile);
        this.context = context;
        this.imageAsset = imageAsset;
    }
    public void setImagePath(String path)
    {
        // The checks run in order: path, asset type, license. Any failure logs a message and keeps
        // the old path without notifying.
        if (StringHelper.isBlank(path) || !new File(path).exists())
        {
            TLog.w("%s Replace Image Path is invalid ! %s","TuSdkEvaImageEntity",path);
            return;
        }
        if (getAssetType() != EvaAsset.TuSdkEvaAssetType.EvaOnlyImage)
        {
            TLog.w("%s AssetType is not  EvaOnlyImage.","TuSdkEvaImageEntity");
            return;
        }

        if (!SdkValid.shared.evaReplaceImg())
        {
            TLog.e("You are not allowed to replace image, please see https://vendor.example");
            return;
        }
        this.imagePath = path;

        notifyAssetUpdate();
    }

    public Bitmap loadImage()
    {
        if (StringHelper.isBlank(imagePath))
        {
            String path = getEvaImageAsset().dirName() + getEvaImageAsset().fileName();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Premultiplication is turned off only from KitKat up, where the inPremultiplied
            // option exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                options.inPremultiplied = false;

            return file.loadImage(path,options);
        }

        Bitmap bitmap = null;
        if (imagePath.startsWith("/storage/"))
        {
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        else
        {
            bitmap = BitmapFactory.decodeFile(imagePath);
        }

        // The resize is passed a square of the asset's longest side; for example, a 3000x4000
        // photo on a 720x1280 asset gets a 1280x1280 target.
        if (TuSdkSize.create(bitmap).maxSide() > 2000)
            bitmap = BitmapHelper.imageResize(bitmap,TuSdkSize.create(getSize().maxSide()));

        return bitmap;
    }

    public void reset()
    {
        // Clears the replacement so loadImage falls back to the asset image; no callback fires.
        imagePath = null;
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public EvaImageAsset getEvaImageAsset()
    {
        return imageAsset;
    }

    @Override
    public EvaAsset.TuSdkEvaAssetType getAssetType()
    {
        if (imageAsset == null)
            return EvaAsset.TuSdkEvaAssetType.EvaNormal;

        return imageAsset.getAssetType();
    }
}
