/*
 * Exposes a native audio recorder to the uni-app JavaScript side. createAudioRecord must be called
 * first: it drops any earlier recorder, makes a new MyMediaRecorder and checks for RECORD_AUDIO
 * and WRITE_EXTERNAL_STORAGE. Once both are held, now or in onRequestPermissionsResult, the
 * recorder creates its output folder and MediaRecorder. startAudioRecord and stopAudioRecord pass
 * straight through to that recorder, and stop reports the file path through the JS callback.
 */
package com.cn.welbevex.audioplugs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.List;

public class AudioModule extends UniDestroyableModule {

    /**
     * Taken from the hosting instance on each createAudioRecord; it is cast to Activity when
     * permissions are requested.
     */
    private Context ctx;
    private MyMediaRecorder myMediaRecorder;
    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static int MY_PERMISSIONS_REQUEST = 1;
    List<String> mPermissionList = new ArrayList<>();
    private final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @JSMethod(uiThread = true)
    public void createAudioRecord() {
        ctx = mUniSDKInstance.getContext();
        // Stops and releases the earlier MediaRecorder so its file is closed before the
        // replacement is made; the returned path is dropped.
        if (myMediaRecorder != null) {
            myMediaRecorder.stopRecord();
        }
        myMediaRecorder =  new MyMediaRecorder();
        // Until setup runs, MyMediaRecorder.startRecord returns at once without recording, because
        // its directory thread is still unset.
        checkPermissions();
    }

    @JSMethod(uiThread = true)
    public void startAudioRecord() {
        myMediaRecorder.startRecord();
    }

    @JSMethod(uiThread = true)
    public void stopAudioRecord(JSCallback jsCallback) {
        // stopRecord returns an empty string when nothing was recorded or stop failed, yet code is
        // still 0, so the caller must check msg.
        String retPath = myMediaRecorder.stopRecord();
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("msg", retPath);
        jsCallback.invoke(res);
    }


    /**
     * Asks from API 23 up. On older releases the permissions come with the install, so the output
     * directory and the MediaRecorder are set up at once.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(String permission : permissions) {
                int isPermission = ContextCompat.checkSelfPermission(this.ctx, permission);
                if(PackageManager.PERMISSION_GRANTED != isPermission ) {
                    this.mPermissionList.add(permission);
                }
            }
            if(!this.mPermissionList.isEmpty()) {
                String[] arrPermission = this.mPermissionList.toArray(new String[this.mPermissionList.size()]);
                // The answer arrives asynchronously in onRequestPermissionsResult; the cast needs
                // the context to be an Activity.
                ActivityCompat.requestPermissions((Activity) this.ctx, arrPermission, MY_PERMISSIONS_REQUEST);
            } else {
                // 创建并写入到文件里
                myMediaRecorder.createAudioDir();
                myMediaRecorder.createMediaRecorder();
            }
        } else {
            myMediaRecorder.createAudioDir();
            myMediaRecorder.createMediaRecorder();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Setup runs once, at the first granted entry.
        if( requestCode == MY_PERMISSIONS_REQUEST) {
            for(int i = 0; i < grantResults.length; i++) {
                if( grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // 创建并写入到文件里
                    myMediaRecorder.createAudioDir();
                    myMediaRecorder.createMediaRecorder();
                    break;
                }
            }
        }
    }

    @Override
    public void destroy() {
        myMediaRecorder.stopRecord();
    }
}
