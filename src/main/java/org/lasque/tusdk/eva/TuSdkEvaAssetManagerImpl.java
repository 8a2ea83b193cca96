/*
 * Loads an Eva template and keeps one render object per image, video and audio asset id, plus text
 * entities keyed by reference id. load() passes the template's JSON and the mNativePtr handle to
 * nativeParsing. The export methods take lists of asset ids and pre-build the queues of
 * replaceable entities, which callers can fill with their own media; exportCompleted then fires
 * onPrepareLoad. loadImage, loadVideo, loadAudio and loadText create or reuse a render or entity,
 * reuse a queued replacement entity when one matches, and report load progress. draw, play, seek,
 * pause and flush pass each call on to the renders in mEvaRenderMap, and reset and release tear
 * them down.
 */
package org.lasque.tusdk.eva;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.media.codec.audio.TuSdkAudioInfo;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.JVMUtils;
import org.lasque.tusdk.core.utils.StringHelper;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.TuSdkDecodecPatch;
import org.lasque.tusdk.core.utils.TuSdkDecodecPatch.CodecType;
import org.lasque.tusdk.eva.event.TuSdkEvaErrorCallback;
import org.lasque.tusdk.eva.structure.TuSdkEvaEntityQueue;
import org.lasque.tusdk.utils.TuSdkEvaEmptyBufferCache;
import org.lasque.tusdk.utils.TuSdkEvaException;

/**
 * Eva 资源加载
 */
public class TuSdkEvaAssetManagerImpl implements TuSdkEvaAssetManager,TuSdkEvaErrorCallback {
    private static final String TAG = "TuSdkEvaAssetManagerImpl";
    /**
     * Handle passed to nativeParsing and releaseNative; release only frees it when it is nonzero.
     */
    private long mNativePtr;
    /**
     * Exposed through getFrameRate and getDuration.
     */
    private float mFrameRate;
    private float mDuration;
    private AssetManager mAssetManager;
    private TuSdkEvaFile mEvaFile;
    /**
     * Starts at High; setDisplayQuality ignores null, so this is never null. It is read by
     * exportInputSize and copied into the manager that createSelf builds.
     */
    private TuSdkEvaDisplaySizeCalc.DisplayQuality mDisplayQuality = TuSdkEvaDisplaySizeCalc.DisplayQuality.High;
    /**
     * Stays 0x0 until exportInputSize computes a size from the display quality.
     */
    private TuSdkSize mInputSize = TuSdkSize.create(0,0);
    private TuSdkEvaAssetLoadCallback mLoadCallback;
    private TuSdkEvaErrorCallback mErrorCallback;
    private TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback mAudioDecodecCallback;
    /**
     * Set from the array lengths in exportImage and exportVideo. Their sum is the denominator of
     * the load progress in notifyAssetLoadProgress.
     */
    private int mEvaImageTotalCount;
    private int mEvaVideoTotalCount;
    /**
     * key fid
     */
    private HashMap<String,TuSdkEvaRender> mEvaRenderMap = new HashMap<>();

    /**
     * key fid
     */
    private HashMap<String,TuSdkEvaImageEntity> mEvaImageMap = new HashMap<>();

    /**
     * key fid
     */
    private HashMap<String,TuSdkEvaVideoEntity> mEvaVideoMap = new HashMap<>();


    /**
     * key refid
     */
    private HashMap<String,TuSdkEvaTextEntity> mEvaTextMap = new HashMap<>();

    /**
     * Queues of entities whose content can be swapped by the caller. Export and load methods add
     * to them, the getReplace*List methods hand them out, and lookups match entries by fid so an
     * asset id is queued at most once.
     */
    private TuSdkEvaEntityQueue<TuSdkEvaAudioEntity> mEvaAudioList = new TuSdkEvaEntityQueue<>();
    private TuSdkEvaEntityQueue<TuSdkEvaImageEntity> mEvaImageList = new TuSdkEvaEntityQueue<>();
    private TuSdkEvaEntityQueue<TuSdkEvaVideoEntity> mEvaVideoList = new TuSdkEvaEntityQueue<>();
    private TuSdkEvaEntityQueue<TuSdkEvaTextEntity> mEvaTextList = new TuSdkEvaEntityQueue<>();
    /**
     * Alpha videos are kept apart from mEvaVideoList so they always get an alpha-aware render and
     * are copied by their own loop in createSelf.
     */
    private TuSdkEvaEntityQueue<TuSdkEvaVideoEntity> mEvaAlphaVideoList = new TuSdkEvaEntityQueue<>();

    /**
     * Tasks queued by runOnDraw and run at the start of the next draw, on the thread that calls
     * draw.
     */
    private final BlockingQueue<Runnable> mRunOnDraw;
    /**
     * Read only when a video render is created, so changing it through setUseDecodecType affects
     * renders built afterwards, not existing ones.
     */
    private TuSdkDecodecPatch.CodecType codecType = TuSdkDecodecPatch.getUseageCodecType();

    //是否使用软音频渲染 默认不使用
    private boolean isUseSoftAudioRender = false;


    public TuSdkEvaAssetManagerImpl(String path) {
        this(new TuSdkEvaFile(path));
    }

    /**
     * Package-private so createSelf can build a second manager over the same TuSdkEvaFile.
     * initNative runs last, after the queue and asset manager are set. TuSdkContext.context() must
     * be usable when this runs.
     */
    TuSdkEvaAssetManagerImpl(TuSdkEvaFile evaFile){
        mEvaFile = evaFile;
        mRunOnDraw = new LinkedBlockingQueue<>();
        mAssetManager = TuSdkContext.context().getAssets();
        initNative();
    }

    /**
     * 返回Assets
     * @return
     */
    @Override
    public AssetManager getAssetManager() {
        return mAssetManager;
    }

    /**
     * 设置渲染分辨率
     * @param quality
     */
    public void setDisplayQuality(TuSdkEvaDisplaySizeCalc.DisplayQuality quality){
        // A null quality is ignored and the previous value stays.
        if(quality == null) return;
        mDisplayQuality = quality;
    }

    /**
     * 显示缓冲分辨率
     * @return
     */
    public TuSdkEvaDisplaySizeCalc.DisplayQuality getDisplayQuality(){
        return mDisplayQuality;
    }

