/*
 * Drives the plan query screen against the stub server. On creation the activity requests a token
 * and stores it in tokenMsg. query(phone, idCard) waits for that token, fills both fields and
 * presses query through the click throttle. The reply then either starts OrderActivity with a map
 * of plan fields or shows an alert. The three-argument overload skips the wait, so a test can
 * query with a token that never arrived. alertText reads the message view of the latest alert, or
 * returns null when none has been shown.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.HashMap;

/** Querying a customer's marketing plan. */
@RunWith(RobolectricTestRunner.class)
public class OrderCheckActivityTest extends ServerTest {

    private OrderCheckActivity query(String phone, String idCard) {
        OrderCheckActivity activity = Robolectric.buildActivity(OrderCheckActivity.class).setup().get();
        // The query sends tokenMsg, so the helper waits until the token reply has been handled.
        TestSupport.waitFor("token", () -> activity.tokenMsg != null);
        return query(activity, phone, idCard);
    }

    private static OrderCheckActivity query(OrderCheckActivity activity, String phone, String idCard) {
        ((EditText) activity.findViewById(R.id.phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.idCard)).setText(idCard);
        TestSupport.click(activity.findViewById(R.id.query));
        return activity;
    }

    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown in this test.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void planOpensOrderWithTheMap() {
        // A customer the server has a plan for: every plan field, plus login_no and channel_id,
        // must arrive in the map.
        OrderCheckActivity activity = query("15500000001", "110105199003070017");
        TestSupport.waitFor("OrderActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        HashMap<String, String> map = (HashMap<String, String>) next.getSerializableExtra("dinnerService");
        assertEquals("15500000001", map.get("phone"));
        assertEquals("110105199003070017", map.get("idcard"));
        assertEquals("80000001", map.get("cust_id"));
        assertEquals("49900", map.get("marketMoney"));
        assertEquals("90010001", map.get("prod_offer_id_mian"));
        assertEquals("A", map.get("payFlag"));
        assertEquals("定制终端购机送费（499/190）", map.get("prod_offer_name"));
        assertEquals("700001|12|M|1", map.get("offerIds"));
        // The test server issues one token here, so the first token it recorded is the one the
        // activity used.
        assertEquals(server.tokens().iterator().next(), map.get("token"));
        assertEquals("agent001", map.get("login_no"));
        assertEquals("10001", map.get("channel_id"));
    }

    @Test
    public void emptyFieldShowsAlert() {
        // An empty ID number is rejected on the device: the alert is present at once, and settle
        // then checks that no late reply starts a screen.
        OrderCheckActivity activity = query("15500000001", "");
        assertEquals("手机号和身份证号不能为空", alertText());
        TestSupport.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownCustomerShowsServerMessage() {
        // A phone number the server has no plan for; the alert text comes from the reply.
        OrderCheckActivity activity = query("15500009999", "110105199003070017");
        TestSupport.waitFor("alert", () -> alertText() != null);
        assertEquals("未查询到该客户的营销计划", alertText());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedTokenRequestIsRefusedByTheServer() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves a port that refuses connections,
        // so the token request fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        app.setServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        OrderCheckActivity activity = Robolectric.buildActivity(OrderCheckActivity.class).setup().get();
        TestSupport.settle();
        // The failed request leaves tokenMsg null.
        assertNull(activity.tokenMsg);
        // Points the app back at the live server, so the query reaches it and is refused for the
        // missing token.
        TestSupport.app(server);
        query(activity, "15500000001", "110105199003070017");
        TestSupport.waitFor("alert", () -> "token 无效，请重新进入".equals(alertText()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
