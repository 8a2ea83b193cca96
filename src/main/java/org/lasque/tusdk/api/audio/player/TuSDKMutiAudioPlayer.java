package org.lasque.tusdk.api.audio.player;
// Plays several audio entries at once, mixed, through an AudioTrack.

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioEntry;
import org.lasque.tusdk.api.audio.preproc.mixer.TuSDKAudioMixer;
import org.lasque.tusdk.core.decoder.TuSDKAudioDecoderTaskManagaer;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;

/**
 * 多音轨音频播放器
 * States: Idle → PreParing → PrePared (or Idle when decoding fails) → Playing → PrePared (stopped or at
 * the end). The delegate hears the preparing states, on the main thread; start and stop change the
 * state without a call.
 */
public class TuSDKMutiAudioPlayer
{
    /** 播放器状态 */
    public enum State
    {
        Idle,
        PreParing,
        PrePared,
        Playing
    }

    /** 播放器代理 */
    public interface TuSDKMutiAudioPlayerDelegate
    {
        void onStateChanged(State state);
    }

    private final TuSDKAudioDecoderTaskManagaer mDecoder = new TuSDKAudioDecoderTaskManagaer();
    private TuSDKMutiAudioPlayerDelegate mDelegate;
    private volatile State mState = State.Idle;
    private boolean mLooping;
    private List<TuSDKAudioEntry> mEntries = new ArrayList<>();
    private Thread mPlayThread;
    private volatile boolean mStopRequested;

    public void setDelegate(TuSDKMutiAudioPlayerDelegate delegate)
    {
        mDelegate = delegate;
    }

    /** 非主音轨是否循环 */
    public void setLooping(boolean looping)
    {
        mLooping = looping;
    }

    public State getState()
    {
        return mState;
    }

    /** 异步准备 (解码) 音频 */
    public void asyncPrepare(final List<TuSDKAudioEntry> entries)
    {
        stop();
        final List<TuSDKAudioEntry> prepared = new ArrayList<>(entries);
        synchronized (this)
        {
            mEntries = prepared;
            changeState(State.PreParing);
        }
        ThreadHelper.runThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean done = mDecoder.decode(prepared);
                synchronized (TuSDKMutiAudioPlayer.this)
                {
                    if (mState != State.PreParing) return;
                    changeState(done ? State.PrePared : State.Idle);
                }
            }
        });
    }

    /** 开始播放 (已准备时) */
    public synchronized void start()
    {
        if (mState != State.PrePared) return;
        mState = State.Playing;
        mStopRequested = false;
        final List<TuSDKAudioEntry> entries = mEntries;
        final boolean looping = mLooping;
        mPlayThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                play(entries, looping);
            }
        }, "TuSDKMutiAudioPlayer");
        mPlayThread.start();
    }

    /** 停止播放 */
    public void stop()
    {
        Thread thread;
        synchronized (this)
        {
            mStopRequested = true;
            thread = mPlayThread;
            mPlayThread = null;
        }
        if (thread != null && thread != Thread.currentThread())
        {
            try
            {
                thread.join(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this)
        {
            if (mState == State.Playing) mState = State.PrePared;
        }
    }

    private void play(List<TuSDKAudioEntry> entries, boolean looping)
    {
        int minBuffer = AudioTrack.getMinBufferSize(TuSDKAudioDecoderTaskManagaer.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        byte[] buffer = new byte[Math.max(4096, minBuffer)];
        AudioTrack track = null;
        TuSDKAudioMixer mixer = null;
        try
        {
            mixer = new TuSDKAudioMixer(entries, looping);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, TuSDKAudioDecoderTaskManagaer.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2, AudioTrack.MODE_STREAM);
            track.play();
            int read;
            while (!mStopRequested && (read = mixer.read(buffer)) > 0)
            {
                track.write(buffer, 0, read);
            }
        }
        catch (IOException | RuntimeException e)
        {
            TLog.e(e, "TuSDKMutiAudioPlayer");
        }
        finally
        {
            if (mixer != null) mixer.close();
            if (track != null)
            {
                try
                {
                    track.stop();
                }
                catch (IllegalStateException e)
                {
                    TLog.w("TuSDKMutiAudioPlayer: %s", e);
                }
                track.release();
            }
            synchronized (this)
            {
                if (mState == State.Playing && mPlayThread == Thread.currentThread())
                {
                    mState = State.PrePared;
                    mPlayThread = null;
                }
            }
        }
    }

    private void changeState(final State state)
    {
        mState = state;
        final TuSDKMutiAudioPlayerDelegate delegate = mDelegate;
        if (delegate == null) return;
        ThreadHelper.post(new Runnable()
        {
            @Override
            public void run()
            {
                delegate.onStateChanged(state);
            }
        });
    }
}
