/*
 * Tests the ICCID photo screen. start passes it the order map from
 * CardReadWriteSelectActivityTest, and photoThenNext takes the photo with that test's camera
 * helper, presses next, waits for the new trace, checks the card image stored on the app, and
 * returns the intent it started. The screen opened next follows the app's read-card config: the
 * default leads to CardImageActivity_H and "0|0|1|2|1|0" to CardReadWriteSelectActivity. Without a
 * photo, next shows an alert and opens nothing.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class IccidAndCardImageActivityTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.mountStorage();
    }

    private IccidAndCardImageActivity start() {
        HashMap<String, String> hm = CardReadWriteSelectActivityTest.order(server);
        Intent intent = new Intent().putExtra("dinnerService", hm);
        return Robolectric.buildActivity(IccidAndCardImageActivity.class, intent).setup().get();
    }

    /** Takes the photo and goes on; returns the screen it opens. */
    private Intent photoThenNext() throws Exception {
        IccidAndCardImageActivity activity = start();
        CardReadWriteSelectActivityTest.takePhoto(activity, R.id.iccid_card_image_preview);
        // Drops the camera intent so that the next started activity is the one next opens.
        shadowOf(activity).clearNextStartedActivities();
        // The trace count is taken before the click because traces accumulate when photoThenNext
        // runs twice in one test.
        int traces = server.traces().size();
        TestSupport.click(activity.findViewById(R.id.next_button));
        TestSupport.waitFor("trace", () -> server.traces().size() == traces + 1);
        assertTrue(server.traces().get(traces).get("op_action_info").contains("IccidAndCardImageActivity"));
        byte[] jpeg = Base64.decode(app.getCardImageBase64(), Base64.DEFAULT);
        // The 640-pixel-wide photo from takePhoto is stored at a width of 320.
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("30000001", ((HashMap<?, ?>) next.getSerializableExtra("dinnerService")).get("orderId"));
        return next;
    }

    @Test
    public void photoGoesOnByTheReadCardConfig() throws Exception {
        assertEquals(CardImageActivity_H.class.getName(), photoThenNext().getComponent().getClassName());
        // The second call builds a fresh screen, so it reads the changed config.
        app.setReadCardConfig("0|0|1|2|1|0");
        assertEquals(CardReadWriteSelectActivity.class.getName(), photoThenNext().getComponent().getClassName());
    }

    @Test
    public void noPhotoShowsItsAlert() {
        IccidAndCardImageActivity activity = start();
        TestSupport.click(activity.findViewById(R.id.next_button));
        assertEquals("请上传手持身份证人像面和ICCID卡版面照片！", CardReadWriteSelectActivityTest.latestMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
