/*
 * Starts CardFacelive_sc with OcrCardTest's order map plus an ID number and name, presses start,
 * and checks what reaches the server: with a valid number the sign and faceId requests arrive and
 * a toast reports the face SDK login failure, and with the last digit changed the screen refuses
 * before any request.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Face check (CardFacelive_sc): sign and faceId from the stub server, then the face SDK's login. */
@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest extends ServerTest {

    @Test
    public void signAndFaceIdReachTheSdkWhoseLoginRefusesThePlaceholderLicence() {
        CardFacelive_sc a = start("110105199003070017");
        a.findViewById(R.id.startBtn).performClick();
        // The loading dialog opens on the click itself, and it stays open until the SDK login has
        // answered.
        assertTrue(a.loadingDialog.isShowing());
        TestSupport.waitFor("face SDK login", () -> !a.loadingDialog.isShowing());
        assertEquals(1, server.signs().size());
        assertEquals("agent001", server.signs().values().iterator().next());
        // The server stores each sign as a key with the agent as its value, and the key must equal
        // the sign the activity holds.
        assertEquals(a.sign, server.signs().keySet().iterator().next());
        // The faceId request carries the activity's orderNo.
        assertEquals(a.orderNo, server.faceIds().values().iterator().next());
        assertEquals("登录刷脸sdk失败！licence无效", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.verifyCompleted);
    }

    @Test
    public void badIdNumberIsRefusedBeforeAnyRequest() {
        CardFacelive_sc a = start("110105199003070018");
        a.findViewById(R.id.startBtn).performClick();
        // Lets any stray request reach the server before the sign count is checked.
        TestSupport.settle();
        assertEquals("用户证件号错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.signs().size());
    }

    private static CardFacelive_sc start(String idCard) {
        HashMap<String, String> map = OcrCardTest.order();
        map.put("idCard", idCard);
        map.put("cust_name", "张三");
        // OcrCardTest.start wraps the map into the screen's intent.
        return Robolectric.buildActivity(CardFacelive_sc.class, OcrCardTest.start(map)).setup().get();
    }
}
