/*
 * Supplies a playable file path for an Eva audio slot. getAudioPath prefers a custom path set
 * through setAudioPath. Otherwise it extracts the asset's bytes from the Eva file into the app
 * temp directory once and caches that path. The entity reports the asset's type and uses the
 * asset's start frame as its weight. setAudioPath accepts a path only when the asset is an audio
 * replacement and the SDK permission check allows it.
 */
package org.lasque.tusdk.eva;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;

/**
 * TuSDK Evs audio entity
 *
 */
public class TuSdkEvaAudioEntity extends TuSdkEvaBaseEntity{

    private EvaAudioAsset audioAsset;
    /**
     * Takes priority over the asset whenever it is not blank.
     */
    private String customAudioPath;
    /**
     * Cached extraction result; it stays null after a failed extraction, so the next getAudioPath
     * tries again.
     */
    private String tempAudioPath;

    public TuSdkEvaAudioEntity(TuSdkEvaFile file, EvaAudioAsset audioAsset){
        super(file);
        this.audioAsset = audioAsset;
    }

    /**
     * get audio path
     */
    public String getAudioPath(){
        // With neither a custom path nor an asset there is no file, and an empty string is
        // returned instead of null.
        if(StringHelper.isBlank(customAudioPath) && audioAsset == null){
            TLog.w("%s get audio path error ! " +
                    " is blank or audio asset is null !", TuSdkEvaAudioEntity.class.getSimpleName());
            return "";
        }

        if(StringHelper.isBlank(customAudioPath)){
            if(tempAudioPath == null){
                tempAudioPath = writeAudioToTempFile();
            }

            return tempAudioPath;
        }else{
            return customAudioPath;
        }
    }

    /**
     * Copies the asset bytes into the app temp directory under the asset's folder and file name. Returns null
     * on empty data, a rejected name or an error.
     */
    private String writeAudioToTempFile() {
        // Folder and file name are joined directly, e.g. folder audio/ and file bg.mp3 load
        // audio/bg.mp3 from the Eva file.
        byte[] audioBuffer = this.file.loadBinary(audioAsset.getDirName() + audioAsset.getFileName());
        if(audioBuffer != null && audioBuffer.length > 0){
            try {
                // Named after the asset's folder and file, so assets of the same file name in
                // different folders keep their own files.
                String audioTempPath = TuSdk.getAppTempPath() + "/" + audioAsset.getDirName().replace('/', '_') + audioAsset.getFileName();
                File tempDir = new File(String.valueOf(TuSdk.getAppTempPath()));
                // The temp path is resolved canonically and refused if it ends up outside the temp
                // directory, as a file name like ../x.mp3 would; folder audio/ with file bg.mp3
                // ends in /audio_bg.mp3 and passes.
                if(!isInsideDir(tempDir, new File(audioTempPath))){
                    TLog.w("%s audio file name is invalid : %s", TuSdkEvaAudioEntity.class.getSimpleName(), audioAsset.getFileName());
                    return null;
                }
                // The stream is closed in finally even if the write throws.
                FileOutputStream outputStream = new FileOutputStream(audioTempPath);
                try {
                    outputStream.write(audioBuffer);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                return audioTempPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            return  null;
        }

        return null;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve .. segments; getCanonicalPath can throw IOException, which the
        // caller's catch turns into a null result.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /tmp/app2/x from counting as inside
        // /tmp/app.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * set audio path
     * @param audioPath
     */
    public void setAudioPath(String audioPath) {
        // Refused unless the asset is EvaAudio; a missing asset reads as EvaNormal and is refused
        // too.
        if(getAssetType() != EvaAsset.TuSdkEvaAssetType.EvaAudio){
            TLog.w("%s AssetType is not EvaAudio", TuSdkEvaAudioEntity.class.getSimpleName());
            return;
        }

        if (!SdkValid.shared.evaReplaceAudio()) {
            TLog.e("You are not allowed to replace audio, please see https://vendor.example");
            return;
        }

        // A blank path stored here makes getAudioPath fall back to the extracted asset file;
        // notifyAssetUpdate runs after the new path is stored.
        this.customAudioPath = audioPath;
        notifyAssetUpdate();
    }

    public EvaAudioAsset getAudioAsset(){
        return audioAsset;
    }

    @Deprecated
    public void setAudioAsset(EvaAudioAsset audioAsset){
        this.audioAsset = audioAsset;
        // The next getAudioPath extracts the new asset.
        this.tempAudioPath = null;
    }

    @Override
    public EvaAsset.TuSdkEvaAssetType getAssetType() {
        if(audioAsset == null){
            return EvaAsset.TuSdkEvaAssetType.EvaNormal;
        }
        return audioAsset.getAssetType();
    }

    @Override
    public float getWeight() {
        if(audioAsset == null){
            return 0;
        }
        // Weight is the asset's start frame, or 0 when there is no asset.
        return audioAsset.getStartFrame();
    }

}
