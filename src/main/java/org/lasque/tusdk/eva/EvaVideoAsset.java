/*
 * Holds the metadata of a video asset that lives in native code. The constructor pulls a string
 * array and a float array through JNI from the given pointer. It parses them into size, ids,
 * names, frame range, timing fields and a list of points, then derives the asset type from the
 * name. The other methods read those fields, classify the asset by its type, pick the alpha-video
 * split direction from its aspect, and copy it field by field in clone.
 */
package org.lasque.tusdk.eva;

import java.util.ArrayList;

import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.eva.filter.SelesAlphaVideoFilter;

public class EvaVideoAsset extends EvaAsset
{
    /**
     * Native handle, stored here and copied by clone; nothing in this class frees it.
     */
    private long mPtr;
    private int width;
    private int height;
    private String fid;
    private String filename;
    private String dirname;
    private String name;
    private float startFrame;
    private float endFrame;

    private float duration;
    private float frameRate;
    private float frameDuration;
    private ArrayList<VideoIOPoint> videoIoPoints;

    public static native String nativeFid(long ptr);

    /**
     * The constructor reads eleven entries from this array in a fixed order, with numbers passed
     * as strings.
     */
    private native Object[] getValuesFroNative(long ptr);
    private native float[] getVideoIOPointArrayFroNative(long ptr);
    protected SelesAlphaVideoFilter.Direction mDirection = SelesAlphaVideoFilter.Direction.HORIZONTAL;

    public EvaVideoAsset(){}

    public EvaVideoAsset(long ptr)
    {
        this.mPtr = ptr;
        Object[] valuesFroNative = getValuesFroNative(mPtr);
        // On either native failure the object keeps default fields, a null point list and the base
        // class's initial asset type.
        if (valuesFroNative == null)
        {
            TLog.e("[error]");
            return;
        }

        float[] videoIOPointArrayFroNative = getVideoIOPointArrayFroNative(mPtr);
        if (videoIOPointArrayFroNative == null)
        {
            TLog.e("[error] getVideoIOPointArrayFroNative error");
            return;
        }

        videoIoPoints = new ArrayList<>();

        try
        {
            // Parsing runs in order, so an exception part-way (a bad cast, a bad number or a short
            // array) keeps the fields already set and skips setting the asset type.
            this.width = Integer.valueOf((String) valuesFroNative[0]);
            this.height = Integer.valueOf((String) valuesFroNative[1]);
            this.fid = (String) valuesFroNative[2];
            this.filename = (String) valuesFroNative[3];
            this.dirname = (String) valuesFroNative[4];
            this.name = (String) valuesFroNative[5];
            this.startFrame = Float.valueOf((String) valuesFroNative[6]);
            this.endFrame = Float.valueOf((String) valuesFroNative[7]);
            this.duration = Float.valueOf((String) valuesFroNative[8]);
            this.frameRate = Float.valueOf((String) valuesFroNative[9]);
            this.frameDuration = Float.valueOf((String) valuesFroNative[10]);

            // the native array holds pairs of values, one pair per point
            for (int i = 0; i < videoIOPointArrayFroNative.length; i=i+2)
            {
                // Each point takes elements i and i+1. With an odd length the last read goes past
                // the end and throws into the catch below, after the earlier points were added.
                videoIoPoints.add(new VideoIOPoint(videoIOPointArrayFroNative[i],videoIOPointArrayFroNative[i+1]));
            }

            // The asset type is derived from the name field, so a wrong name changes every is...
            // check below.
            mAssetType = TuSdkEvaAssetType.getTypeEnum(name());
        }
        catch (Exception e)
        {
            TLog.e(e);
        }
    }

    public int width()
    {
        return width;
    }

    public int height()
    {
        return height;
    }

    public String fid()
    {
        return fid;
    }

    public String fileName()
    {
        return filename;
    }

    public String dirName()
    {
        return dirname;
    }

    public String name()
    {
        return name;
    }

    public float startFrame()
    {
        return startFrame;
    }

    public float endFrame()
    {
        return endFrame;
    }

    @Override
    public boolean isReplace()
    {
        // Every type other than EvaNormal counts as replaceable.
        return mAssetType != TuSdkEvaAssetType.EvaNormal;
    }

    @Override
    public TuSdkEvaAssetType getAssetType()
    {
        return mAssetType;
    }

    public boolean isOnlyReplaceImage()
    {
        return mAssetType == TuSdkEvaAssetType.EvaOnlyImage;
    }

    public boolean isReplaceVideo()
    {
        return mAssetType == TuSdkEvaAssetType.EvaOnlyVideo;
    }

    public boolean isReplaceVideoImage()
    {
        return mAssetType == TuSdkEvaAssetType.EvaVideoImage;
    }

    public boolean isAlphaVideo()
    {
        return mAssetType == TuSdkEvaAssetType.EvaAlphaVideo;
    }

    public SelesAlphaVideoFilter.Direction getAlphaVideoDirection()
    {
        // A wider-than-tall asset gives VERTICAL; taller or square gives HORIZONTAL. For example,
        // 1280x720 gives VERTICAL and 720x1280 gives HORIZONTAL. The result is also stored in
        // mDirection.
        if (width() > height())
            mDirection = SelesAlphaVideoFilter.Direction.VERTICAL;
        else if (width() < height())
            mDirection = SelesAlphaVideoFilter.Direction.HORIZONTAL;
        else if (width() == height())
            mDirection = SelesAlphaVideoFilter.Direction.HORIZONTAL;

        return mDirection;
    }

    @Override
    public String toString()
    {
        return String.format("{fid : %s,name : %s}", fid(), name());
    }

    @Override
    protected EvaVideoAsset clone()
    {
        // Shallow copy: the point list is shared with the original, and the native pointer is
        // copied rather than re-read.
        EvaVideoAsset evaVideoAsset = new EvaVideoAsset();
        evaVideoAsset.mPtr = mPtr;
        evaVideoAsset.width = width;
        evaVideoAsset.height = height;
        evaVideoAsset.fid = fid;
        evaVideoAsset.filename = filename;
        evaVideoAsset.dirname = dirname;
        evaVideoAsset.name = name;
        evaVideoAsset.startFrame = startFrame;
        evaVideoAsset.endFrame = endFrame;
        evaVideoAsset.mAssetType = mAssetType;
        evaVideoAsset.mDirection = mDirection;
        evaVideoAsset.duration = duration;
        evaVideoAsset.frameRate = frameRate;
        evaVideoAsset.frameDuration = frameDuration;
        evaVideoAsset.videoIoPoints = videoIoPoints;
        return evaVideoAsset;
    }

    /**
     * A non-static inner class, so each point also holds a reference to its enclosing asset.
     */
    class VideoIOPoint
    {
        float x;
        float y;

        public VideoIOPoint(float x,float y)
        {
            this.x = x;
            this.y = y;
        }
    }
}
