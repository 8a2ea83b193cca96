/*
 * Pairs a cached GL framebuffer with the encode timestamp, in nanoseconds, of the frame rendered
 * into it. The encoder thread reads the texture and timestamp back through getTexture and
 * getEncodeTimeNS.
 */
package org.lasque.tusdk.receiver;

import android.opengl.GLES20;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.SelesFramebufferCache;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;

/**
 * @ClassName TuSdkEvaFrameBuffer
 * @Description 记录 FrameBuffer 的编码时间戳 和 Texture ID
 */
public class TuSdkEvaFrameBuffer {

    /**
     * If the shared cache is null, framebuffer stays null. getTexture then cannot be used, and
     * activeFrameBuffer and destroy only log.
     */
    public void init(TuSdkSize size){
        SelesFramebufferCache fbfCache = SelesContext.sharedFramebufferCache();
        if(fbfCache == null) {
            TLog.w("[waring] frame buffer cache is null !");
            return ;
        }
        SelesFramebuffer.SelesTextureOptions option = new SelesFramebuffer.SelesTextureOptions();
        option.minFilter = GLES20.GL_NEAREST;
        option.magFilter = GLES20.GL_NEAREST;
        framebuffer = fbfCache.fetchFramebuffer(size, option, false);
        framebuffer.disableReferenceCounting();
    }

    /**
     * Binds the framebuffer as the render target and records the timestamp. A negative time is
     * rejected and leaves the old timestamp and binding as they were, while zero is accepted.
     */
    public void activeFrameBuffer(long encodeTimeNs){
        if(framebuffer == null) {
            TLog.w("[waring] frame buffer is not alloc !");
            return ;
        }
        if(encodeTimeNs < 0){
            TLog.w("[waring] encode time is not < 0 !");
            return ;
        }
        this.encodeTimeNs = encodeTimeNs;
        framebuffer.activateFramebuffer();
    }

    /**
     * Unlike activeFrameBuffer, this neither checks the value nor binds the framebuffer.
     */
    public void setEncodeTimeNs(long encodeTimeNs) {
        this.encodeTimeNs = encodeTimeNs;
    }

    public int getTexture(){
        return framebuffer.getTexture();
    }

    private SelesFramebuffer framebuffer;

    public long getEncodeTimeNS() {
        return encodeTimeNs;
    }

    /**
     * Returns the framebuffer to the shared cache. The field keeps its reference.
     */
    public void destroy(){
        if(framebuffer == null) {
            TLog.w("[waring] frame buffer is not alloc !");
            return ;
        }
        SelesFramebufferCache fbfCache = SelesContext.sharedFramebufferCache();
        if(fbfCache == null) {
            TLog.w("[waring] frame buffer cache is null !");
            return ;
        }
        fbfCache.recycleFramebuffer(framebuffer);
    }

    private long encodeTimeNs;
}
