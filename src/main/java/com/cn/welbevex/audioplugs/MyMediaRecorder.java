package com.cn.welbevex.audioplugs;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records AAC in an ADTS container, at 8000 Hz mono with a bit rate of encodingBit bits per
 * second. The output path is chosen at each startRecord.
 */
public class MyMediaRecorder {
    private MediaRecorder mRecorder;

    //音频输入源
    private  int audioSource = MediaRecorder.AudioSource.MIC;
    //设置音频采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025
    private static int sampleRateInHz = 8000;
    //设置音频的录制的声道数，1为单声道
    private static int channelConfig = 1;
    //音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
    private  static int  audioFormat= AudioFormat.ENCODING_PCM_16BIT;
    //音频录制的默认编码比特率
    private  static int encodingBit = 11025;

    private String audioDir = "";
    private String audioPath = "";
    private Thread dirThread;
    /**
     * MediaRecorder needs the audio source set before the output format, and the output format set
     * before the encoder.
     */
    public void createMediaRecorder() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(audioSource);
        mRecorder.setAudioChannels(channelConfig);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioSamplingRate(sampleRateInHz);
        mRecorder.setAudioEncodingBitRate(encodingBit);
    }

    public void startRecord() {
        if(dirThread == null) {
            // Not set up yet: the permissions are still being asked for.
            return;
        }
        // stopRecord releases the recorder, so each later recording builds a new one.
        if(mRecorder == null) {
            createMediaRecorder();
        }
        Date date = new Date();
        // The file name has one-second resolution.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        String path = formatter.format(date);
        try {
            path = "/" + path + "record.aac";
            // audioDir is filled in by the thread that createAudioDir starts.
            dirThread.join();
            mRecorder.setOutputFile(audioDir + path);
            mRecorder.prepare();
            mRecorder.start();
            // Kept only once started: a start while a recording runs fails above.
            audioPath = audioDir + path;
        } catch (IOException | IllegalStateException | InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the path of the last started recording, or an empty string if none was recorded.
     */
    public String stopRecord() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // Never started, or no audio yet: there is no file.
                audioPath = "";
            }
            mRecorder.release();
            mRecorder = null;
        }
        return audioPath;
    }

    public  void createAudioDir() {
        dirThread = new Thread()
        {
            @Override
            public void run()
            {
                String path = getSDPath() + "/MyAudioFile";
                File file =new File(path);
                if(!file.exists()){
                    boolean mkdir = file.mkdir();
                    Log.i("file****000", "" + mkdir);
                }
                audioDir = path;
            }
        };
        dirThread.start();
    }


    /**
     * Returns null when external storage is not mounted.
     */
    public String getSDPath(){
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist)
        {
            return Environment.getExternalStorageDirectory().getAbsolutePath();//获取跟目录
        }
        return null;
    }

}
