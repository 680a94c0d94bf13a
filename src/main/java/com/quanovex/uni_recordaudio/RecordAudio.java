/*
 * Wraps the RecordManager library as a Weex module that JS drives with start, pause, resume and
 * stop. After a microphone permission check, the first start configures RecordManager from the JS
 * options, registers listeners and a phone-state receiver, then starts recording. Progress reaches
 * the kept-alive start callback as JSON: code 1 paused, 2 recording or stopped, 3 finished, -1
 * idle, -2 error, 101 microphone taken. A one-second Timer counts seconds in times and is reported
 * as the duration. stop and activity destroy set recordManager to null, so the next start
 * configures everything again.
 */
package com.quanovex.uni_recordaudio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudio extends WXModule {
    private String TAG="RecordAudio";
    /**
     * Reused for every state, sound-level and error event through invokeAndKeepAlive; set by each
     * start call.
     */
    private JSCallback startCallback;
    /**
     * Called once with plain invoke when the finished file is reported in onResult.
     */
    private JSCallback stopCallback;
    /**
     * Set by updateTime; it gets the elapsed-second count on every timer tick.
     */
    private JSCallback timeCallback;
    /**
     * Options of the last start; reused when permission is granted later.
     */
    private JSONObject options;
    private RecordManager recordManager;
    IntentFilter intentFilter;

    //控制执行状态
    private boolean isstart=false;
    private boolean ispause=false;
    private boolean isresume=false;
    private boolean isstop=false;


    /**
     * Seconds counted by the timer task. It is reset on each start and after the result is sent,
     * and it is reported as duration.
     */
    private int times = 0;
    private String format;
    /**
     * Static, so every instance of this module shares it. An empty value tells deleteCache to use
     * the default cache folder.
     */
    private static String saveDirStr;
    /**
     * pauseTime cancels it and sets it to null, and startTime then makes a new one, because a
     * cancelled Timer cannot schedule again.
     */
    private Timer timer = new Timer();


    @JSMethod(uiThread = false)
    public void start(JSONObject options,JSCallback callback){
        // The options and the callback are stored even when permission is missing, so
        // onRequestPermissionsResult can replay the start with the same options.
        boolean isok = checkAudioPermission();
        this.options=options;
        this.startCallback=callback;

        if(!isok){
            return;
        }
        startRecording(options);
    }

    private void startRecording(JSONObject options){
        // Configuration runs only when there is no manager, that is on the first start or after
        // stop or activity destroy. Otherwise the existing setup is reused and new options are
        // ignored.
        if (recordManager == null) {
            recordManager = RecordManager.getInstance();
            recordManager.init(WXEnvironment.getApplication(), false);

            //获取录音格式
             format=options.getString("format");

            //录音格式
            if("mp3".equalsIgnoreCase(format)){
                recordManager.changeFormat(RecordConfig.RecordFormat.MP3);
            }else if("pcm".equalsIgnoreCase(format)){
                recordManager.changeFormat(RecordConfig.RecordFormat.PCM);
            }else{
                recordManager.changeFormat(RecordConfig.RecordFormat.WAV);
            }

            //录音采样率(Hz)
            String rate =options.getString("rate")==null?"0":options.getString("rate");
            if(Integer.parseInt(rate)==8000||Integer.parseInt(rate)==8){
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(8000));
            }else if(Integer.parseInt(rate)==44100||Integer.parseInt(rate)==44){
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(44100));
            }else{
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(16000));
            }

            //是否显示通知
            RecordService.isShowNotification = options.getBooleanValue("showNotification");
            RecordService.notificationName=options.getString("notificationName");
            RecordService.notificationText=options.getString("notificationText");

            //录音编码
            if(options.getIntValue("encode")==8){
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_8BIT));
            }else{
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_16BIT));
            }

            //录音通道
            if(options.getIntValue("channel")==1){
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_MONO));
            }else{
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_STEREO));
            }

            //保存录音文件路径
            String path=options.getString("saveDir");
            // With saveDir set, files go into a RecordAudio subfolder. mkdir makes only that last
            // level, so saveDir itself must already exist.
            if(!TextUtils.isEmpty(path)){

                File file = new File(path, "RecordAudio");
                if (!file.exists()) {
                    file.mkdir();
                }
                saveDirStr=file.getAbsolutePath();

                recordManager.changeRecordDir(file.getAbsolutePath()+"/");

            }else{
                // Cleared so deleteCache rebuilds the default cache path instead of reusing an
                // earlier saveDir.
                saveDirStr="";

                File dir = new File(getDiskCachePath(mWXSDKInstance.getContext()),"RecordAudio");
                if (!dir.exists()) {
                    dir.mkdir();
                }
                recordManager.changeRecordDir(dir.getAbsolutePath()+"/");

            }

            // Listeners are attached before recordManager.start so the first state change reaches
            // JS. The receiver registered here is unregistered where recordManager is set back to
            // null.
            initRecordEvent();
            intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            mWXSDKInstance.getContext().registerReceiver(telReceiver, intentFilter);
        }

        //初始化控制变量
        isstart = true;
        ispause = false;
        isresume = false;
        isstop = false;
        times = 0;
        //开始录音
        recordManager.start();
    }

    @JSMethod(uiThread = false)
    public void setStreamVolume(int volume){
        // Sets the music stream with flags 0, so no volume UI is shown. The valid range ends at
        // getStreamMaxVolume for that stream.
        AudioManager mAudioManager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
    }

    /**
     * Guards against overlapping deletions; the worker thread sets it back when it finishes.
     */
    private boolean isdelete=false;
    @JSMethod(uiThread = false)
    public void deleteCache(){
        if(isdelete){
            return;
        }
        isdelete = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path;

                if(!TextUtils.isEmpty(saveDirStr)){
                    path=saveDirStr;
                }else{
                    path=getDiskCachePath(mWXSDKInstance.getContext())+"/RecordAudio";
                }

                if(TextUtils.isEmpty(path)){
                    return;
                }

                File dirFile = new File(path);
                // Only plain files directly inside the folder are deleted; subfolders and their
                // contents stay.
                if (dirFile.isDirectory()) {
                    File[] files = dirFile.listFiles();
                    for(int i=0;i<files.length;i++){
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
                isdelete=false;
            }
        }).start();
    }

    /**
     * Uses the external cache when external storage is mounted or not removable; otherwise it uses
     * the internal cache.
     */
    public static String getDiskCachePath(Context context) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || ! Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    @JSMethod(uiThread = false)
    public void pause(){
        // Acts only while recording. JS gets code 1 here at once, and the state listener's PAUSE
        // case may send code 1 again and stop the timer.
        if(recordManager != null && recordManager.getState() == RecordHelper.RecordState.RECORDING){
            isstart = false;
            ispause = true;
            isresume = false;
            isstop = false;
            recordManager.pause();
            if(startCallback!=null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code",1);
                jsonObject.put("msg","暂停中");
                startCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    }

    @JSMethod(uiThread = false)
    public void resume(){
        // Acts only from PAUSE. soundSize is 0 until the next level event arrives.
        if(recordManager != null && recordManager.getState() == RecordHelper.RecordState.PAUSE){
            isstart = true;
            ispause = false;
            isresume = true;
            isstop = false;
            recordManager.resume();
            if(startCallback!=null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code",2);
                jsonObject.put("msg","录音中");
                jsonObject.put("soundSize",0);
                startCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    }

    @JSMethod(uiThread = false)
    public void updateNotificationText(String text){
        // Does nothing when no recording has been configured.
        if(recordManager != null ){
            recordManager.setNotificationText(text);
        }
    }

    @JSMethod(uiThread = true)
    public void stop(JSCallback callback){
        this.stopCallback=callback;
        // The callback above is saved even when nothing is recording, but stop is only sent from
        // PAUSE or RECORDING. The file then arrives through onResult.
        if(recordManager != null && (recordManager.getState() ==  RecordHelper.RecordState.PAUSE||recordManager.getState() ==  RecordHelper.RecordState.RECORDING)){
            isstart = false;
            ispause = false;
            isresume = false;
            isstop = true;
            recordManager.stop();
            // Clearing the manager makes the next start configure again and register the receiver
            // again, which is why the receiver is unregistered here.
            recordManager=null;
            mWXSDKInstance.getContext().unregisterReceiver(telReceiver);
        }
    }


    private TimerTask task;
    /**
     * The first tick comes after one second and sends times before raising it, so JS sees 0, 1, 2
     * and so on. times is not reset here, so after a pause and resume the count goes on. For
     * example, three seconds of recording send 0, 1 and 2 and leave times at 3.
     */
    private void startTime() {
        task = new TimerTask() {
            @Override
            public void run() {
                if(timeCallback!=null){
                    timeCallback.invokeAndKeepAlive(times);
                }
                times++;
            }
        };
        if (timer != null) {
            timer.schedule(task, 1000L, 1000L);
        } else {
            timer = new Timer();
            timer.schedule(task, 1000L, 1000L);
        }
    }

    /**
     * Drops both the task and the Timer, so a later startTime never schedules on a cancelled
     * Timer.
     */
    private void pauseTime() {
        if (task != null) {
            task.cancel();
            timer.cancel();
            timer = null;
            task = null;
        }
    }

    private void initRecordEvent() {

        recordManager.setRecordStateListener(new RecordStateListener() {

            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                // Every state is sent to startCallback, and an unlisted state sends an empty
                // object. STOP reuses code 2 with a different msg.
                JSONObject jsonObject = new JSONObject();
                switch (state) {
                    case PAUSE:
                        jsonObject.put("code",1);
                        jsonObject.put("msg","暂停中");
                        pauseTime();
                        break;
                    case IDLE:
                        jsonObject.put("code",-1);
                        jsonObject.put("msg","空闲中");
                        break;
                    case RECORDING:
                        jsonObject.put("code",2);
                        jsonObject.put("msg","录音中");
                        jsonObject.put("soundSize",50);
                        startTime();
                        break;
                    case STOP:
                        jsonObject.put("code",2);
                        jsonObject.put("msg","停止");
                        break;
                    case FINISH:
                        jsonObject.put("code",3);
                        jsonObject.put("msg","录音结束");
                        pauseTime();
                        break;
                    default:
                        break;
                }
                if(startCallback!=null){
                    startCallback.invokeAndKeepAlive(jsonObject);
                }
            }

            @Override
            public void onError(String error) {

                if(startCallback!=null){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code",-2);
                    jsonObject.put("msg","录音出错~");
                    jsonObject.put("errorMsg",error);
                    startCallback.invokeAndKeepAlive(jsonObject);
                }
            }
        });

        recordManager.setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(int soundSize, boolean recording, int isPauseNum) {
                // Level events are forwarded only while isstart is true, so they stop while paused
                // or after stop.
                if(startCallback!=null && isstart){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code",2);
                    jsonObject.put("msg","录音中");
                    jsonObject.put("soundSize",soundSize);
                    startCallback.invokeAndKeepAlive(jsonObject);
                }

                // When the library reports that it is not recording, pause() is tried first. Code
                // 101 goes out only if the manager still reports RECORDING afterwards and the
                // level is above 1.
                if(!recording && startCallback!=null && recordManager!=null){
                    pause();
                    if(recordManager.getState() == RecordHelper.RecordState.RECORDING && soundSize>1){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code",101);
                        jsonObject.put("msg","检测到麦克风被其他应用占用,点恢复录音可以继续");
                        jsonObject.put("soundSize",0);
                        startCallback.invokeAndKeepAlive(jsonObject);
                    }

                 }
            }
        });

        recordManager.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {

                // duration is the timer's second count, not read from the file, and it is reset
                // once reported.
                if(stopCallback!=null){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code",0);
                    jsonObject.put("msg","录音结束");
                    jsonObject.put("filePath",result.getAbsolutePath());
                    jsonObject.put("fileSize",result.length());
                    jsonObject.put("duration",times);
                    stopCallback.invoke(jsonObject);
                    times = 0;
                }
            }
        });

        /**
         * 录音时返回FFT数据
         * @param data 录音FFT数据
         */
        recordManager.setRecordFftDataListener(new RecordFftDataListener() {
            // FFT data is received but not used.
            @Override
            public void onFftData(byte[] data) {
            }
        });


    }

    /**
     * Returns the file's duration metadata in milliseconds. A null path, missing metadata or a
     * parse failure gives 0, and the retriever is released in every case.
     */
    private static long getDuration(String path) {  //毫秒ms
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        long duration=0;
        try {
            if (path != null) {
                mmr.setDataSource(path);//String filePath
            }
            String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration=Long.parseLong(s);
        } catch (Exception e) {
            duration=0;
        } finally{
            try {
                mmr.release();
            } catch (Exception e) {
                // release() declares IOException from API 29 on.
            }
        }
        return duration;
    }

    // 权限请求
    private boolean checkAudioPermission() {
        // From API 23 on, the result comes back to onRequestPermissionsResult under code 1006.
        // Before that, CheckAudioPermission.isVoicePermission decides, and a toast is shown on
        // failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> mPermissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.RECORD_AUDIO);//添加还未授予的权限
            }

            if (mPermissionList.size() != 0) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
                // start stops here and is replayed once the grant arrives.
                return false;
            }
        } else {
            if (!CheckAudioPermission.isVoicePermission()) {
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限中开启应用:麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1006 must match the code used in checkAudioPermission. An empty result array does
        // nothing. The retried start uses the saved options.
        if (requestCode == 1006) {//麦克风权限请求
            if (grantResults.length >= 1) {
                int count = 0;//通过判断没有被通过的权限
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        count++;
                    }
                }
                // Zero means every returned entry was granted.
                if (count == 0) {
                    startRecording(options);
                } else {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * An off-hook call state pauses a running recording, and idle resumes any paused one, even one
     * paused from JS. Ringing is ignored.
     */
    private BroadcastReceiver telReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()!=null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if(!state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        if(recordManager.getState() == RecordHelper.RecordState.RECORDING){
                            pause();
                        }
                    } else if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        if(recordManager.getState() == RecordHelper.RecordState.PAUSE){
                            resume();
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onActivityDestroy() {
        if(recordManager != null){
            isstart = false;
            ispause = false;
            isresume = false;
            isstop = true;
            recordManager.stop();
            recordManager=null;
            mWXSDKInstance.getContext().unregisterReceiver(telReceiver);
        }
    }

    @JSMethod(uiThread = false)
    public void updateTime(JSCallback callback){
            // The callback is kept alive and gets times on each timer tick.
            this.timeCallback = callback;
    }
}