    /**
     * 加载Eva数据
     */
    @Override
    public void load() {
        // Depends on the constructor having already called initNative, because mNativePtr is
        // passed as-is.
        String json = exportJson();
        nativeParsing(mNativePtr,json);
    }

    /**
     * 缩略图
     * @return
     */
    @Override
    public Bitmap thumbImage() {
        return mEvaFile.thumbImage();
    }

    /**
     * 返回Json数据
     * @return
     */
    @Override
    public String exportJson(){
        return mEvaFile.dataJson();
    }

    /**
     * 返回输入的显示的分辨率
     * @return
     */
    @Override
    public  TuSdkSize getInputSize(){
        return mInputSize;
    }

    /**
     * 设置音频解码回调
     * @param audioDecodecCallback 音频解码回调
     */
    @Override
    public void setAudioDecodecCallback(TuSdkEvaAssetManager.TuSdKEvaAudioDecodecCallback audioDecodecCallback) {
        // Stored so that audio renders created later by loadAudio get the callback too. It is also
        // pushed onto any audio renders that already exist, both hardware and soft ones.
        mAudioDecodecCallback = audioDecodecCallback;
        if (mEvaRenderMap == null){
            return;
        }
        for (String key : mEvaRenderMap.keySet()) {
            if (mEvaRenderMap.get(key) instanceof TuSdkEvaAudioRender) {
                ((TuSdkEvaAudioRender) mEvaRenderMap.get(key)).setAudioDecodecCallback(mAudioDecodecCallback);
            }
            if (mEvaRenderMap.get(key) instanceof TuSdkEvaSoftAudioRender) {
                ((TuSdkEvaSoftAudioRender) mEvaRenderMap.get(key)).setAudioDecodecCallback(mAudioDecodecCallback);
            }
        }

    }
    /**
     * 设置错误回调
     * @param errorCallback
     */
    public void setErrorCallback(TuSdkEvaErrorCallback errorCallback){
     // Renders are given this manager as their error callback, so their errors arrive in onError
     // and are forwarded here.
     mErrorCallback = errorCallback;

    }

    /**
     * 错误
     * @param e
     */
    @Override
    public void onError(TuSdkEvaException e) {
        // With no callback set, the error is dropped.
        if(mErrorCallback != null){
            mErrorCallback.onError(e);
        }
    }

    /**
     * 需要替换图片列表
     * @return
     */
    @Override
    public TuSdkEvaEntityQueue<TuSdkEvaImageEntity> getReplaceImageList() {
        // Returns the live queue, not a copy. Entries a caller edits here are the ones loadImage
        // later finds through getReplaceImageEntity.
        return mEvaImageList;
    }

    /**
     * 需要替换视频列表
     * @return
     */
    @Override
    public TuSdkEvaEntityQueue<TuSdkEvaVideoEntity> getReplaceVideoList() {
        return mEvaVideoList;
    }

    /**
     * 需要替换文本列表
     * @return
     */
    @Override
    public TuSdkEvaEntityQueue<TuSdkEvaTextEntity> getReplaceTextList() {
        return mEvaTextList;
    }

    /**
     * 需要替换音频列表
     * @return
     */
    @Override
    public TuSdkEvaEntityQueue<TuSdkEvaAudioEntity> getReplaceAudioList() {
        return mEvaAudioList;
    }

    /**
     * 需要替换的alpha视频列表
     * @return
     */
    @Override
    public TuSdkEvaEntityQueue<TuSdkEvaVideoEntity> getReplaceAlphaVideoList() {

            return mEvaAlphaVideoList;

    }

    /**
     * 获取音频 信息
     * @return
     */
    @Override
    public TuSdkAudioInfo getInputAudioInfo(){
        // An empty audio queue, meaning no replaceable audio, gives null after logging.
        if (mEvaAudioList == null || mEvaAudioList.size()==0){
            TLog.e("Audio is null !!!");
            return null;
        }
        // Looks up the render by the fid of the first queued audio entity. If loadAudio has not
        // run for that asset yet, the lookup gives null, neither instanceof check matches, and the
        // method returns null.
        TuSdkEvaRender render = mEvaRenderMap.get(mEvaAudioList.getQueue().peek().getAudioAsset().getFid());
        if(render instanceof TuSdkEvaAudioRender){
            return ((TuSdkEvaAudioRender) render).getAudioInfo();
        }
        if(render instanceof TuSdkEvaSoftAudioRender){
            return ((TuSdkEvaSoftAudioRender) render).getAudioInfo();
        }
        return null;
    }


    /**
     * 设置使用解码的类型
     */
    @Override
    public void setUseDecodecType(TuSdkDecodecPatch.CodecType codecType) {
        // Only renders created after this call use the new type; existing renders keep their
        // codec.
        this.codecType = codecType;
    }

    /**
     * 设置是否使用 软音频渲染
     * @param useSoftAudioRender the useSoftAudioRender to set
     */
    @Override
    public void setUseSoftAudioRender(boolean useSoftAudioRender) {
        // Read by loadAudio and createSelf when they choose between TuSdkEvaSoftAudioRender and
        // TuSdkEvaAudioRender.
        this.isUseSoftAudioRender = useSoftAudioRender;
    }

    //region 加载素材文件
    @Override
    public void setAssetLoadCallback(TuSdkEvaAssetLoadCallback loadCallback) {
        mLoadCallback = loadCallback;
    }

    /**
     * 进行绘制
     * @param forceUpdate
     */
    public void draw(boolean forceUpdate,TuSdkEvaReceiver receiver){
        // Queued tasks run first, so any state change posted through runOnDraw takes effect before
        // this frame's renders draw.
        runPendingOnDrawTasks();
        try {
            // HashMap iteration order is unspecified, so renders draw in no fixed order. An
            // exception from one render is logged and skips the remaining renders for this frame.
            for (String key : mEvaRenderMap.keySet()) {
                TuSdkEvaRender rd = mEvaRenderMap.get(key);
                if (rd instanceof TuSdkEvaAudioRender) {
                    rd.draw(forceUpdate,receiver);
                }else if(rd instanceof TuSdkEvaSoftAudioRender){
                    rd.draw(forceUpdate,receiver);
                }else{
                    rd.draw(forceUpdate,receiver);
                }
            }
        }catch (Exception e){
            TLog.e("%s : %s",TAG,e);
        }
    }

