/*
 * Measures microphone loudness by running a MediaRecorder and polling its peak amplitude on a
 * background thread, publishing decibel values through an RxJava Observable. startRecord
 * configures and starts the recorder, then launches the polling thread. stopRecord only clears the
 * volatile isRun flag; the thread then stops, releases and nulls the recorder as it exits. Values
 * reach a subscriber only after dbObservable has been subscribed, since that is when the emitter
 * is captured.
 */
package com.mivalia.jinghao.w3.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.io.File;
import java.io.IOException;

import me.forrest.commonlib.util.CommonUtil;

public class MeasureNoiseUtil {
    private static final String TAG = "MeasureNoiseUtil";
    /**
     * Each subscription overwrites dbObservableEmitter, so only the most recent subscriber
     * receives readings.
     */
    public Observable<Double> dbObservable;

    private Context context;

    private MediaRecorder mMediaRecorder;

    //声音分贝
    private final int BASE = 1;
    //敏感度
    private final int SPACE = 500;

    private ObservableEmitter<Double> dbObservableEmitter;
    private long startTime;
    /**
     * Shared between the thread calling stopRecord and the polling thread.
     */
    private volatile boolean isRun;

    public MeasureNoiseUtil(Context context) {
        this.context = context;
        dbObservable = Observable.create(emitter -> dbObservableEmitter = emitter);
    }

    public void startRecord() {
        if (mMediaRecorder == null) {
            //创建 MediaRecorder 
            mMediaRecorder = new MediaRecorder();
        }
        // Source, format and encoder must be set in this order and before prepare(). A failure is
        // logged, and no measuring thread starts. A failed prepare also releases the recorder, so
        // the next start builds a new one.
        try {
            //设置音频录入源 
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置录制输出格式 
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            //设置音频的编码格式 
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // On Android 11 and later the recording goes to a file in the external cache; earlier
            // versions write to /dev/null, since only the amplitude is wanted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File cacheDir = context.getExternalCacheDir();
                File file = new File(cacheDir.getAbsoluteFile() + File.separator + "test.3gp");
                mMediaRecorder.setOutputFile(file.getAbsolutePath());
            } else {
                mMediaRecorder.setOutputFile("/dev/null");
            }
            // A zero maximum duration means no time limit on the recording.
            mMediaRecorder.setMaxDuration(0);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            //开始监听 音量 
            updateMicStatus();
        } catch (IllegalStateException e) {
            Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Only signals the polling thread; recorder cleanup happens there, after its loop ends.
     */
    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        isRun = false;
    }

    /**
     * Polls about every 10 ms and emits at most once per 500 ms. getMaxAmplitude reports the peak
     * since its last call (0..32767), and db = 20·log10(amplitude). For example, 1000 gives 60 dB,
     * and 32767 gives about 90.3 dB. Amplitudes of 0 or 1 emit nothing and leave startTime
     * unchanged, so the next poll tries again.
     */
    private void updateMicStatus() {
        if (mMediaRecorder == null) return;
        isRun = true;
        new Thread(() -> {
            startTime = System.currentTimeMillis();
            while (isRun) {
                if (System.currentTimeMillis() - startTime > SPACE) {
                    // Both operands are int, so the division is integer before widening to double.
                    double ratio = mMediaRecorder.getMaxAmplitude() / BASE;
                    if (ratio > BASE) {
                        double db = 20 * Math.log10(ratio);
                        if (dbObservableEmitter != null) dbObservableEmitter.onNext(db);
                        startTime = System.currentTimeMillis();
                    }
                }
                CommonUtil.sleep(10);
            }
            // Cleanup runs on this thread so the recorder is never released while getMaxAmplitude
            // is still being polled.
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            Log.i(TAG, "measure thread exit");
        }).start();

    }
}
