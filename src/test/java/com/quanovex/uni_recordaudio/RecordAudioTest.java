/*
 * Tests RecordAudio on top of the RecordManager under stubs, with ShadowAudioRecord sources
 * playing the microphone. RecordManager is one shared instance whose state carries over from one
 * test to the next. tearDown therefore destroys the module and waits for IDLE, and the helpers
 * wait on that state rather than on fixed delays where they can. The status callback passed to
 * start gathers every message the page would get, and the tests count those messages by code and,
 * optionally, soundSize. Recordings are checked through the file each stop reports, reading WAV
 * header fields at their standard little-endian offsets.
 */
package com.quanovex.uni_recordaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {
    private static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
    /** A microphone that hears a loud tone. */
    private static final ShadowAudioRecord.AudioRecordSource TONE = new ShadowAudioRecord.AudioRecordSource() {
        // Fills every byte with i * 37, a pattern far from silence, and reports the whole size as
        // read.
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (byte) (i * 37);
            }
            return size;
        }
    };
    /** A microphone that another app holds: reads bring nothing. */
    private static final ShadowAudioRecord.AudioRecordSource TAKEN = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Zero bytes read, so RecordManager writes nothing and reports a sound size of 0; the
            // last two tests show RecordAudio pausing and CheckAudioPermission returning false on
            // this source.
            return 0;
        }
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordAudio module = new RecordAudio();
    private final Calls status = new Calls();

    /** The host's side of a JS callback: keeps what the page receives. */
    private static class Calls implements JSCallback {
        /**
         * A copy-on-write list, because the recording thread adds entries while the test thread
         * streams over them.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();

        public void invoke(Object data) {
            got.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }

        /**
         * A null soundSize matches any value; count(2, 0) counts only code-2 messages whose
         * soundSize is exactly 0.
         */
        long count(int code, Integer soundSize) {
            return got.stream().map(o -> (JSONObject) o).filter(o -> o.getIntValue("code") == code
                    && (soundSize == null || soundSize.equals(o.getInteger("soundSize")))).count();
        }
    }

    @Before
    public void setUp() {
        WXEnvironment.sApplication = app;
        module.mWXSDKInstance = new WXSDKInstance(activity);
        shadowOf(app).grantPermissions(MICROPHONE);
        ShadowAudioRecord.setSource(TONE);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Ends any recording the test left running and waits for IDLE, since RecordManager ignores
        // a start unless it is idle and the next test would otherwise get no recording.
        module.onActivityDestroy();
        await(() -> state() == RecordState.IDLE);
        // The source is static in ShadowAudioRecord, so it is cleared for the next test.
        ShadowAudioRecord.clearSource();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // About ten seconds of 10 ms polls, then a failing assert instead of a hang.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecordState state() {
        return RecordManager.getInstance().getState();
    }

    private void start(String options) throws InterruptedException {
        module.start(JSON.parseObject(options), status);
        // start may return before RecordManager records, for instance while the module still waits
        // for a permission, so the helper waits for RECORDING.
        await(() -> state() == RecordState.RECORDING);
    }

    /** Stops and returns what stop's callback got, once the recorder is idle again. */
    private JSONObject stop() throws InterruptedException {
        Calls stopped = new Calls();
        module.stop(stopped);
        // The recording thread delivers the result before it sets IDLE, so the helper waits for
        // both; exactly one message is expected.
        await(() -> state() == RecordState.IDLE && !stopped.got.isEmpty());
        assertEquals(1, stopped.got.size());
        return (JSONObject) stopped.got.get(0);
    }

    private File record(String options) throws InterruptedException {
        start(options);
        Thread.sleep(300);
        return new File(stop().getString("filePath"));
    }

    private static ByteBuffer wav(File file) throws Exception {
        // Each file is checked to begin with RIFF; the buffer is little-endian, as WAV header
        // fields are.
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4));
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void startAsksForMicrophoneAndReplaysOnGrantOrToastsOnDenial() throws InterruptedException {
        shadowOf(app).denyPermissions(MICROPHONE);
        module.start(JSON.parseObject("{\"format\":\"pcm\"}"), status);
        // 1006 is the request code the module asks with; the test feeds it back below.
        assertEquals(1006, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denial shows the permission toast and starts nothing.
        module.onRequestPermissionsResult(1006, MICROPHONE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要开启权限麦克风权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        assertEquals(RecordState.IDLE, state());

        shadowOf(app).grantPermissions(MICROPHONE);
        // The grant replays the earlier start: the tone then yields code-2 messages with a
        // soundSize above 50.
        module.onRequestPermissionsResult(1006, MICROPHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> status.got.stream().anyMatch(o -> ((JSONObject) o).getIntValue("code") == 2
                && ((JSONObject) o).getIntValue("soundSize") > 50));
        assertTrue(stop().getString("filePath").endsWith(".pcm"));
    }

    @Test
    public void optionsChooseFormatRateEncodingChannelsAndFolder() throws Exception {
        byte[] mp3 = Files.readAllBytes(record("{\"format\":\"mp3\",\"rate\":44100}").toPath());
        // An MP3 frame begins with 11 set sync bits: 0xff, then the top three bits of the next
        // byte.
        assertEquals(0xff, mp3[0] & 0xff);
        assertEquals(0xe0, mp3[1] & 0xe0);
        File pcm = record("{\"format\":\"pcm\",\"channel\":1}");
        assertTrue(pcm.getName().endsWith(".pcm") && pcm.length() > 0);
        assertNotEquals("RIFF", new String(Files.readAllBytes(pcm.toPath()), 0, 4));

        File plain = record("{}");
        // Without saveDir, the file goes into a RecordAudio folder in the external cache.
        assertEquals(new File(app.getExternalCacheDir(), "RecordAudio"), plain.getParentFile());
        ByteBuffer header = wav(plain);
        // Defaults: 16000 Hz at offset 24, two channels at 22 and 16 bits at 34, and the data size
        // at 40 equals the file length less the 44-byte header.
        assertEquals(16000, header.getInt(24));
        assertEquals(2, header.getShort(22));
        assertEquals(16, header.getShort(34));
        assertEquals(header.getInt(40), plain.length() - 44);

        File saveDir = Files.createTempDirectory("save").toFile();
        // rate 8 gives 8000 Hz, encode 8 gives 8-bit samples and channel 1 gives mono; saveDir
        // also gets its own RecordAudio subfolder.
        File small = record("{\"rate\":8,\"encode\":8,\"channel\":1,\"saveDir\":\"" + saveDir + "\"}");
        assertEquals(new File(saveDir, "RecordAudio"), small.getParentFile());
        header = wav(small);
        assertEquals(8000, header.getInt(24));
        assertEquals(1, header.getShort(22));
        assertEquals(8, header.getShort(34));
        // A rate given as the string 44 gives 44100 Hz, and format wave gives a WAV file.
        assertEquals(44100, wav(record("{\"rate\":\"44\",\"format\":\"wave\"}")).getInt(24));
    }

    @Test
    public void pauseAndResumeActOnlyInTheirState() throws InterruptedException {
        // Nothing is recording, so this pause sends the page nothing.
        module.pause();
        assertTrue(status.got.isEmpty());
        start("{}");
        // RecordManager ignores a resume unless paused and a pause unless recording, so only the
        // first pause changes its state; the counts below pin what the page receives: two code-1
        // messages, then one code-2 message with soundSize 0 after the resumes.
        module.resume();
        module.pause();
        module.pause();
        assertEquals(RecordState.PAUSE, state());
        assertEquals(2, status.count(1, null));
        module.resume();
        module.resume();
        assertEquals(RecordState.RECORDING, state());
        assertEquals(1, status.count(2, 0));
    }

    @Test
    public void stopGivesFileSizeAndTimerSeconds() throws Exception {
        start("{\"channel\":1}");
        Thread.sleep(1500);
        JSONObject result = stop();
        File file = new File(result.getString("filePath"));
        assertEquals(0, result.getIntValue("code"));
        assertEquals(file.length(), result.getLongValue("fileSize"));
        // duration is in whole timer seconds: 1.5 s of recording reports 1.
        assertEquals(1, result.getIntValue("duration"));
        ByteBuffer header = wav(file);
        // Data bytes at offset 40 divided by the byte rate at 28 give the seconds of audio;
        // RecordManager paces its reads to real time, so the result lands near 1.5.
        assertEquals(1.5, header.getInt(40) / (double) header.getInt(28), 0.4);
        // Stopping sends one code-3 message and one code -1 message on the status callback.
        assertEquals(1, status.count(3, null));
        assertEquals(1, status.count(-1, null));
    }

    @Test
    public void updateTimeTicksEachSecondAndHaltsWhilePaused() throws InterruptedException {
        Calls time = new Calls();
        module.updateTime(time);
        start("{}");
        // Waits for the first two ticks, 0 and 1.
        await(() -> time.got.size() == 2);
        module.pause();
        int ticks = time.got.size();
        // No tick arrives while paused, even over more than a second.
        Thread.sleep(1500);
        assertEquals(ticks, time.got.size());
        module.resume();
        await(() -> time.got.size() == ticks + 1);
        // After resume the count goes on from where it stopped, giving 0, 1, 2.
        assertEquals(List.of(0, 1, 2), time.got);
    }

    @Test
    public void deleteCacheRemovesPlainFilesOfTheSaveFolder() throws Exception {
        File cached = record("{}");
        module.deleteCache();
        // Deletion is asynchronous, so the test waits for the file to go.
        await(() -> !cached.exists());

        File saveDir = Files.createTempDirectory("save").toFile();
        File saved = record("{\"saveDir\":\"" + saveDir + "\"}");
        File folder = new File(saved.getParentFile(), "keep");
        assertTrue(folder.mkdir());
        // The first deleteCache may still be running; the test waits for the module's isdelete
        // field to read false before calling again.
        await(() -> !(Boolean) ReflectionHelpers.getField(module, "isdelete"));
        module.deleteCache();
        await(() -> !saved.exists());
        // Only plain files are removed; the keep subfolder survives.
        assertTrue(folder.isDirectory());
    }

    @Test
    public void setStreamVolumeSetsMusicVolume() {
        module.setStreamVolume(7);
        assertEquals(7, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationShowsWhileRecordingWithUpdatedText() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        start("{\"showNotification\":true,\"notificationName\":\"Recorder\",\"notificationText\":\"on\"}");
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Recorder", shadowOf(shown).getContentTitle());
        assertEquals("on", shadowOf(shown).getContentText());
        module.updateNotificationText("half way");
        // updateNotificationText posts the shown notification again with the new text.
        assertEquals("half way", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
        stop();
        // The recording thread cancels the notification before it goes idle, and the stop helper
        // waits for idle.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void phoneCallPausesAndIdlePhoneResumes() throws InterruptedException {
        start("{}");
        activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        // The broadcast is delivered only when the main looper runs, so the looper is idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordState.PAUSE, state());
        activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordState.RECORDING, state());
    }

    @Test
    public void activityDestroyStopsRecording() throws InterruptedException {
        start("{}");
        module.onActivityDestroy();
        // The state leaves RECORDING at once, while the recording thread finishes the file
        // afterwards.
        assertNotEquals(RecordState.RECORDING, state());
        await(() -> status.count(-1, null) == 1);
        assertEquals(1, status.count(3, null));
        // After destroy nothing is recording, so a pause sends no code-1 message.
        module.pause();
        assertEquals(0, status.count(1, null));
    }

    @Test
    public void readWithoutDataPausesAsMicrophoneTaken() throws InterruptedException {
        ShadowAudioRecord.setSource(TAKEN);
        module.start(new JSONObject(), status);
        // Reads that bring no data make the module pause and report code 1.
        await(() -> state() == RecordState.PAUSE);
        assertTrue(status.count(1, null) > 0);
    }

    @Test
    public void voicePermissionTellsWhetherMicrophoneRecords() {
        assertTrue(CheckAudioPermission.isVoicePermission());
        ShadowAudioRecord.setSource(TAKEN);
        // With the TAKEN source the check fails, because the read returns no bytes.
        assertFalse(CheckAudioPermission.isVoicePermission());
    }
}
