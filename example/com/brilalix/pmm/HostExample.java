/*
 * Drives RecordAudio and AudioModule under Robolectric the way a uni-app page and its host would.
 * It mounts external storage, feeds a synthetic tone to every AudioRecord and opens the WeChat
 * callback Activity. It then builds one page Activity whose WXSDKInstance both modules share, and
 * makes the page's calls in order, granting each permission request by hand and passing its result
 * back to the module that asked. The recording length comes from the seconds system property and
 * RecordAudio's start options from the options property.
 */
package com.brilalix.pmm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.brilalix.pmm.wxapi.WXEntryActivity;
import com.cn.welbevex.audioplugs.AudioModule;
import com.quanovex.uni_recordaudio.RecordAudio;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

/**
 * The start: plays the uni-app host's part (the runtime, the page, and the phone with its user)
 * under Robolectric, and prints what each callback receives. It asserts nothing; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Both invoke forms print the same way, so a callback that the module keeps alive, such as the
     * timer, prints every call.
     */
    private static JSCallback printing(String name) {
        return new JSCallback() {
            public void invoke(Object data) {
                System.out.println(name + ": " + data);
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** The user grants what the page asked for; the runtime hands the result on. */
    private static ShadowActivity.PermissionsRequest grant(Activity page) {
        // Must follow a module call that asked for permissions, since it reads the page's most
        // recent request.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // Later permission checks see grants made on the Application's shadow; passing results to
        // the module alone would not change them.
        shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        System.out.println("granted " + Arrays.toString(request.requestedPermissions) + ", request " + request.requestCode);
        return request;
    }

    @Test
    public void run() throws InterruptedException {
        // Seconds may be fractional: 1.5 gives 1500 ms, and with no property it is 3000.
        long millis = (long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000);
        // The phone: external storage, and a microphone that hears a 400 Hz tone at 16000 Hz.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills whole 16-bit samples only; with an odd size the last byte keeps its old
                // value, yet the full size is reported as read.
                for (int i = 0; i + 1 < size; i += 2) {
                    // The sample counter lives in the source, so the sine keeps its phase across
                    // reads; 40 samples per period at 16000 Hz makes the 400 Hz tone, at an
                    // amplitude of 8000.
                    short value = (short) (8000 * Math.sin(sample++ * 2 * Math.PI / 40));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        Intent weChat = new Intent().setComponent(new ComponentName("com.brilalix.pmm", WXEntryActivity.class.getName()));
        // setup takes the Activity through create, start and resume, so the printed flag shows
        // whether it finished itself during that.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, weChat).setup().get();
        System.out.println("WeChat callback opened " + entry.getComponentName().getClassName() + ", finishing: " + entry.isFinishing());

        // The runtime: the page's Activity, its instance, the modules.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        WXEnvironment.sApplication = page.getApplication();
        RecordAudio recordAudio = new RecordAudio();
        recordAudio.mWXSDKInstance = new WXSDKInstance(page);
        AudioModule audioModule = new AudioModule();
        audioModule.mUniSDKInstance = recordAudio.mWXSDKInstance;

        // The page.
        recordAudio.updateTime(printing("updateTime"));
        // updateTime has just registered its callback, so its ticks print from the start of this
        // recording.
        recordAudio.start(JSON.parseObject(System.getProperty("options", "{\"showNotification\":true,"
                + "\"notificationName\":\"pmm\",\"notificationText\":\"recording\"}")), printing("start"));
        ShadowActivity.PermissionsRequest request = grant(page);
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every permission is
        // reported as granted.
        recordAudio.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Records for half the time, pauses for one second, then records the rest; the wall time
        // is the given length plus that second.
        Thread.sleep(millis / 2);
        recordAudio.pause();
        Thread.sleep(1000);
        recordAudio.resume();
        recordAudio.updateNotificationText("resumed");
        NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getAllNotifications().forEach(n -> System.out.println("notification: " + shadowOf(n).getContentText()));
        Thread.sleep(millis - millis / 2);
        recordAudio.stop(printing("stop"));
        // stop returns before the recording thread has finished the file; waiting for IDLE keeps
        // deleteCache from racing that thread.
        while (RecordManager.getInstance().getState() != RecordHelper.RecordState.IDLE) {
            Thread.sleep(10);
        }
        recordAudio.deleteCache();
        recordAudio.setStreamVolume(5);

        audioModule.createAudioRecord();
        request = grant(page);
        audioModule.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Gives the module's background folder setup time to finish before recording starts.
        Thread.sleep(100);
        audioModule.startAudioRecord();
        Thread.sleep(1000);
        audioModule.stopAudioRecord(printing("stopAudioRecord"));
        audioModule.destroy();
    }
}
