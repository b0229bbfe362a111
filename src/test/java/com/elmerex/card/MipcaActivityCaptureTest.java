/*
 * Drives the barcode-scanning screen end to end against the stub business server. Each test builds
 * a camera preview frame holding a CODE 128 barcode and feeds it to the activity's preview
 * callback. It then pumps the main looper until the decode result and the server reply have been
 * handled. The scan helper must run after setup() and surfaceCreated, because the camera it reads
 * from CameraManager is opened only then. The tests check three outcomes: routing to the package
 * screen, a refusal of a short code without asking the server, and an alert carrying the server's
 * message.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.elmerex.card.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.velrara.unicomclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest extends ServerTest {

    @Test
    public void scannedIccidOfOneOfferOpensPackage() {
        // The tests expect the server to match this 20-digit ICCID to a single offer, so
        // confirming goes straight to CardPackageOkActivity with its phone number and offering id.
        MipcaActivityCapture activity = scan("89860119000000000001");
        // The confirm button becomes visible only after decoding finishes and its result is posted
        // back, which happens after the callback returns, so the test polls instead of checking at
        // once.
        TestSupport.waitFor("decode", () -> activity.findViewById(R.id.btnheand).getVisibility() == View.VISIBLE);
        TestSupport.click(activity.findViewById(R.id.btnheand));
        TestSupport.waitFor("route", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardPackageOkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("15500000001", next.getStringExtra("phoneNo"));
        assertEquals("90010001", next.getStringExtra("offeringId"));
        // After starting the next screen the scan screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeOfWrongLengthIsRefused() {
        // Twelve digits instead of twenty: the activity rejects the code with a toast and
        // finishes, and the confirm button stays GONE.
        MipcaActivityCapture activity = scan("898601190000");
        TestSupport.waitFor("decode", activity::isFinishing);
        assertEquals("错误的ICCID号!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btnheand).getVisibility());
    }

    @Test
    public void unknownCardShowsServersMessage() {
        // The server knows no card with this ICCID. The alert shows the reply's message with the
        // ICCID embedded, and no screen is started.
        MipcaActivityCapture activity = scan("89860119000000009999");
        TestSupport.waitFor("decode", () -> activity.findViewById(R.id.btnheand).getVisibility() == View.VISIBLE);
        TestSupport.click(activity.findViewById(R.id.btnheand));
        TestSupport.waitFor("reply", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未查询到ICCID 89860119000000009999的预制卡信息", shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the scan screen and shows the camera one preview frame (NV21) holding the code as CODE 128. */
    private static MipcaActivityCapture scan(String code) {
        // setup() runs create, start and resume; the preview surface is then reported as created
        // by hand, which opens the camera.
        MipcaActivityCapture activity = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        // The camera sits in a private field of CameraManager, so it is read reflectively; its
        // preview callback is where frames enter.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The bars span the full preview width and half its height. For a 640x480 preview the code
        // is 640x240 and, starting at row 120, fills rows 120 to 359.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.width, size.height / 2);
        // NV21 is a full-size Y plane of width*height bytes followed by interleaved V/U at quarter
        // resolution, hence the factor 3/2. Only the Y plane is written below.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xff is white in the luminance plane; the chroma bytes after it carry no part of the
        // code.
        Arrays.fill(frame, (byte) 0xff);
        int top = size.height / 4;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Row-major index into the Y plane, shifted down by top rows; every set module
                    // becomes black (0).
                    frame[(top + y) * size.width + x] = 0;
                }
            }
        }
        // Delivers the frame the way the camera would, which starts the decode path.
        shadowOf(camera).invokePreviewCallback(frame);
        return activity;
    }
}
