package org.lasque.tusdk.context;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import org.lasque.tusdk.core.seles.egl.SelesEGL10Core;
import org.lasque.tusdk.core.seles.sources.SelesOutput;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.TLog;

/**
 * tusdk eva supper saver soft context
 *
 */
public class TuSdkEvaSoftSaverContext extends SelesOutput {
    private TuSdkSize size;
    private RenderThread renderThread;
    private GLSurfaceView.Renderer renderer;

    /**
     * tusdk eva supper saver soft context
     * @param size : sufficiently large canvas size.
     */
    public TuSdkEvaSoftSaverContext(TuSdkSize size){
        this.size = size;
    }

    /**
     * Sets the renderer driven by the render thread.
     * @param renderer
     */
    public void setRender(GLSurfaceView.Renderer renderer){
        this.renderer = renderer;
    }

    /**
     * Each call starts a new render thread. A thread started earlier is stopped first.
     */
    public void start(){
        stop();
        renderThread = new RenderThread();
        renderThread.start();
    }

    /**
     * Only raises the flag and returns without waiting. The thread destroys eglCore after it
     * finishes its current frame.
     */
    public void stop(){
        if(renderThread == null || renderThread.isShutDownRender()){
            return;
        }

        renderThread.shutDownRender();
    }

    private class RenderThread extends Thread{

        /**
         * Volatile, so the loop sees a flag that stop() sets from another thread.
         */
        private volatile boolean shutDownFlag = false;

        @Override
        public void run() {
            super.run();

            if(size == null || !size.isSize()){
                TLog.e("[error] canvas size is invalid !");
                return;
            }

            // The EGL core is created, used and destroyed on this thread, so every renderer
            // callback also runs here. It is this thread's own: a thread started after a stop
            // makes its own core while this one may still be finishing its last frame.
            SelesEGL10Core eglCore = SelesEGL10Core.create(size);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);

            if(renderer != null){
                // The renderer gets null GL10 and EGLConfig arguments, so it must not use them.
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, size.width, size.height);
            }


            // Draws frames back to back with no pause until stopped or interrupted.
            while(true){

                if(Thread.interrupted() || isShutDownRender() ){
                    break;
                }

                runPendingOnDrawTasks();

                if(renderer != null){
                    renderer.onDrawFrame(null);
                }
            }

            eglCore.destroy();
        }

        public void shutDownRender(){
            shutDownFlag = true;
        }

        public boolean isShutDownRender(){
            return shutDownFlag;
        }
    }
}
