/*
 * Base type for Eva assets, each of which reports whether it is replaceable and which asset type
 * it carries. The nested enum maps a resource name to a type by its prefix. The string constants
 * hold those prefixes plus the horizontal and vertical markers for alpha videos.
 */
package org.lasque.tusdk.eva;

import org.lasque.tusdk.core.utils.StringHelper;

/**
 * eva 基础素材实体类
 */
public abstract class EvaAsset {
    /**
     * 是否是替换素材
     */
    public abstract boolean isReplace();

    /**
     * Subclasses decide how the type is derived; the protected field below stays EvaNormal until a
     * subclass sets it.
     */
    public abstract TuSdkEvaAssetType getAssetType();

    /**
     * Eva 资源类型
     */
    protected TuSdkEvaAssetType mAssetType = TuSdkEvaAssetType.EvaNormal;

    /**
     * 可替换 Eva 资源类型
     */
    public enum TuSdkEvaAssetType{
        EvaNormal("normal"),
        EvaOnlyImage("re_img"),
        EvaOnlyVideo("re_vid"),
        EvaVideoImage("re_img_vid"),
        EvaText("re_txt"),
        EvaAudio("re_aud"),
        EvaAlphaVideo("fix_mask");
        /**
         * Used only by getPrefix; getTypeEnum matches names against the class constants instead.
         */
        private String prefix ;

        TuSdkEvaAssetType(String prefix){
            this.prefix = prefix;
        }

        public String getPrefix(){
            return prefix;
        }

        /**
         * Checks run in order: a blank name is normal, a fix_mask name is alpha video even without
         * re_, and any other name must start with re_. re_img_vid is tested before re_img because
         * it also starts with re_img, so re_img_vid_01 gives EvaVideoImage and re_img_01 gives
         * EvaOnlyImage; re_foo falls through to EvaNormal.
         */
        public static TuSdkEvaAssetType getTypeEnum(String name){

            if(StringHelper.isBlank(name)){
                return EvaNormal;
            }

            // Alpha video
            if(name.startsWith(RES_PREFIX_ALPHA_VIDEO)){
                return EvaAlphaVideo;
            }

            if(!name.startsWith(RES_PREFIX)){
                return EvaNormal;
            }

            // 可替换素材
            if(name.startsWith(RES_PREFIX_VIDEO_IMAGE)){
                return EvaVideoImage;
            }else if(name.startsWith(RES_PREFIX_ONLY_IMAGE)){
                return EvaOnlyImage;
            }else if(name.startsWith(RES_PREFIX_VIDEO)){
                return EvaOnlyVideo;
            }else if(name.startsWith(RES_PREFIX_TEXT)){
                return EvaText;
            }else if(name.startsWith(RES_PREFIX_AUDIO)){
                return EvaAudio;
            }

            return EvaNormal;
        }
    }

    /**
     * 静态图片前缀
     */
    public static final String RES_NORMAL = "normal";
    /**
     * 替换资源前缀
     */
    public static final String RES_PREFIX = "re_";
    /**
     * 仅替换图片前缀
     */
    public static final String RES_PREFIX_ONLY_IMAGE = RES_PREFIX + "img";
    /**
     * 仅替换视频前缀
     */
    public static final String RES_PREFIX_VIDEO = RES_PREFIX + "vid";
    /**
     * 替换图片和视频前缀
     */
    public static final String RES_PREFIX_VIDEO_IMAGE = RES_PREFIX + "img_vid";
    /**
     * 替换文字前缀
     */
    public static final String RES_PREFIX_TEXT = RES_PREFIX + "txt";
    /**
     * 替换音频前缀
     */
    public static final String RES_PREFIX_AUDIO  = RES_PREFIX + "aud";

    /**
     * Alpha 透明视频素材前缀
     */
    public static final String RES_PREFIX_ALPHA_VIDEO = "fix_mask";
    /**
     * Markers that may appear anywhere in an alpha-video asset name and choose its layout
     * direction.
     */
    public static final String RES_PREFIX_ALPHA_VIDEO_HORIZONTAL = "_h_";
    public static final String RES_PREFIX_ALPHA_VIDEO_VERTICAL = "_v_";
}
