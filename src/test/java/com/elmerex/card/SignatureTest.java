/*
 * Drives the handwritten signature screen against the stub server. start opens CardSign_sc with an
 * order map that carries a video URL, and the screen shows its signature-required alert at once.
 * draw sends a down, move and up sequence to the SignatureView. Saving uploads the pad as a PNG
 * and opens the completion screen. Clearing resets the signed status, so saving only shows an
 * alert. A config whose second field is 1 makes the back icon return to the video screen.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elmerex.card.custom.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubserver.BusinessServer;

/** Handwritten signature (CardSign_sc with SignatureView). */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest extends ServerTest {

    @Test
    public void drawnSignatureIsUploadedAndOrderCompletes() {
        CardSign_sc a = start();
        // The first alert appears when the screen opens, before anything is drawn.
        assertEquals("[管局要求入网用户需本人手写签名！]", OcrCardTest.alerts().toString());
        draw(a.signatureView);
        TestSupport.click(a.findViewById(R.id.bt_save));
        TestSupport.waitFor("upload", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertFalse(OcrCardTest.loadingShown());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CardCompleteActivity.class.getName(), next.getComponent().getClassName());
        Map<?, ?> map = (Map<?, ?>) next.getSerializableExtra("dinnerService");
        // sign_img holds the server key of the upload, and the signature is stored with flag "4".
        BusinessServer.StoredFile f = server.files().get(map.get("sign_img"));
        assertEquals("4", f.idCardFlag);
        assertEquals("http://video", map.get("net_video"));
        // The default graphics shadows paint no strokes: the upload is a PNG of the pad's size, and
        // the pad's bitmap records the white ground and the stroke.
        Bitmap png = BitmapFactory.decodeByteArray(f.bytes, 0, f.bytes.length);
        Bitmap pad = a.signatureView.getBitmap();
        // Width and height are compared as one string, so a failure shows both sizes.
        assertEquals(pad.getWidth() + "x" + pad.getHeight(), png.getWidth() + "x" + png.getHeight());
        String drawn = shadowOf(pad).getDescription();
        assertTrue(drawn, drawn.contains("draw color " + Color.WHITE)
                && drawn.contains("Path [Point(100.0,100.0,MOVE_TO), Point(200.0,100.0,LINE_TO)]"));
    }

    @Test
    public void clearedPadShowsItsAlertAndUploadsNothing() {
        CardSign_sc a = start();
        draw(a.signatureView);
        TestSupport.click(a.findViewById(R.id.bt_clear));
        // After bt_clear the signed status is false, so the save below only adds the second alert.
        assertFalse(a.signatureView.getSigstatus());
        TestSupport.click(a.findViewById(R.id.bt_save));
        // settle gives any request the save might have sent time to arrive, so the empty files()
        // that follows is meaningful.
        TestSupport.settle();
        assertEquals("[管局要求入网用户需本人手写签名！, 请手写签名并提交！]", OcrCardTest.alerts().toString());
        assertFalse(OcrCardTest.loadingShown());
        assertTrue(server.files().isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void secondConfigFieldOneSendsBackToTheVideo() {
        TestSupport.app(server).setConfig("0|1|1|1");
        CardSign_sc a = start();
        // With this config the top-left icon starts Activity_VideoCamera with the map, net_video
        // included, and finishes the signature screen.
        a.findViewById(R.id.top_left_icon).performClick();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_VideoCamera.class.getName(), back.getComponent().getClassName());
        assertEquals("http://video", ((Map<?, ?>) back.getSerializableExtra("dinnerService")).get("net_video"));
        assertTrue(a.isFinishing());
    }

    private static CardSign_sc start() {
        // VideoTest.order supplies the base order map, and net_video is the value the screen
        // passes on in both directions.
        HashMap<String, String> map = VideoTest.order();
        map.put("net_video", "http://video");
        return Robolectric.buildActivity(CardSign_sc.class, OcrCardTest.start(map)).setup().get();
    }

    /** A stroke across the pad, from (100,100) to (200,100). */
    private static void draw(SignatureView pad) {
        // All events share one timestamp; downTime and eventTime only have to agree with each
        // other.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Ten moves 10 px apart, x from 110 to 200, along y = 100.
        for (int x = 110; x <= 200; x += 10) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 100, 0));
    }
}
