/*
 * Records from the microphone on a thread that start launches directly, where the library records
 * through its RecordService. One shared instance holds the config, format, folder and listeners,
 * plus a volatile state that pause, resume and stop set and that the thread polls. A new start is
 * taken only after the thread has set IDLE again.
 */
package com.zlw.main.recorderlib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Working replacement for the recorder library com.zlw.main.recorderlib, written from its callers
 * in RecordAudio: records from the microphone (android.media.AudioRecord) on a thread of its own
 * into a PCM, WAV or MP3 file in the record folder.
 */
public class RecordManager {
    private static final RecordManager INSTANCE = new RecordManager();
    private static final String CHANNEL = "record";
    private static final int WAV_HEADER = 44;
    private static final int NOTIFICATION_ID = 1;

    private Application context;
    private RecordConfig config = new RecordConfig();
    private RecordConfig.RecordFormat format = RecordConfig.RecordFormat.WAV;
    private String recordDir;
    private volatile RecordState state = RecordState.IDLE;
    private int pauseCount;
    private RecordStateListener stateListener;
    private RecordSoundSizeListener soundSizeListener;
    private RecordResultListener resultListener;
    private RecordFftDataListener fftDataListener;

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * showLog is ignored in this stub, unlike the library, where it turns the library's logging on
     * or off.
     */
    public void init(Application application, boolean showLog) {
        context = application;
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        this.format = format;
    }

    public RecordConfig getRecordConfig() {
        return config;
    }

    public void changeRecordConfig(RecordConfig config) {
        this.config = config;
    }

    public void changeRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    /**
     * The FFT listener is kept but never called in this stub, unlike the library, which passes it
     * FFT data while recording.
     */
    public void setRecordFftDataListener(RecordFftDataListener listener) {
        fftDataListener = listener;
    }

