/*
 * Tests the two declaration-video screens under Robolectric: Activity_VideoCamera records in the
 * app, and Cardvideo_activity hands recording to the camera app through ACTION_VIDEO_CAPTURE. Each
 * test opens its screen with the order map from order() and writes VIDEO where the recorder would.
 * Upload tests then check through assertSignatureOpened that CardSign_sc opens and that the
 * BusinessServer inherited from ServerTest holds the same bytes. Failure cases are read back
 * through message().
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.BusinessServer;

/** The declaration video: recorded in the app (Activity_VideoCamera) or by the camera app (Cardvideo_activity). */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends ServerTest {

    /**
     * Compared byte for byte with what the server stored, so any change to the uploaded body shows
     * up in assertSignatureOpened.
     */
    private static final byte[] VIDEO = "....ftypisom video frames".getBytes();

    @Test
    public void videoRecordedInTheAppIsUploadedAndSignatureOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity_VideoCamera a = Robolectric.buildActivity(Activity_VideoCamera.class, OcrCardTest.start(order())).setup().get();
        Button record = a.findViewById(R.id.record_video);
        record.performClick();
        assertTrue(a.recording);
        assertEquals("完成", record.getText().toString());
        write(new File(a.outputPath), VIDEO);   // what the recorder writes on a device
        record.performClick();
        assertFalse(a.recording);
        a.findViewById(R.id.upload_video).performClick();
        // The upload completes asynchronously, so the test polls until the screen finishes instead
        // of asserting straight after the click.
        TestSupport.waitFor("upload", () -> a.isFinishing());
        assertSignatureOpened(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.outputPath).exists());
        // One upload must produce exactly one trace on the server; it is polled separately because
        // it may arrive after the screen has finished.
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
    }

    @Test
    public void cameraOpenedAtConstructionIsKeptOnResume() {
        // The controller is not set up yet, so the activity object exists but has not been
        // resumed; the camera read here was opened while it was being constructed.
        ActivityController<Activity_VideoCamera> c = inAppRecorder();
        Camera opened = c.get().camera;
        c.setup();
        assertSame(opened, c.get().camera);
    }

    @Test
    public void cameraRefusedAtConstructionIsOpenedOnResume() {
        ActivityController<Activity_VideoCamera> c = inAppRecorder();
        c.get().camera = null;   // Camera.open refused: the permission is not granted yet
        c.setup();
        // Resume opens the camera when construction left none.
        assertNotNull(c.get().camera);
    }

    @Test
    public void recordingLeftByPausingEndsAtTheCap() {
        ActivityController<Activity_VideoCamera> c = inAppRecorder().setup();
        Activity_VideoCamera a = c.get();
        a.findViewById(R.id.record_video).performClick();
        assertTrue(a.recording);
        // The test does not assert that pausing alone stops the recording; the cap must end it
        // once 31 seconds of clock time have passed.
        c.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        TestSupport.waitFor("cap", () -> !a.recording);
    }

    @Test
    public void earlierVideoOfTheDayIsNotUploaded() throws Exception {
        Activity_VideoCamera a = inAppRecorder().setup().get();
        // Writing at createOutputFilePath before any recording shows that a file already at that
        // path is not enough; the screen uploads only what this session recorded.
        write(new File(a.createOutputFilePath(a)), VIDEO);   // left by the customer before
        a.findViewById(R.id.upload_video).performClick();
        TestSupport.settle();
        assertEquals("请先录制视频再点击上传", message());
        assertTrue(server.files().isEmpty());
    }

    /**
     * Returns the controller unbuilt, so a test can inspect or change the activity before setup
     * runs create and resume.
     */
    private ActivityController<Activity_VideoCamera> inAppRecorder() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(Activity_VideoCamera.class, OcrCardTest.start(order()));
    }

    @Test
    public void videoFromTheCameraAppIsUploadedAndSignatureOpens() throws Exception {
        Cardvideo_activity a = Robolectric.buildActivity(Cardvideo_activity.class, OcrCardTest.start(order())).setup().get();
        TestSupport.click(a.findViewById(R.id.id_btn_getvideo));
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // This call takes the same capture intent off the plain started queue as well, so the
        // later peek sees only the screen opened after the upload.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());
        // The size limit must be 80 MiB, that is 83,886,080 bytes.
        assertEquals(80L * 1024 * 1024, capture.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(out.getPath()), VIDEO);   // what the camera app writes
        // The result carries no data; the screen has to use the output URI it chose itself.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor("upload", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertSignatureOpened(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void videoReturnedAfterTheScreenWasRecreatedIsUploaded() throws Exception {
        ActivityController<Cardvideo_activity> c = Robolectric.buildActivity(Cardvideo_activity.class, OcrCardTest.start(order())).setup();
        TestSupport.click(c.get().findViewById(R.id.id_btn_getvideo));
        Uri out = shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(out.getPath()), VIDEO);
        c.recreate();   // the system destroyed the screen while the camera app recorded
        Cardvideo_activity a = c.get();
        shadowOf(a).clearNextStartedActivities();   // the camera app's intent: the wait is for the next screen
        // The recreated instance never started the capture request, so the result is handed to
        // onActivityResult directly; it must still find the output path chosen by the destroyed
        // instance.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor("upload", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertSignatureOpened(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unreadableOrUncreatableVideoFileIsReported() throws Exception {
        Cardvideo_activity a = Robolectric.buildActivity(Cardvideo_activity.class, OcrCardTest.start(order())).setup().get();
        TestSupport.click(a.findViewById(R.id.id_btn_getvideo));
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // Deleting the file the camera app should have written makes the returned video
        // unreadable.
        new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals("视频文件读取失败，请重新录制！", message());
        assertFalse(OcrCardTest.loadingShown());

        File folder = new File(Environment.getExternalStorageDirectory(), "telling");
        new File(folder, "video").delete();   // empty: its one file was deleted above
        folder.delete();
        write(folder, VIDEO);   // a file where the video folder should be: no file can be made
        TestSupport.click(a.findViewById(R.id.id_btn_getvideo));
        // No capture request is started when the output file cannot be created.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(message().endsWith("请稍后再试！"));
    }

    /**
     * Returns the latest alert; with no alert at all, get(-1) throws instead of returning null.
     */
    private static String message() {
        List<String> alerts = OcrCardTest.alerts();
        return alerts.get(alerts.size() - 1);
    }

    /**
     * Follows the net_video URL in the dinnerService map passed to CardSign_sc to the file
     * BusinessServer stored, which must carry idCardFlag 5; a missing URL gives a null file and a
     * NullPointerException.
     */
    private void assertSignatureOpened(Intent next) {
        assertEquals(CardSign_sc.class.getName(), next.getComponent().getClassName());
        String url = (String) ((Map<?, ?>) next.getSerializableExtra("dinnerService")).get("net_video");
        BusinessServer.StoredFile f = server.files().get(url);
        assertEquals("5", f.idCardFlag);
        assertEquals(new String(VIDEO), new String(f.bytes));
    }

    /** The order map as it reaches the video screens (after the ID card and face steps). */
    static HashMap<String, String> order() {
        HashMap<String, String> map = OcrCardTest.order();
        map.put("idCard", "110105199003070017");
        map.put("cust_name", "张三");
        map.put("open_type", "2");
        return map;
    }

    /**
     * Creates missing parent folders first and overwrites any existing file; FileOutputStream
     * throws if the file is itself a folder.
     */
    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(file)) {
            o.write(bytes);
        }
    }
}