    /**
     * 恢复播放
     */
    public void play(){
        // Audio renders are resumed and video renders are played. Image renders have no playback
        // state and are passed over.
        for (String key : mEvaRenderMap.keySet()) {
            TuSdkEvaRender rd = mEvaRenderMap.get(key);
            if (rd != null && rd instanceof TuSdkEvaAudioRender) {
                ((TuSdkEvaAudioRender) rd).resume();
            }else if(rd instanceof TuSdkEvaSoftAudioRender){
                ((TuSdkEvaSoftAudioRender)rd).resume();
            }else if(rd instanceof TuSdkEvaVideoRender){
                ((TuSdkEvaVideoRender) rd).play();
            }else if(rd instanceof TuSdkEvaSoftVideoRender){
                ((TuSdkEvaSoftVideoRender) rd).play();
            }
        }
    }
    /**
     * 定位
     * @param firstTime
     */
    public void seek(long firstTime){
        // Moves audio and video renders to the same position. Each render type is checked
        // separately, and image renders are left alone.
        for (String key : mEvaRenderMap.keySet()) {
            TuSdkEvaRender rd = mEvaRenderMap.get(key);
            if (rd instanceof TuSdkEvaAudioRender) {
                ((TuSdkEvaAudioRender) rd).seek(firstTime);
            }
            if(rd instanceof TuSdkEvaSoftAudioRender){
                ((TuSdkEvaSoftAudioRender) rd).seek(firstTime);
            }
            if (rd instanceof TuSdkEvaVideoRender) {
                ((TuSdkEvaVideoRender) rd).seek(firstTime);
            }
            if (rd instanceof TuSdkEvaSoftVideoRender) {
                ((TuSdkEvaSoftVideoRender) rd).seek(firstTime);
            }
        }
    }

    /**
     * 定位
     * @param firstTime
     */
    public void seekVideo(long firstTime){
        // Like seek, but audio renders keep their current position.
        for (String key : mEvaRenderMap.keySet()) {
            TuSdkEvaRender rd = mEvaRenderMap.get(key);
            if (rd instanceof TuSdkEvaVideoRender) {
                ((TuSdkEvaVideoRender) rd).seek(firstTime);
            }
            if (rd instanceof TuSdkEvaSoftVideoRender) {
                ((TuSdkEvaSoftVideoRender) rd).seek(firstTime);
            }
        }
    }
    /**
     * 暂停播放
     */
    public void pause(){
        // Only audio renders are paused; video renders receive no call here.
        for (String key : mEvaRenderMap.keySet()) {
            TuSdkEvaRender rd = mEvaRenderMap.get(key);
            if (rd != null && rd instanceof TuSdkEvaAudioRender) {
                ((TuSdkEvaAudioRender) rd).pause();
            }else if(rd instanceof TuSdkEvaSoftAudioRender){
                ((TuSdkEvaSoftAudioRender) rd).pause();
            }
        }
    }

    /**
     * 刷新数据
     */
    public void flush(){

        // Only audio renders are flushed.
        for (String key : mEvaRenderMap.keySet()) {
            TuSdkEvaRender rd = mEvaRenderMap.get(key);
            if (rd != null && rd instanceof TuSdkEvaAudioRender) {
                ((TuSdkEvaAudioRender) rd).flush();
            }else if(rd instanceof TuSdkEvaSoftAudioRender){
                ((TuSdkEvaSoftAudioRender) rd).flush();
            }
        }
    }

    /**
     * Drains the queue until it is empty. An interrupt while taking a task is logged and the loop
     * goes on.
     */
    protected void runPendingOnDrawTasks() {
        while (!mRunOnDraw.isEmpty()) {
            try {
                mRunOnDraw.take().run();
            } catch (InterruptedException e) {
                TLog.e(e, "SelesOutput: %s", this.getClass());
            }
        }
    }

