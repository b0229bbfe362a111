package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import stubserver.BusinessServer;

/** The declaration video: recorded in the app (Activity_VideoCamera) or by the camera app (Cardvideo_activity). */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends ServerTest {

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
        TestSupport.waitFor("upload", () -> a.isFinishing());
        assertSignatureOpened(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.outputPath).exists());
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
    }

    @Test
    public void videoFromTheCameraAppIsUploadedAndSignatureOpens() throws Exception {
        Cardvideo_activity a = Robolectric.buildActivity(Cardvideo_activity.class, OcrCardTest.start(order())).setup().get();
        TestSupport.click(a.findViewById(R.id.id_btn_getvideo));
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(out.getPath()), VIDEO);   // what the camera app writes
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor("upload", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertSignatureOpened(shadowOf(a).getNextStartedActivity());
    }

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

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(file)) {
            o.write(bytes);
        }
    }
}
