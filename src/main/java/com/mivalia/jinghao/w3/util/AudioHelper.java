/*
 * Plays a continuous 16-bit PCM tone at 48 kHz through a streaming AudioTrack until stop() is
 * called. The stereo playWav fills the shared buffer with ten seconds of sine wave on one channel
 * via genPCM, then writes that buffer over and over on the calling thread, so the call blocks.
 * stop(), called from another thread, clears the volatile loop flag and stops and releases the
 * track. While a track exists, either play call returns at once.
 */
package com.mivalia.jinghao.w3.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * @description: 音频播放的工具类
 */
public class AudioHelper {
    /**
     * Holds interleaved stereo samples (left, right, left, ...); 1,048,576 shorts fits 10 s ×
     * 48000 Hz × 2 channels = 960,000.
     */
    private final short[] buffer = new short[1024 * 1024];
    private AudioTrack mAudioTrack;
    /**
     * Volatile so a write loop running on one thread sees stop() clearing it on another.
     */
    private volatile boolean mLoop;
    /**
     * Count of shorts from buffer written on each pass, as returned by genPCM.
     */
    private int bufferLen;

    /**
     * Blocks the caller, writing the first bufferLen shorts of buffer again and again until stop()
     * clears mLoop; it generates no samples itself.
     */
    public synchronized void playWav(Context ctx) {
        if (mAudioTrack != null) {
            return;
        }
        int bufferSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                48000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);

        mLoop = true;
        track.play();
        while (mLoop) {
            track.write(buffer, 0, bufferLen);
        }
    }


    /**
     * volume is the peak sample value and should stay within 0..32767 so the cast to short keeps
     * its sign. Blocks until stop() is called from another thread.
     */
    public void playWav(int volume, int freq, String leftOrRight) {
        if (mAudioTrack != null) {
            return;
        }
        int bufferSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                48000,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);

        mLoop = true;
        // Ten seconds at 48000 Hz gives bufferLen = 10 × 48000 × 2 = 960,000 shorts.
        bufferLen = genPCM(volume, freq, 10, 48000, leftOrRight);
        try {
            track.play();
        } catch (IllegalStateException e) {
            // stop() released the track while the tone was being built; mLoop is false now.
            return;
        }
        while (mLoop) {
            // In MODE_STREAM, write blocks until the data is queued, so this loop runs at the
            // playback rate.
            track.write(buffer, 0, bufferLen);
        }
    }

    public void stop() {
        // The flag is cleared first so that a play loop exits.
        mLoop = false;
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * k is the phase step per frame; for 1000 Hz, k = 2π·1000/48000 ≈ 0.131 rad. Each pass fills
     * one frame, because the inner i++ plus the loop's i++ advance i by 2, and i/2 is the frame
     * index. For example, i=0 and i=1 are the two slots of frame 0, and i=2 starts frame 1. Any
     * leftOrRight other than "left" or "right" leaves buffer untouched.
     */
    private int genPCM(int volume, int frequency, int duration, int sampleRate, String leftOrRight) {
        int soundLen = duration * sampleRate;
        double k = 2 * Math.PI * frequency / sampleRate;
        if ("left".equals(leftOrRight)) {
            for (int i = 0; i < duration * sampleRate * 2; i++) {
                double x = volume * Math.sin(k * (i / 2));
                buffer[i++] = (short) x;
                buffer[i] = 0;
            }
        } else if ("right".equals(leftOrRight)) {
            for (int i = 0; i < duration * sampleRate * 2; i++) {
                double x = volume * Math.sin(k * (i / 2));
                buffer[i++] = 0;
                buffer[i] = (short) x;
            }
        }
        // Returns shorts, not frames: 480,000 frames × 2 channels.
        return soundLen * 2;
    }
}