    /**
     * Lets callers tell whether work is waiting for the next draw.
     */
    protected boolean isOnDrawTasksEmpty() {
        return mRunOnDraw.isEmpty();
    }
    /**
     * 在下次绘制的时候调用
     * @param runnable
     */
    protected void runOnDraw(final Runnable runnable) {
        // A null task is ignored and nothing is queued.
        if(runnable == null)
            return;

        // Adds under the queue's own lock; runPendingOnDrawTasks does not take this lock while
        // draining.
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }
    /**
     * 重置资源
     */
    @Override
    public void reset() {
        // Calls release only on audio renders; image and video renders are dropped from the map by
        // clear. The replace queues are kept, so entities the caller filled are found again when
        // assets reload.
        _releaseRender();
        mEvaRenderMap.clear();
        mEvaImageMap.clear();
        mEvaVideoMap.clear();
        mEvaTextMap.clear();
    }
    /**
     * Releases audio renders (hardware and soft) and removes them from the map.
     */
    private void _releaseRender(){
        if(mEvaRenderMap == null || mEvaRenderMap.size() == 0) return;
        // Keys are collected during the walk and removed afterwards, because removing from a
        // HashMap while iterating its keySet with a for-each throws
        // ConcurrentModificationException.
        Iterator<String> iter = mEvaRenderMap.keySet().iterator();
        List<String> audioList = new ArrayList<>();
        while (iter.hasNext()) {
            String key = iter.next();
            TuSdkEvaRender render = mEvaRenderMap.get(key);
            if(render == null) continue;
            // 释放音频渲染（硬解与软解）
            if (render instanceof TuSdkEvaAudioRender || render instanceof TuSdkEvaSoftAudioRender){
                render.release();
                audioList.add(key);
            }

        }
        // 遍历结束后再移除
        for(String fid:audioList){
            mEvaRenderMap.remove(fid);
        }
    }
    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Audio renders are released and removed first, so the loop below releases only the
        // remaining image and video renders.
        _releaseRender();
        if (mEvaRenderMap != null && mEvaRenderMap.size() != 0) {
            for (String key : mEvaRenderMap.keySet()) {
                mEvaRenderMap.get(key).release();
            }
        }
        mEvaVideoMap.clear();
        mEvaImageMap.clear();
        mEvaTextMap.clear();
        TLog.e("[error] releaseNative");
        // The native handle is only released when it is nonzero.
        if(mNativePtr != 0){
            releaseNative(mNativePtr);
        }
        // Also clears the shared empty-buffer cache and asks for a garbage collection.
        TuSdkEvaEmptyBufferCache.clearCache();
        JVMUtils.runGC();
    }

    /**
     * Returns the texture value from loadToTexture for the image slot id, widened from int to
     * long. If a render already exists under nativeFid(id), it is reused and no new progress is
     * reported.
     */
    public long loadImage(long id) {
        TuSdkEvaRender render = null;
        if (mEvaRenderMap.get(EvaImageAsset.nativeFid(id)) != null) {
            render =  mEvaRenderMap.get(EvaImageAsset.nativeFid(id));
            return render.loadToTexture();
        }
        EvaImageAsset evaImageAsset = new EvaImageAsset(id);
        render = null;
        // Image slots that are replaced by video, by a video image, or that are alpha videos get a
        // video render instead of an image render.
        if (evaImageAsset.isReplaceVideo() || evaImageAsset.isReplaceVideoImage() || evaImageAsset.isAlphaVideo()) {
            TuSdkEvaVideoEntity videoEvaEntity = null;
            if(evaImageAsset.isAlphaVideo()){
                // Alpha slots look only in the alpha queue and other slots only in mEvaVideoList,
                // so an entity queued by exportImage with a caller's media is reused here.
                videoEvaEntity  = getReplaceAlphaVideoEntity(evaImageAsset);
            }else{
                videoEvaEntity  = getReplaceVideoEntity(evaImageAsset);
            }
            // With no queued entity, a new one is built. It is queued only when the asset is
            // replaceable, or as an alpha video when it is not replaceable but is alpha.
            if (videoEvaEntity == null) {
                videoEvaEntity = new TuSdkEvaVideoEntity(mEvaFile);
                videoEvaEntity.imageAsset = evaImageAsset;
                if(evaImageAsset.isReplace()){
                    mEvaVideoList.add(videoEvaEntity);
                }else if(evaImageAsset.isAlphaVideo()){
                    mEvaAlphaVideoList.add(videoEvaEntity);
                }
            }
            /**
             * 系统硬解  硬件加速渲染
             * FFMPEG软解  硬件加速 渲染
             */
            if (codecType == CodecType.HW_FFDeCodec || codecType == CodecType.SW_FFDeCodec || evaImageAsset.isAlphaVideo()) {
                // The soft render is used for both FFmpeg decode types and for every alpha video
                // whatever the codec type. It runs a software codec only when the type is
                // SW_FFDeCodec.
                render = new TuSdkEvaSoftVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_FFDeCodec);
                if(evaImageAsset.isAlphaVideo()){
                    ((TuSdkEvaSoftVideoRender) render).setEvaAlphaVideoEntity(videoEvaEntity.getAlphaVideoDirection(),videoEvaEntity);
                }else{
                    ((TuSdkEvaSoftVideoRender) render).setEvaVideoEntity(videoEvaEntity);
                }

            } else {
                // The system-codec render uses a software codec only when the type is
                // SW_MediaCodec.
                render = new TuSdkEvaVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_MediaCodec);
                if(evaImageAsset.isAlphaVideo()){
                    ((TuSdkEvaVideoRender) render).setEvaAlphaVideoEntity(videoEvaEntity.getAlphaVideoDirection(),videoEvaEntity);
                }else {
                    ((TuSdkEvaVideoRender) render).setEvaVideoEntity(videoEvaEntity);
                }
            }
            // Render errors are routed through onError to the caller's error callback.
            render.setErrorCallback(this);
            // The entity is recorded under the asset's fid, while the render is stored below under
            // nativeFid(id).
            mEvaVideoMap.put(evaImageAsset.fid(), videoEvaEntity);
        } else {
            // Plain image slots get an image render bound to a queued entity when one matches by
            // fid.
            render = new TuSdkEvaImageRender();
            render.setErrorCallback(this);
            TuSdkEvaImageEntity evaEntity = getReplaceImageEntity(evaImageAsset);
            if (evaEntity == null) {
                evaEntity = new TuSdkEvaImageEntity(TuSdkContext.context(), mEvaFile, evaImageAsset);
                // Only assets flagged as replaceable by image alone are queued for the caller.
                if(evaImageAsset.isOnlyReplaceImage()){
                    mEvaImageList.add(evaEntity);
                }
            }
            ((TuSdkEvaImageRender) render).setImageEntity(evaEntity);
            mEvaImageMap.put(evaImageAsset.fid(), evaEntity);
        }
        // The render is stored before loading, so a second call for the same id takes the cached
        // path at the top.
        mEvaRenderMap.put(EvaImageAsset.nativeFid(id), render);
        int result =  render.loadToTexture();
        // Progress is reported only when a new image or video render is created, never on a cache
        // hit.
        notifyAssetLoadProgress();
        return result;
    }


    /**
     * 加载视频纹理
     * @param id
     * @return
     */
    public long loadVideo(long id) {
        // Video counterpart of loadImage. It returns the texture value from loadToTexture and
        // reuses an existing render found under nativeFid(id).
        TuSdkEvaRender render = null;
        //存在直接加载
        if (mEvaRenderMap.get(EvaVideoAsset.nativeFid(id)) != null) {
            render =  mEvaRenderMap.get(EvaVideoAsset.nativeFid(id));
            return render.loadToTexture();
        }
        EvaVideoAsset evaVideoAsset = new EvaVideoAsset(id);
        TuSdkEvaVideoEntity videoEvaEntity = null;
        render = null;
        // Unlike loadImage, a video asset that only replaces its image also goes through the
        // replaceable path.
        if (evaVideoAsset.isReplaceVideo() || evaVideoAsset.isReplaceVideoImage() || evaVideoAsset.isAlphaVideo()|| evaVideoAsset.isOnlyReplaceImage()) {
            if(evaVideoAsset.isAlphaVideo()){
                videoEvaEntity  = getReplaceAlphaVideoEntity(evaVideoAsset);
            }else{
                videoEvaEntity  = getReplaceVideoEntity(evaVideoAsset);
            }
            if (videoEvaEntity == null) {
                videoEvaEntity = new TuSdkEvaVideoEntity(mEvaFile);
                videoEvaEntity.videoAsset = evaVideoAsset;
                // Alpha videos go only to the alpha queue, even when they are flagged as
                // replaceable.
                if(evaVideoAsset.isReplace() && !evaVideoAsset.isAlphaVideo()){
                    mEvaVideoList.add(videoEvaEntity);
                }else if(evaVideoAsset.isAlphaVideo()){
                    mEvaAlphaVideoList.add(videoEvaEntity);
                }
            }
            // Same codec rule as loadImage: FFmpeg types and every alpha video use the soft
            // render.
            if (codecType == CodecType.HW_FFDeCodec || codecType == CodecType.SW_FFDeCodec || evaVideoAsset.isAlphaVideo()) {
                render = new TuSdkEvaSoftVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_FFDeCodec);
                if(evaVideoAsset.isAlphaVideo()){
                    ((TuSdkEvaSoftVideoRender) render).setEvaAlphaVideoEntity(videoEvaEntity.getAlphaVideoDirection(),videoEvaEntity);
                }else  {
                    ((TuSdkEvaSoftVideoRender) render).setEvaVideoEntity(videoEvaEntity);
                }


            } else {
                render = new TuSdkEvaVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_MediaCodec);
                if(evaVideoAsset.isAlphaVideo()){
                    ((TuSdkEvaVideoRender) render).setEvaAlphaVideoEntity(videoEvaEntity.getAlphaVideoDirection(),videoEvaEntity);
                }else {
                    ((TuSdkEvaVideoRender) render).setEvaVideoEntity(videoEvaEntity);
                }
            }
            render.setErrorCallback(this);
            mEvaVideoMap.put(evaVideoAsset.fid(), videoEvaEntity);
        } else {
            // Non-replaceable video gets a fresh entity that is not queued, and alpha handling is
            // not needed on this path.
            videoEvaEntity = new TuSdkEvaVideoEntity(mEvaFile);
            videoEvaEntity.videoAsset = evaVideoAsset;
            if (codecType == CodecType.HW_FFDeCodec || codecType == CodecType.SW_FFDeCodec) {
                render = new TuSdkEvaSoftVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_FFDeCodec);
                ((TuSdkEvaSoftVideoRender) render).setEvaVideoEntity(videoEvaEntity);

            } else {
                render = new TuSdkEvaVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_MediaCodec);
                ((TuSdkEvaVideoRender) render).setEvaVideoEntity(videoEvaEntity);
            }
            render.setErrorCallback(this);
            mEvaVideoMap.put(evaVideoAsset.fid(), videoEvaEntity);
        }
        // As in loadImage, the render is stored before loading so later calls reuse it.
        mEvaRenderMap.put(EvaVideoAsset.nativeFid(id), render);
        int result =  render.loadToTexture();
        notifyAssetLoadProgress();
        return result;
    }


    /**
     * Progress counts every non-audio render in the map against the exported totals. For example,
     * 3 images and 2 videos give a total of 5; the fourth render gives 4/5 = 0.8, and the fifth
     * gives 1.0 and fires onLoaded. Because this runs after each new render, onLoaded fires again
     * on any later new render while the ratio stays at or above 1.
     */
    private void notifyAssetLoadProgress(){
        if(mLoadCallback == null) return;
        // If nothing was exported, the total is 0 and the float division below gives Infinity once
        // a render exists, so onLoaded fires right away.
        int total = mEvaImageTotalCount +  mEvaVideoTotalCount;
        // Audio renders share the map but are not counted in the total.
        int loaded = 0;
        for (TuSdkEvaRender render : mEvaRenderMap.values()) {
            // Audio renders share the map but are not part of the total, so they are not counted.
            if (!(render instanceof TuSdkEvaAudioRender || render instanceof TuSdkEvaSoftAudioRender)) loaded++;
        }
        float currentProgress = loaded / (float)total;
        mLoadCallback.onLoadProgerssChanged(currentProgress);
        if(currentProgress >= 1.0f){
            mLoadCallback.onLoaded();
        }

    }
    /**
     * 获取编辑模式的图片数据(返回空，Java层直接处理)
     * @param imageAsset
     * @return
     */
    private TuSdkEvaImageEntity getReplaceImageEntity(EvaImageAsset imageAsset){
        // Linear search by fid through the replaceable image queue; gives null when no entry
        // matches.
        for(TuSdkEvaImageEntity imageEvaEntity: getReplaceImageList()){
            if(imageAsset.fid().equals(imageEvaEntity.getEvaImageAsset().fid())) return imageEvaEntity;
        }
        return null;
    }

    /**
     * 获取编辑模式的视频数据(返回空，Java层直接处理)
     * @param imageAsset
     * @return
     */
    private TuSdkEvaVideoEntity getReplaceVideoEntity(EvaImageAsset imageAsset){
        // Entries built from video assets have no imageAsset and are skipped, so image ids only
        // match image-backed entities.
        for(TuSdkEvaVideoEntity videoEvaEntity: getReplaceVideoList()){
            if(videoEvaEntity.imageAsset == null) continue;
            if(imageAsset.fid().equals(videoEvaEntity.imageAsset.fid())){
                return videoEvaEntity;
            }
        }
        return null;
    }


    /**
     * 获取编辑模式的透明视频（视频） 数据(返回空，Java层直接处理)
     * @param imageAsset
     * @return
     */
    private TuSdkEvaVideoEntity getReplaceAlphaVideoEntity(EvaImageAsset imageAsset){
        // Same matching as getReplaceVideoEntity, but over the alpha video queue.
        for(TuSdkEvaVideoEntity videoEvaEntity: getReplaceAlphaVideoList()){
            if(videoEvaEntity.imageAsset == null) continue;
            if(imageAsset.fid().equals(videoEvaEntity.imageAsset.fid())){
                return videoEvaEntity;
            }
        }
        return null;
    }

    /**
     * 获取编辑模式的视频数据(返回空，Java层直接处理)
     * @param videoAsset
     * @return
     */
    private TuSdkEvaVideoEntity getReplaceVideoEntity(EvaVideoAsset videoAsset){
        // Overload for video assets; image-backed entries are skipped because their videoAsset is
        // null.
        for(TuSdkEvaVideoEntity videoEvaEntity: getReplaceVideoList()){
            if(videoEvaEntity.videoAsset == null) continue;
            if(videoAsset.fid().equals(videoEvaEntity.videoAsset.fid())){
                return videoEvaEntity;
            }
        }
        return null;
    }

    /**
     * 获取编辑模式的视频数据(返回空，Java层直接处理)
     * @param videoAsset
     * @return
     */
    private TuSdkEvaVideoEntity getReplaceAlphaVideoEntity(EvaVideoAsset videoAsset){
        // Matches video-backed entries in the alpha queue by fid.
        for(TuSdkEvaVideoEntity videoEvaEntity: getReplaceAlphaVideoList()){
            if(videoEvaEntity.videoAsset == null) continue;
            if(videoAsset.fid().equals(videoEvaEntity.videoAsset.fid())){
                return videoEvaEntity;
            }
        }
        return null;
    }
    /**
     * 加载音频数据
     * @param audioId
     */
    public void loadAudio(long audioId) {
        // Creates the render for an audio asset once, keyed by getFid(). Repeat calls for the same
        // id do nothing, no texture is loaded, and load progress is not reported.
        EvaAudioAsset evaAudioAsset = new EvaAudioAsset(audioId);
        TuSdkEvaRender render = null;
        if (mEvaRenderMap.get(evaAudioAsset.getFid()) == null) {
            TuSdkEvaAudioEntity evaEntity = getReplaceAudioEntity(evaAudioAsset);
            if (evaEntity == null) {
                evaEntity = new TuSdkEvaAudioEntity(mEvaFile, evaAudioAsset);
                // Only replaceable audio is queued, so getInputAudioInfo and createSelf only ever
                // see replaceable tracks.
                if (evaAudioAsset.isReplace()) {
                    mEvaAudioList.add(evaEntity);
                }
            }
            // The current mAudioDecodecCallback, possibly null, is passed to the new render. A
            // later setAudioDecodecCallback updates it.
            if (isUseSoftAudioRender) {
                render = new TuSdkEvaSoftAudioRender();
                render.setErrorCallback(this);
                ((TuSdkEvaSoftAudioRender) render).setAudioEntity(evaEntity);
                ((TuSdkEvaSoftAudioRender) render).setAudioDecodecCallback(mAudioDecodecCallback);
            } else {
                render = new TuSdkEvaAudioRender();
                render.setErrorCallback(this);
                ((TuSdkEvaAudioRender) render).setAudioEntity(evaEntity);
                ((TuSdkEvaAudioRender)render).setAudioDecodecCallback(mAudioDecodecCallback);
            }
            mEvaRenderMap.put(evaAudioAsset.getFid(), render);
        }
    }

    /**
     * 获取编辑模式的音频数据(返回空，Java层直接处理)
     * @param audioAsset
     * @return
     */
    private TuSdkEvaAudioEntity getReplaceAudioEntity(EvaAudioAsset audioAsset){
        for(TuSdkEvaAudioEntity audioEvaEntity: getReplaceAudioList()){
            if(audioAsset.getFid().equals(audioEvaEntity.getAudioAsset().getFid())){
                return audioEvaEntity;
            }
        }
        return null;
    }

    /**
     * 获取字体
     * @param fontName
     * @return
     */
    public byte[] loadEvaFont(String fontName){
        // A missing font gives an empty array rather than null, so callers always get an array.
        byte[] data = mEvaFile.loadFontData(fontName);
        if(data == null){
            return new byte[0];
        }
        return data;
    }

    /**
     * 加载文本
     * @param textId
     * @return
     */
    public String loadText(long textId){
        // The cache is checked by the refid taken from the native id, before any EvaTextAsset is
        // built. A repeat call returns the cached entity's text.
        TuSdkEvaTextEntity textEntity = mEvaTextMap.get(EvaTextAsset.getRefidFromNative(textId));
        if(textEntity == null){
            EvaTextAsset textAsset = new EvaTextAsset(textId);
            // Reuses a text entity queued by exportText, so replacement text the caller set on it
            // is what gets displayed.
            textEntity = getReplaceTextEntity(textAsset);
            if(textEntity == null){
                textEntity = new TuSdkEvaTextEntity(textAsset);
                // Only replaceable text is added to the queue the caller can edit.
                if(textEntity.isReplace()){
                    mEvaTextList.add(textEntity);
                }
            }
            mEvaTextMap.put(textAsset.getRefid(),textEntity);
        }
        // Returns the entity's display text, which may be the caller's replacement rather than the
        // template's text.
        return textEntity.getDisplayText();
    }

    /**
     * 获取编辑模式的文本数据(返回空，Java层直接处理)
     * @param textAsset
     * @return
     */
    private TuSdkEvaTextEntity getReplaceTextEntity(EvaTextAsset textAsset){
        for(TuSdkEvaTextEntity textEvaEntity: getReplaceTextList()){
            if(textAsset.getRefid().equals(textEvaEntity.textAsset.getRefid())){
                return textEvaEntity;
            }
        }
        return null;
    }
    /**
     * 是否需要更新
     * @param fid
     * @return
     */
    public boolean isNeedUpdate(String fid){
        // True when fid belongs to a replaceable video entity or to any alpha video entity.
        // Image-backed entities are matched by imageAsset fid, and the rest by videoAsset fid.
        // Plain image replacements and text always give false.
        for(TuSdkEvaVideoEntity entity: mEvaVideoList){
            if(entity.imageAsset != null){
                if(entity.imageAsset.fid().equals(fid)){
                    return true;
                }
            }else if(entity.videoAsset != null && entity.videoAsset.fid().equals(fid)){
                return true;
            }
        }
        for(TuSdkEvaVideoEntity entity: mEvaAlphaVideoList){
            if(entity.imageAsset != null){
                if(entity.imageAsset.fid().equals(fid)){
                    return true;
                }
            }else if(entity.videoAsset != null && entity.videoAsset.fid().equals(fid)){
                return true;
            }
        }
        return false;
    }
    /**
     * 创建自身
     * @param callback
     * @return
     */
    TuSdkEvaAssetManagerImpl createSelf(TuSdkEvaAssetLoadCallback callback) throws CloneNotSupportedException {
        // Builds an independent manager over the same file with the same display quality and the
        // given load callback, and parses it with load(). It then fills the new manager's maps,
        // queues and render map with clones of this manager's replaceable entities, carrying over
        // the media paths the caller set. clone() can throw CloneNotSupportedException.
        TuSdkEvaAssetManagerImpl newOne = new TuSdkEvaAssetManagerImpl(mEvaFile);
        newOne.setDisplayQuality(mDisplayQuality);
        newOne.setAssetLoadCallback(callback);
        // Parsing runs before the copies are inserted, so the copies are in place only after load
        // returns.
        newOne.load();
        for(TuSdkEvaImageEntity entity : mEvaImageList){
            EvaImageAsset asset = entity.getEvaImageAsset().clone();
            TuSdkEvaRender render = new TuSdkEvaImageRender();
            TuSdkEvaImageEntity copy = new TuSdkEvaImageEntity(TuSdkContext.context(),mEvaFile,asset);
            // Carries over the replacement image the caller chose.
            copy.setImagePath(entity.imagePath);
            ((TuSdkEvaImageRender) render).setImageEntity(copy);
            newOne.mEvaImageMap.put(asset.fid(),copy);
            newOne.mEvaImageList.add(copy);
            newOne.mEvaRenderMap.put(asset.fid(),render);
        }
        for(TuSdkEvaVideoEntity entity : mEvaVideoList){
            String fid = "";
            boolean isAlphaVideo = false;
            boolean isReplace = false;
            TuSdkEvaVideoEntity copy = new TuSdkEvaVideoEntity(mEvaFile);
            if(entity.imageAsset != null){
                EvaImageAsset asset = entity.imageAsset.clone();
                copy.imageAsset = asset;
                fid = asset.fid();
                isAlphaVideo = asset.isAlphaVideo();
                isReplace = asset.isReplace();
            }else if(entity.videoAsset != null){
                EvaVideoAsset asset = entity.videoAsset.clone();
                copy.videoAsset = asset;
                fid = asset.fid();
                isAlphaVideo = asset.isAlphaVideo();
                isReplace = asset.isReplace();
            }
            // Alpha entries are skipped here; the alpha queue loop below copies them.
            if(isAlphaVideo) continue;
            // Path priority: an explicit video path first, then an explicit image path, and
            // otherwise the entity's resolved video path.
            if(!StringHelper.isBlank(entity.videoPath)) {
                copy.setVideoPath(entity.videoPath);
            }else if(!StringHelper.isBlank(entity.imagePath)){
                copy.setImagePath(entity.imagePath);
            }else{
                copy.setVideoPath(entity.getVideoPath());
            }

            TuSdkEvaRender render = null;
            // isAlphaVideo is always false here because of the continue above, so only the codec
            // type decides the render.
            if(codecType == CodecType.HW_FFDeCodec || codecType == CodecType.SW_FFDeCodec || isAlphaVideo){
                render = new TuSdkEvaSoftVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_FFDeCodec);
                ((TuSdkEvaSoftVideoRender) render).setEvaVideoEntity(copy);
            }else{

                render = new TuSdkEvaVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_MediaCodec);
                ((TuSdkEvaVideoRender) render).setEvaVideoEntity(copy);
            }
            newOne.mEvaVideoMap.put(fid,copy);
            // Only replaceable entries are queued again, but every copy gets a render and a map
            // entry.
            if(isReplace) newOne.mEvaVideoList.add(copy);
            newOne.mEvaRenderMap.put(fid,render);
        }

        // Every alpha entry is copied and queued again, replaceable or not, with the same path
        // priority as above.
        for(TuSdkEvaVideoEntity entity : mEvaAlphaVideoList){
            String fid = "";
            boolean isAlphaVideo = false;
            boolean isReplace = false;
            int direction = 0;

            TuSdkEvaVideoEntity copy = new TuSdkEvaVideoEntity(mEvaFile);
            if(entity.imageAsset != null){
                EvaImageAsset asset = entity.imageAsset.clone();
                copy.imageAsset = asset;
                fid = asset.fid();
                isAlphaVideo = asset.isAlphaVideo();
                isReplace = asset.isReplace();
            }else if(entity.videoAsset != null){
                EvaVideoAsset asset = entity.videoAsset.clone();
                copy.videoAsset = asset;
                fid = asset.fid();
                isAlphaVideo = asset.isAlphaVideo();
                isReplace = asset.isReplace();
            }
            if(!StringHelper.isBlank(entity.videoPath)) {
                copy.setVideoPath(entity.videoPath);
            }else if(!StringHelper.isBlank(entity.imagePath)){
                copy.setImagePath(entity.imagePath);
            }else{
                copy.setVideoPath(entity.getVideoPath());
            }

            TuSdkEvaRender render = null;
            // Alpha copies always use the soft render, as in loadImage and loadVideo.
            if(codecType == CodecType.HW_FFDeCodec || codecType == CodecType.SW_FFDeCodec || isAlphaVideo){
                render = new TuSdkEvaSoftVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_FFDeCodec);
                if(isAlphaVideo){
                    ((TuSdkEvaSoftVideoRender) render).setEvaAlphaVideoEntity(copy.getAlphaVideoDirection(),copy);
                }else{
                    ((TuSdkEvaSoftVideoRender) render).setEvaVideoEntity(copy);
                }

            }else{

                render = new TuSdkEvaVideoRender();
                render.setUseSoftCodec(codecType == CodecType.SW_MediaCodec);
                if(isAlphaVideo){
                    ((TuSdkEvaVideoRender) render).setEvaAlphaVideoEntity(copy.getAlphaVideoDirection(),copy);
                }else{
                    ((TuSdkEvaVideoRender) render).setEvaVideoEntity(copy);
                }
            }
            newOne.mEvaVideoMap.put(fid,copy);
            newOne.mEvaAlphaVideoList.add(copy);
            newOne.mEvaRenderMap.put(fid,render);
        }

        // Text copies keep the caller's replacement text and are queued again only when
        // replaceable. No render is involved.
        for(TuSdkEvaTextEntity entity : mEvaTextList){
            EvaTextAsset asset = entity.textAsset.clone();
            TuSdkEvaTextEntity copy = new TuSdkEvaTextEntity(asset);
            copy.setReplaceText(entity.getReplaceText());
            newOne.mEvaTextMap.put(asset.getRefid(),copy);
            if(copy.isReplace()) {
                newOne.mEvaTextList.add(copy);
            }
        }
        // Audio copies keep the replacement path, and the render type follows this manager's
        // isUseSoftAudioRender. The audio decode callback is not set on these renders.
        for(TuSdkEvaAudioEntity entity : mEvaAudioList){
            EvaAudioAsset asset = entity.getAudioAsset().clone();
            TuSdkEvaAudioEntity copy = new TuSdkEvaAudioEntity(mEvaFile,asset);
            copy.setAudioPath(entity.getAudioPath());
            TuSdkEvaRender render = null;
            if (isUseSoftAudioRender) {
                render = new TuSdkEvaSoftAudioRender();
                ((TuSdkEvaSoftAudioRender) render).setAudioEntity(copy);
            }else{
                render = new TuSdkEvaAudioRender();
                ((TuSdkEvaAudioRender) render).setAudioEntity(copy);
            }
            newOne.mEvaRenderMap.put(asset.getFid(),render);
            if(asset.isReplace()) {
                newOne.mEvaAudioList.add(copy);
            }
            newOne.mEvaRenderMap.put(asset.getFid(),render);
        }
        return newOne;
    }


    /**
     * 导出显示的大小
     * @param width
     * @param height
     */
    public void exportInputSize(int width, int height){
        // Computes the buffer size for the chosen display quality from the given width and height.
        // The result is what getInputSize returns afterwards.
        mInputSize = TuSdkEvaDisplaySizeCalc.getDisplaySize(mDisplayQuality,width,height);
    }

    /**
     * 导出图片
     * @param arr
     */
    public void exportImage(Object[] arr) {
        // The array length sets the image total used for progress. Entities are pre-created for
        // replaceable assets, so callers can fill them before loadImage runs.
        if (arr != null) {
            mEvaImageTotalCount = arr.length;
        }
        for (Object id : arr) {
            // Each id arrives as a decimal string; Long.valueOf throws NumberFormatException on
            // non-numeric text, and a non-String element fails the cast.
            EvaImageAsset imageAsset = new EvaImageAsset(Long.valueOf((String) id));
            // Alpha video slots are queued whether or not they are replaceable, which matches what
            // loadImage does.
            if(imageAsset.getAssetType() == EvaAsset.TuSdkEvaAssetType.EvaAlphaVideo){
                TuSdkEvaVideoEntity videoEvaEntity = getReplaceAlphaVideoEntity(imageAsset);
                if (videoEvaEntity != null) continue;
                videoEvaEntity = new TuSdkEvaVideoEntity(mEvaFile);
                videoEvaEntity.imageAsset = imageAsset;
                mEvaAlphaVideoList.add(videoEvaEntity);
            }else {
                if (imageAsset.isReplace()) {
                    // Replaceable image slots are queued as video entities when they take video or
                    // a video image, and as image entities otherwise.
                    if (imageAsset.isReplaceVideo() || imageAsset.isReplaceVideoImage()) {
                        TuSdkEvaVideoEntity videoEvaEntity = getReplaceVideoEntity(imageAsset);
                        if (videoEvaEntity != null) continue;
                        videoEvaEntity = new TuSdkEvaVideoEntity(mEvaFile);
                        videoEvaEntity.imageAsset = imageAsset;
                        mEvaVideoList.add(videoEvaEntity);
                    } else {
                        TuSdkEvaImageEntity imageEntity = getReplaceImageEntity(imageAsset);
                        if (imageEntity != null) continue;
                        imageEntity = new TuSdkEvaImageEntity(TuSdkContext.context(), mEvaFile, imageAsset);
                        mEvaImageList.add(imageEntity);
                    }
                }
            }
        }
    }

    /**
     * 导出视频
     * @param arr
     */
    @Keep
    public void exportVideo(Object[] arr) {
        // Sets the video total used for progress. Only replaceable videos with a replacement mode
        // are pre-queued.
        if (arr != null) {
            mEvaVideoTotalCount = arr.length;
        }
        for (Object id : arr) {
            EvaVideoAsset evaVideoAsset = new EvaVideoAsset(Long.valueOf((String) id));
            if (evaVideoAsset.isReplace()) {
                // A replaceable video flagged with none of the three replacement modes gets no
                // entity; loadVideo handles it as plain video.
                if (!evaVideoAsset.isReplaceVideo() && !evaVideoAsset.isReplaceVideoImage() && !evaVideoAsset.isOnlyReplaceImage()) continue;
                TuSdkEvaVideoEntity videoEvaEntity = getReplaceVideoEntity(evaVideoAsset);
                if (videoEvaEntity != null) continue;
                videoEvaEntity = new TuSdkEvaVideoEntity(mEvaFile);
                videoEvaEntity.videoAsset = evaVideoAsset;
                mEvaVideoList.add(videoEvaEntity);
            }
        }
    }
    /**
     * 导出文本
     * @param arr
     */
    public void exportText(Object[] arr) {
        // Queues one entity for each replaceable text asset. An id whose refid is already queued
        // is skipped.
        Long id = 0L;
        for (Object obj : arr) {
            id = Long.valueOf((String) obj);
            EvaTextAsset textAsset = new EvaTextAsset(id);
            if (textAsset.isReplace()) {
                TuSdkEvaTextEntity textEntity = getReplaceTextEntity(textAsset);
                if (textEntity != null) continue;
                textEntity = new TuSdkEvaTextEntity(textAsset);
                mEvaTextList.add(textEntity);
            }
        }
    }

    /**
     * 导出音频
     * @param arr
     */
    public void exportAudio(Object[] arr){
        // Queues one entity for each replaceable audio asset. Duplicates by fid and
        // non-replaceable tracks are skipped.
        for (Object audioId : arr) {
            EvaAudioAsset evaAudioAsset = new EvaAudioAsset(Long.valueOf((String) audioId));
            if (!evaAudioAsset.isReplace()) continue;
            TuSdkEvaAudioEntity evaEntity = getReplaceAudioEntity(evaAudioAsset);
           if (evaEntity != null) continue;
            evaEntity = new TuSdkEvaAudioEntity(mEvaFile, evaAudioAsset);
            mEvaAudioList.add(evaEntity);
        }
    }

    /**
     * 导出结束
     */
    public void exportCompleted(){
        // Fires onPrepareLoad, which signals that the replace queues are filled and can be edited
        // before assets load.
        if(mLoadCallback != null){
            mLoadCallback.onPrepareLoad();
        }
    }
    /**
     * Exposes the handle so subclasses can pass it to other native calls.
     */
    protected long getNativePtr(){return  mNativePtr;}
    private native void initNative();
    private native void releaseNative(long nativePtr);
    private native void nativeParsing(long nativePtr,String json);
    //endregion
    public float getFrameRate() {
        // Returns the stored frame rate; no Java statement in this class assigns it.
        return mFrameRate;
    }
    public float getDuration() {
        return mDuration;
    }
}
