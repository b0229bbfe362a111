/*
 * Robolectric tests of the quick-open screen. A known number routes to card writing with its open
 * order, and a ten-digit number is refused with an alert. quickOpen is shared with other tests to
 * reach whatever screen a number routes to.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.velrara.unicomclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CardManualActivityTest extends ServerTest {

    @Test
    public void numberWithOpenOrderGoesToCardWriting() {
        Intent next = quickOpen("15500000003");
        assertEquals(CardReadWriteSelectActivity.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, String> order = (Map<String, String>) next.getSerializableExtra("dinnerService");
        assertEquals("30000001", order.get("orderId"));
        assertEquals("89860119000000000003", order.get("uimNum"));
        assertEquals("15500000003", order.get("phoneNo"));
        // getLatestDialog must be non-null here, so a dialog was shown during the lookup and is
        // closed by the time the route is taken.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void numberOfWrongLengthIsRefused() {
        CardManualActivity activity = open();
        ((EditText) activity.findViewById(R.id.txt_iccid)).setText("1550000000");
        TestSupport.click(activity.findViewById(R.id.Next_in_button));
        TestSupport.settle();
        assertEquals("请填写正确的手机号！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing was started: the refusal happens before any routing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Types the number on the quick-open screen and returns the screen it starts. */
    static Intent quickOpen(String phone) {
        CardManualActivity activity = open();
        ((EditText) activity.findViewById(R.id.txt_iccid)).setText(phone);
        TestSupport.click(activity.findViewById(R.id.Next_in_button));
        // The route starts after asynchronous work, so the wait polls with peek, which leaves the
        // intent queued for getNextStartedActivity to take.
        TestSupport.waitFor("route", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The quick-open screen, the camera permission already granted (else it asks for it). */
    private static CardManualActivity open() {
        // Granting the permission before setup keeps the screen from asking for camera permission
        // when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(CardManualActivity.class).setup().get();
    }
}
