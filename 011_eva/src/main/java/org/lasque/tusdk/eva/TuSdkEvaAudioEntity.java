/*
 * Resolves which audio file path the player should read for one audio asset. A path set by the
 * caller takes precedence. Otherwise the asset's bytes are loaded from the owning file and written
 * once to the app temp directory, and that path is cached until the asset is swapped. Setting a
 * path is allowed only for EvaAudio assets that pass the license check, and it notifies the
 * path-update callback.
 */
package org.lasque.tusdk.eva;

import java.io.FileOutputStream;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;

public class TuSdkEvaAudioEntity extends TuSdkEvaBaseEntity
{
    private String audioPath;
    private EvaAudioAsset audioAsset;
    private String cachedAudioPath;

    public TuSdkEvaAudioEntity(TuSdkEvaFile evaFile,EvaAudioAsset audioAsset)
    {
        super(evaFile);
        this.audioAsset = audioAsset;
    }

    public String getAudioPath()
    {
        // The empty string is returned only when there is neither a caller path nor an asset to
        // fall back on.
        if (StringHelper.isBlank(audioPath) && audioAsset == null)
        {
            TLog.w("%s get audio path error !  is blank or audio asset is null !","TuSdkEvaAudioEntity");
            return "";
        }

        if (StringHelper.isBlank(audioPath))
        {
            // A failed write leaves the cache null, so each later call tries the write again.
            if (cachedAudioPath == null)
                cachedAudioPath = writeAudioToTempFile();

            return cachedAudioPath;
        }

        return audioPath;
    }

    private String writeAudioToTempFile()
    {
        // Bytes are read from the owning file under folder plus file name; a null or empty result
        // returns null without touching the disk.
        byte[] audioBytes = file.loadBinary(audioAsset.getDirName()+audioAsset.getFileName());
        if (audioBytes == null || audioBytes.length <= 0) return null;
        try
        {
            // The temp file is named after the asset's folder and file, so assets with the same file
            // name in different folders keep their own files.
            String tempPath = TuSdk.getAppTempPath()+"/"+audioAsset.getDirName().replace('/','_')+audioAsset.getFileName();
            FileOutputStream fos = new FileOutputStream(tempPath);
            try
            {
                fos.write(audioBytes);
                fos.flush();
            }
            finally
            {
                fos.close();
            }
            return tempPath;
        }
        catch (Exception e)
        {
            // Any I/O failure is printed and falls through to the null return below.
            e.printStackTrace();
        }
        return null;
    }

    public void setAudioPath(String audioPath)
    {
        // The type check uses the current asset, so an entity without an asset reports EvaNormal
        // and rejects every path.
        if (getAssetType() != EvaAsset.TuSdkEvaAssetType.EvaAudio)
        {
            TLog.w("%s AssetType is not EvaAudio","TuSdkEvaAudioEntity");
            return;
        }

        if(!SdkValid.shared.evaReplaceAudio())
        {
            TLog.e("You are not allowed to replace audio, please see https://vendor.example");
            return;
        }

        // Once a path is set, getAudioPath stops using the cached temp file; listeners are
        // notified only after the field is stored.
        this.audioPath = audioPath;
        notifyAssetUpdate();
    }

    public EvaAudioAsset getAudioAsset()
    {
        return audioAsset;
    }

    @Deprecated
    public void setAudioAsset(EvaAudioAsset audioAsset)
    {
        this.audioAsset = audioAsset;
        // The next getAudioPath writes the new asset's bytes.
        this.cachedAudioPath = null;
    }

    @Override
    public EvaAsset.TuSdkEvaAssetType getAssetType()
    {
        // Without an asset the entity reports EvaNormal, which setAudioPath treats as not
        // replaceable.
        if (audioAsset == null)
            return EvaAsset.TuSdkEvaAssetType.EvaNormal;

        return audioAsset.getAssetType();
    }

    @Override
    public float getWeight()
    {
        // Weight is the audio asset's start frame, or 0 without one; the base version reads image
        // or video assets, which this entity never sets.
        if (audioAsset == null)
            return 0;

        return audioAsset.getStartFrame();
    }
}
