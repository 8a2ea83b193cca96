/*
 * Plays 16-bit PCM through an AudioTrack in streaming mode. setAudioInfo replaces the track for
 * each new format, and the other methods act on whichever track is current. write is not
 * synchronized, so it can block in the platform write without holding the lock the control methods
 * need.
 */
package org.lasque.tusdk.core.media.codec.audio;
// Plays 16-bit PCM through the platform AudioTrack.

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

import org.lasque.tusdk.core.utils.TLog;

/**
 * 音频播放
 */
public class TuSdkAudioTrackImpl {
    private AudioTrack mAudioTrack;
    private float mVolume = 1f;

    /** The format of the PCM written from now on: rebuilds the track. */
    public synchronized void setAudioInfo(TuSdkAudioInfo info) {
        if (info == null) return;
        // The old track is released first, so switching format drops whatever it still had queued.
        release();
        // Any channel count other than 1 is played as stereo.
        int channel = info.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The buffer holds at least 100 ms of audio: 44100 Hz stereo 16-bit gives 44100 × 4 / 10 =
        // 17640 bytes, unless the platform minimum is larger.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(info.sampleRate, channel, encoding), info.sampleRate * info.frameBytes() / 10);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, info.sampleRate, channel, encoding, bufferSize, AudioTrack.MODE_STREAM);
        // The volume set earlier carries over to the new track.
        mAudioTrack.setVolume(mVolume);
    }

    public synchronized void play() {
        // Calls before a track exists, or on a track that failed to initialize, are ignored.
        if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
        mAudioTrack.play();
    }

    public synchronized void pause() {
        if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) return;
        mAudioTrack.pause();
    }

    public synchronized void flush() {
        if (mAudioTrack == null) return;
        mAudioTrack.flush();
    }

    /** Writes the buffer's remaining bytes; returns the count written (negative on error). */
    public int write(ByteBuffer buffer) {
        // The field is read once, so a concurrent release cannot null it between the check and the
        // write.
        AudioTrack track = mAudioTrack;
        if (track == null || buffer == null) return 0;
        int size = buffer.remaining();
        // A blocking write waits until all the bytes are queued, which paces the caller at
        // playback speed.
        int written = track.write(buffer, size, AudioTrack.WRITE_BLOCKING);
        if (written < 0) TLog.w("TuSdkAudioTrackImpl: write failed %d", written);
        return written;
    }

    public synchronized void setVolume(float volume) {
        mVolume = volume;
        // The volume is kept even without a track, so the next track created starts at it.
        if (mAudioTrack != null) mAudioTrack.setVolume(volume);
    }

    public synchronized void release() {
        if (mAudioTrack == null) return;
        mAudioTrack.release();
        mAudioTrack = null;
    }
}
