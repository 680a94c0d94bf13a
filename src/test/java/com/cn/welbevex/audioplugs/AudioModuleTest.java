/*
 * Tests AudioModule under Robolectric: the permission paths of createAudioRecord, the
 * MediaRecorder settings, the timed output file, the stop callback and destroy. Each test gets a
 * fresh Activity and module, and setUp mounts external storage and attaches the page instance
 * before any call. The tests read the recorder and the folder name from the module's private
 * fields myMediaRecorder, mRecorder and audioDir by reflection, so renaming those fields breaks
 * them.
 */
package com.cn.welbevex.audioplugs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {
    /**
     * Order matters: assertArrayEquals compares the request with this array element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AudioModule module = new AudioModule();
    /**
     * The folder the module is expected to create on external storage.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "MyAudioFile");

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        module.mUniSDKInstance = new WXSDKInstance(activity);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms up to 1000 times, about ten seconds, then asserts, so a condition that
        // is never met fails instead of hanging.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A device's MediaRecorder, whose stop fails unless it records. */
    @Implements(MediaRecorder.class)
    public static class StrictMediaRecorder extends ShadowMediaRecorder {
        /**
         * Robolectric's ShadowMediaRecorder lets stop pass in any state; this shadow throws unless
         * recording, so a test using it fails if the module stops a recorder it never started.
         */
        @Implementation
        @Override
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            super.stop();
        }
    }

    private MediaRecorder recorder() {
        // The live MediaRecorder sits two private fields deep; it is null until the module has
        // been set up.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(module, "myMediaRecorder"), "mRecorder");
    }

    /** Lets createAudioDir's thread fill in the folder's name, as a page's later call would. */
    private void createGranted() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        module.createAudioRecord();
        // audioDir starts as an empty string and a background thread fills it; waiting keeps the
        // file path from being built without the folder.
        await(() -> !"".equals(ReflectionHelpers.getField(ReflectionHelpers.getField(module, "myMediaRecorder"), "audioDir")));
    }

    @Test
    public void createAsksForMissingPermissionsAndSetsUpOnceGranted() throws InterruptedException {
        module.createAudioRecord();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the one the test feeds back to onRequestPermissionsResult below.
        assertEquals(1, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertNull(recorder());
        module.startAudioRecord(); // still asking: nothing to start

        // The grant goes to the Application's shadow as well, as a real grant would, and not only
        // into the results passed to the module.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        module.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // Expected setup: microphone, AAC in ADTS at 8000 Hz, one channel, 11025 bits per second.
        assertEquals(8000, recorder.getAudioSamplingRate());
        assertEquals(1, recorder.getAudioChannels());
        assertEquals(11025, recorder.getAudioEncodingBitRate());

        // Already granted: set up at once, with no request.
        AudioModule granted = new AudioModule();
        granted.mUniSDKInstance = module.mUniSDKInstance;
        granted.createAudioRecord();
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(granted, "myMediaRecorder"), "mRecorder"));
        // The last request is still the first one, so the module that already had the permissions
        // asked for nothing.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // The folder appears asynchronously, so the test waits for it.
        await(folder::isDirectory);

        // Below API 23 the install grants them: set up at once.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // With SDK_INT forced to 22 the module sets up without asking; the finally block puts the
        // field back even if the call throws.
        try {
            granted.createAudioRecord();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(granted, "myMediaRecorder"), "mRecorder"));
    }

    @Test
    public void startRecordsToTimedFileAndStopCallsBackItsPath() throws InterruptedException {
        createGranted();
        module.startAudioRecord();
        MediaRecorder first = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(first).getState());
        String path = shadowOf(first).getOutputPath();
        // Expected name: eight digits, an underscore, six digits, then record.aac, inside the
        // folder.
        assertTrue(path, path.matches(folder.getPath() + "/\\d{8}_\\d{6}record\\.aac"));

        JSONObject[] result = new JSONObject[1];
        module.stopAudioRecord(new JSCallback() {
            public void invoke(Object data) {
                result[0] = (JSONObject) data;
            }

            public void invokeAndKeepAlive(Object data) {
            }
        });
        assertEquals(0, result[0].getIntValue("code"));
        // The stop callback reports code 0 with the recorded path as msg, and the recorder is
        // released afterwards.
        assertEquals(path, result[0].getString("msg"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        module.startAudioRecord();
        // A start after stop builds a new recorder instead of reusing the released one.
        assertNotSame(first, recorder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
    }

    @Test
    @Config(shadows = StrictMediaRecorder.class)
    public void destroyStopsRunningRecorder() throws InterruptedException {
        createGranted();
        MediaRecorder unstarted = recorder();
        // Under the strict shadow, this destroy would throw if it stopped the recorder that never
        // started; it must only release it.
        module.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(unstarted).getState());
        module.startAudioRecord();
        MediaRecorder recorder = recorder();
        // After a start, destroy stops the running recorder, which the strict shadow allows, and
        // then releases it.
        module.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }
}