    /** Opens the microphone and records into a new file, named by the time; only when idle. */
    public void start() {
        if (state != RecordState.IDLE) {
            return;
        }
        final RecordConfig c = config;
        final RecordConfig.RecordFormat f = format;
        int frame = c.getChannelCount() * c.getBits() / 8;
        // At least the device's minimum and 100 ms, in whole frames.
        int size = Math.max(AudioRecord.getMinBufferSize(c.getSampleRate(), c.getChannelConfig(), c.getEncodingConfig()),
                c.getSampleRate() / 10 * frame);
        final int bufferSize = (size + frame - 1) / frame * frame;
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, c.getSampleRate(), c.getChannelConfig(),
                    c.getEncodingConfig(), bufferSize);
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("the microphone does not record");
            }
        } catch (RuntimeException e) {
            if (record != null) {
                record.release();
            }
            if (stateListener != null) {
                stateListener.onError(e.toString());
            }
            return;
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        final File file = new File(recordDir, "record_" + name + "." + f.name().toLowerCase(Locale.US));
        final AudioRecord audioRecord = record;
        pauseCount = 0;
        setState(RecordState.RECORDING);
        showNotification();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    record(audioRecord, bufferSize, file, c, f);
                    setState(RecordState.FINISH);
                    if (resultListener != null) {
                        resultListener.onResult(file);
                    }
                } catch (IOException | InterruptedException e) {
                    if (stateListener != null) {
                        stateListener.onError(e.toString());
                    }
                }
                getNotificationManager().cancel(NOTIFICATION_ID);
                setState(RecordState.IDLE);
            }
        }, "RecordManager").start();
    }

    public void pause() {
        if (state == RecordState.RECORDING) {
            pauseCount++;
            setState(RecordState.PAUSE);
        }
    }

    public void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
        }
    }

    /** Ends the recording; the file is completed on the recording thread. */
    public void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.STOP);
        }
    }

    public void setNotificationText(String text) {
        RecordService.notificationText = text;
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            showNotification();
        }
    }

    private void setState(RecordState state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.onStateChange(state);
        }
    }

    private void record(AudioRecord audioRecord, int bufferSize, File file, RecordConfig c, RecordConfig.RecordFormat f)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[bufferSize];
        // A real microphone's read blocks for the buffer's length; reads that return at once are
        // paced to it, so that the file holds about as much audio as the time recorded.
        long bufferNanos = bufferSize * 8_000_000_000L / ((long) c.getSampleRate() * c.getChannelCount() * c.getBits());
        LameEncoder mp3 = f != RecordConfig.RecordFormat.MP3 ? null : new LameEncoder(
                new javax.sound.sampled.AudioFormat(c.getSampleRate(), 16, c.getChannelCount(), true, false),
                64, c.getChannelCount() == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        byte[] encoded = mp3 == null ? null : new byte[mp3.getMP3BufferSize()];
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            if (f == RecordConfig.RecordFormat.WAV) {
                out.write(new byte[WAV_HEADER]);
            }
            while (state != RecordState.STOP) {
                if (state == RecordState.PAUSE) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    Thread.sleep(20);
                    continue;
                }
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.startRecording();
                }
                long begin = System.nanoTime();
                int read = audioRecord.read(buffer, 0, bufferSize);
                if (read > 0 && mp3 != null) {
                    encode(mp3, c.getBits() == 8 ? widen(buffer, read) : buffer, c.getBits() == 8 ? read * 2 : read, encoded, out);
                } else if (read > 0) {
                    out.write(buffer, 0, read);
                }
                if (soundSizeListener != null) {
                    soundSizeListener.onSoundSize(read > 0 ? level(buffer, read, c.getBits()) : 0, read > 0, pauseCount);
                }
                long rest = bufferNanos - (System.nanoTime() - begin);
                if (rest > 0) {
                    Thread.sleep(rest / 1_000_000, (int) (rest % 1_000_000));
                }
            }
            if (mp3 != null) {
                out.write(encoded, 0, mp3.encodeFinish(encoded));
            }
        } finally {
            if (mp3 != null) {
                mp3.close();
            }
            audioRecord.stop();
            audioRecord.release();
        }
        if (f == RecordConfig.RecordFormat.WAV) {
            writeWavHeader(file, c);
        }
    }

    private static void encode(LameEncoder mp3, byte[] pcm, int length, byte[] encoded, OutputStream out) throws IOException {
        for (int offset = 0; offset < length; offset += mp3.getPCMBufferSize()) {
            int chunk = Math.min(mp3.getPCMBufferSize(), length - offset);
            out.write(encoded, 0, mp3.encodeBuffer(pcm, offset, chunk, encoded));
        }
    }

    /** 8-bit unsigned samples as 16-bit signed little-endian ones. */
    private static byte[] widen(byte[] pcm, int length) {
        byte[] wide = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            wide[2 * i + 1] = (byte) ((pcm[i] & 0xff) - 128);
        }
        return wide;
    }

    /** The mean amplitude in decibels above one 16-bit step: 0 for silence, larger when louder. */
    private static int level(byte[] pcm, int length, int bits) {
        int count = bits == 8 ? length : length / 2;
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += Math.abs(bits == 8 ? ((pcm[i] & 0xff) - 128) << 8 : (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
        }
        double mean = count == 0 ? 0 : sum / count;
        return mean < 1 ? 0 : (int) (20 * Math.log10(mean));
    }

    private static void writeWavHeader(File file, RecordConfig c) throws IOException {
        int dataLength = (int) (file.length() - WAV_HEADER);
        int blockAlign = c.getChannelCount() * c.getBits() / 8;
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) c.getChannelCount()).putInt(c.getSampleRate())
                .putInt(c.getSampleRate() * blockAlign).putShort((short) blockAlign).putShort((short) c.getBits())
                .put("data".getBytes()).putInt(dataLength);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.write(header.array());
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showNotification() {
        if (!RecordService.isShowNotification) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(
                    new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        getNotificationManager().notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(RecordService.notificationName).setContentText(RecordService.notificationText)
                .setOngoing(true).build());
    }
}
