/*
 * Loads JSON text from a directory and keeps it for later export. Call setResourceDir before
 * loadJson: with no directory set, loadJson fails with EVA_RES_LOAD_ERROR. A directory starting
 * with "/storage/" is read from the file system; any other directory is treated as an asset path.
 */
package org.lasque.tusdk.eva;

import java.io.File;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.utils.FileHelper;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.utils.RawUtils;
import org.lasque.tusdk.utils.TuSdkEvaErrorEnum;
import org.lasque.tusdk.utils.TuSdkEvaException;

/**
 * TuSDK Eva Resources loader
 * JSON文件的读取
 */
public class TuSdkEvaResourceLoader {

    private String resourceDir;
    private String json;

    /**
     * Resource directory is ok.
     *
     * @param resourceDir Resource path cannot be empty.
     */
    public void setResourceDir(String resourceDir) {
        // A blank directory is logged and ignored, so any directory set earlier stays in use.
        if (StringHelper.isBlank(resourceDir)) {
            TLog.e("%s this resource dir is null ", TuSdkEvaResourceLoader.class.getSimpleName());
            return;
        }

        this.resourceDir = resourceDir;
    }

    /**
     * Parse the JSON file.
     * 解析JSON文件
     *
     * @param fileName JSON file name.
     */
    public void loadJson(String fileName) throws TuSdkEvaException {
        try {
            // For example, "/storage/emulated/0/eva" is read as a file, while "eva/demo" is read
            // from the assets.
            if (resourceDir.startsWith("/storage/")) {
                File file = new File(resourceDir + "/" + fileName);
                if (!file.exists()) {
                    throw new TuSdkEvaException(TuSdkEvaErrorEnum.EVA_RES_NOT_FOUND, String.format("%s not find asset", TuSdkEvaResourceLoader.class.getSimpleName()));
                }
                byte[] buffer = FileHelper.getBytesFromFile(file);
                // The bytes are decoded with the platform's default charset.
                json = new String(buffer);
            } else {
                json = RawUtils.readAssetString(TuSdkContext.context(), resourceDir + "/" + fileName);
            }
        } catch (Exception e) {
            TLog.e("%s load json is error ! path  : %s", TuSdkEvaResourceLoader.class.getSimpleName(), resourceDir + "/" + fileName);
            TLog.e(e);
            throw new TuSdkEvaException(TuSdkEvaErrorEnum.EVA_RES_LOAD_ERROR, e.getMessage());
        }
    }

    /**
     * Export the JSON file.
     * 导出JSON文件
     *
     * @return Json export.
     */
    public String exportJson() {
        // If nothing has been loaded, or the file was blank, this returns "" rather than null.
        if (StringHelper.isBlank(json)) {
            TLog.w("%s export native Json", TuSdkEvaResourceLoader.class.getSimpleName());
            return "";
        }
        return json;
    }
}
