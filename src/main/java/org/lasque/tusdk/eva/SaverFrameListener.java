/*
 * Turns frame callbacks into render requests on the saver's encoder, and ends the encoder's video
 * input once playback reaches the receiver's duration.
 */
package org.lasque.tusdk.eva;

/**
 * 接收帧可用回调，请求编码器渲染；到达时长后结束视频输入
 */
class SaverFrameListener implements TuSdkEvaReceiver.OnFrameAvailableListener {

    TuSdkEvaSaverImpl saver;

    @Override
    public void onFrameAvailable(long timestamp) {
        if (saver.finished)return;

        saver.mEncoder.requestVideoRender(timestamp);
        // The frame at the end time is still rendered first, and the finished flag then makes
        // every later callback return at once.
        if (timestamp >= saver.receiver.getDurationNN()) {
            saver.finished = true;
            saver.mEncoder.signalVideoEndOfInputStream();
        }
    }
}
