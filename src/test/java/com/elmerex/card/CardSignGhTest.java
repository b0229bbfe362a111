/*
 * Tests the plan-signing screen CardSign_sc_gh. plan builds the map that OrderActivity passes,
 * rewrites the customer and payment fields for pay flag B, and adds a token fetched from the
 * server over HTTP. sign draws one stroke on the pad, and assertAgreementOn checks the two
 * uploads: the signature, then the agreement image rendered on the offer's template. Pay flag A
 * records an account line and orders the package, while flag B opens the QR code screen instead.
 * Two further tests cover the empty-pad alert and a failed upload closing the loading dialog.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import stubserver.BusinessServer;

/** Signing the plan. */
@RunWith(RobolectricTestRunner.class)
public class CardSignGhTest extends ServerTest {

    /** The map OrderActivity hands on, with a token the server issued. */
    private HashMap<String, String> plan(boolean payA) throws Exception {
        // The offer name selects which of OrderActivityTest's plans is used, and only the B plan
        // is rewritten below.
        HashMap<String, String> map = OrderActivityTest.plan(payA ? "定制终端购机送费（499/190）" : "分月返还话费包（190元）");
        if (!payA) {
            map.put("phone", "15500000002");
            map.put("idcard", "320102199208150037");
            map.put("cust_id", "80000002");
            // This marketMoney of 19000 comes back as payFee "190.0" in the B test.
            map.put("marketMoney", "19000");
            map.put("prod_offer_id_mian", "90010002");
            map.put("payFlag", "B");
            map.put("offerIds", "700002|10|M|1");
        }
        // The token is fetched live from the server's port, so plan has to run before a test stops
        // the server.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/user/token.jspa").openStream()) {
            // The "\\A" delimiter makes next() return the whole response body, and its tokenMsg
            // field becomes the token.
            map.put("token", new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("tokenMsg"));
        }
        return map;
    }

    private static CardSign_sc_gh open(HashMap<String, String> map) {
        return Robolectric.buildActivity(CardSign_sc_gh.class, new Intent().putExtra("dinnerService", map)).setup().get();
    }

    private static void sign(CardSign_sc_gh activity) {
        View pad = activity.findViewById(R.id.signatureView);
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and trace a stroke from (20,20) through (120,60)
        // to (200,90). Without a stroke, saving shows the empty-pad alert.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 90, 0));
    }

    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the dialog's own message TextView and throws if no alert has been shown.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The signature, then the agreement: a PNG of the offer's template. (The default graphics
     * shadows keep no pixels of the turned and shrunk signature, so its place is not checked.)
     */
    private void assertAgreementOn(CardSign_sc_gh activity, int templateId, String idCard) {
        // Relies on files() keeping upload order: the signature with flag "4" first, then the
        // agreement.
        BusinessServer.StoredFile[] stored = server.files().values().toArray(new BusinessServer.StoredFile[0]);
        assertEquals(2, stored.length);
        assertEquals("4", stored[0].idCardFlag);
        assertEquals("agreementsign", stored[1].idCardFlag);
        assertEquals(idCard, stored[1].idCard);
        Bitmap agreement = BitmapFactory.decodeByteArray(stored[1].bytes, 0, stored[1].bytes.length);
        Bitmap template = BitmapFactory.decodeStream(activity.getResources().openRawResource(templateId));
        assertEquals(template.getWidth(), agreement.getWidth());
        assertEquals(template.getHeight(), agreement.getHeight());
        // Matching size and an equal pixel at (10,10) show that the agreement was drawn on this
        // template.
        assertEquals(template.getPixel(10, 10), agreement.getPixel(10, 10));
    }

    @Test
    public void payFlagARecordsAccountAndOrdersPackage() throws Exception {
        CardSign_sc_gh activity = open(plan(true));
        sign(activity);
        TestSupport.click(activity.findViewById(R.id.bt_save));
        TestSupport.waitFor("order", () -> server.planOrders().size() == 1);
        TestSupport.waitFor("message", () -> alertText().contains("订购成功"));
        assertEquals("您的定制终端购机送费（499/190）可选包已订购成功", alertText());

        assertAgreementOn(activity, R.drawable.proc_gh_60, "110105199003070017");
        Map<String, String> line = server.accountLines().get(0);
        assertEquals("-49900", line.get("op_money"));
        assertEquals("15500000001", line.get("busi_key"));
        assertEquals("10001", line.get("channel_id"));
        // busi_accept must be 12 digits, a slash, 3 digits and 7 letters or digits, and the actual
        // value is shown when it fails.
        assertTrue(line.get("busi_accept"), line.get("busi_accept").matches("\\d{12}/\\d{3}[0-9A-Za-z]{7}"));
        assertEquals("80000001", server.planOrders().get(0).get("custId"));

        // The negative button of the success alert leaves the flow and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("flow left", activity::isFinishing);
    }

    @Test
    public void payFlagBOpensQrCode() throws Exception {
        CardSign_sc_gh activity = open(plan(false));
        sign(activity);
        TestSupport.click(activity.findViewById(R.id.bt_save));
        TestSupport.waitFor("QRCode", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCode.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        HashMap<String, String> map = (HashMap<String, String>) next.getSerializableExtra("dinnerService");
        assertEquals("190.0", map.get("payFee"));
        assertEquals("80000002", map.get("cust_id"));
        assertAgreementOn(activity, R.drawable.proc_gh_19, "320102199208150037");
        // Pay flag B writes no account line.
        assertTrue(server.accountLines().isEmpty());
    }

    @Test
    public void emptyPadShowsAlert() throws Exception {
        CardSign_sc_gh activity = open(plan(true));
        TestSupport.click(activity.findViewById(R.id.bt_save));
        assertEquals("请手写签名并提交！", alertText());
        // The empty-pad check stops before the loading dialog is shown, or it is closed again.
        assertFalse(activity.mLoadingDialog.isShowing());
        TestSupport.settle();
        // settle first, so that an upload started by mistake would have reached the server.
        assertTrue(server.files().isEmpty());
    }

    @Test
    public void failedUploadClosesLoadingDialog() throws Exception {
        CardSign_sc_gh activity = open(plan(true));
        // The token is already in the map, so only the upload fails.
        server.stop();
        sign(activity);
        TestSupport.click(activity.findViewById(R.id.bt_save));
        // The loading dialog shows at once on click, before the failing request returns.
        assertTrue(activity.mLoadingDialog.isShowing());
        TestSupport.waitFor("alert", () -> alertText().endsWith("\n请稍后再试！"));
        assertFalse(activity.mLoadingDialog.isShowing());
    }
}
