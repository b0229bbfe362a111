/*
 * Exercises the two ID-card OCR screens against the stub server. placeCard writes two small JPEGs
 * and an ocr_card.json with the card's fields into the app's external files directory, for the OCR
 * step to read. Each activity is then started with the order map under the "dinnerService" extra.
 * OCRT reads the portrait side, uploads it and passes the name and file URL on to OCRF. OCRF reads
 * the emblem side, derives the expiry date and opens either the hand-held photo or the face check.
 * alerts and loadingShown inspect every dialog shown so far, and other test classes reuse order,
 * start and jpeg.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.BusinessServer;

/** OCR of the ID card: portrait side (OCRT) and emblem side (OCRF) through the OCR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OcrCardTest extends ServerTest {

    @Test
    public void portraitSideIsReadUploadedAndPassedOn() throws Exception {
        // An 18-digit number whose birth-date part, 19900307, is a real date, so the format check
        // passes.
        placeCard("张三", "110105199003070017", "20200101-20300101");
        CardImageActivity_OCRT a = Robolectric.buildActivity(CardImageActivity_OCRT.class, start(order())).setup().get();
        a.findViewById(R.id.yesImageView).performClick();
        View next = a.findViewById(R.id.start_next_button);
        TestSupport.waitFor("front upload", () -> next.getVisibility() == View.VISIBLE);
        // One signing request per upload is expected. The portrait upload is stored with
        // idCardFlag "1", while the emblem side gets "2" and the signature "4".
        assertEquals(1, server.signs().size());
        BusinessServer.StoredFile f = server.files().values().iterator().next();
        assertEquals("1", f.idCardFlag);
        assertEquals("110105199003070017", f.idCard);
        // An empty alert list and no progress dialog still showing mean the success path dismissed
        // its loading dialog.
        assertEquals("[]", alerts().toString());
        assertFalse(loadingShown());

        // OCRT starts OCRF for a result, so the intent comes from getNextStartedActivityForResult
        // rather than getNextStartedActivity.
        next.performClick();
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CardImageActivity_OCRF.class.getName(), sent.getComponent().getClassName());
        Map<?, ?> map = (Map<?, ?>) sent.getSerializableExtra("dinnerService");
        assertEquals("张三", map.get("cust_name"));
        // The fileUrl handed on is the key under which the server stored the portrait upload.
        assertEquals(server.files().keySet().iterator().next(), map.get("fileUrl"));
        // The trace record arrives separately after navigation, so it is awaited on its own; its
        // op_action_info must contain the ID number.
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
        assertTrue(server.traces().get(0).get("op_action_info").contains("110105199003070017"));
    }

    @Test
    public void badIdNumberIsReported() throws Exception {
        // The month digits of the birth date are 13. Recognition and upload still happen, so the
        // test waits for the file and lets late replies settle before reading the alerts.
        placeCard("张三", "110105199013070017", "20200101-20300101");
        CardImageActivity_OCRT a = Robolectric.buildActivity(CardImageActivity_OCRT.class, start(order())).setup().get();
        a.findViewById(R.id.yesImageView).performClick();
        TestSupport.waitFor("upload", () -> server.files().size() == 1);
        TestSupport.settle();
        assertEquals("[识别出的身份证号码格式不正确，请重新上传照片]", alerts().toString());
    }

    @Test
    public void emblemSideSetsExpiryAndOpensHandHeldPhoto() throws Exception {
        placeCard("张三", "110105199003070017", "20200101-20300101");
        CardImageActivity_OCRF a = emblemScan();
        // The validity text is split at the dash and its end date, 20300101, becomes expDate. The
        // activity stores it in the intent's map, which map() reads.
        assertEquals("20300101", map(a).get("expDate"));
        // back_img holds the server key of the emblem-side upload.
        BusinessServer.StoredFile f = server.files().get(map(a).get("back_img"));
        assertEquals("2", f.idCardFlag);
        assertEquals("[]", alerts().toString());

        a.findViewById(R.id.start_next_button).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(CardImageActivity_H.class.getName(), sent.getComponent().getClassName());
        assertEquals("20300101", ((Map<?, ?>) sent.getSerializableExtra("dinnerService")).get("expDate"));
    }

    @Test
    public void longTermExpiryAndLiveCheckOpenFaceCheck() throws Exception {
        // Setting is_alive_check to "1" makes the next step the face check instead of the
        // hand-held photo.
        TestSupport.app(server).setIs_alive_check("1");
        // A long-term marker in place of an end date is turned into 20991231.
        placeCard("张三", "110105199003070017", "20200101-长期");
        CardImageActivity_OCRF a = emblemScan();
        assertEquals("20991231", map(a).get("expDate"));
        a.findViewById(R.id.start_next_button).performClick();
        assertEquals(CardFacelive_sc.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingExpiryIsReportedAndNothingUploaded() throws Exception {
        // Nothing follows the dash, so there is no end date: no expDate is set, an alert is shown,
        // nothing is uploaded and the OK row stays GONE.
        placeCard("张三", "110105199003070017", "20200101-");
        CardImageActivity_OCRF a = emblemScreen();
        // After the alert appears, settle gives any late upload time to arrive, so an empty
        // files() is meaningful.
        TestSupport.waitFor("alert", () -> !alerts().isEmpty());
        TestSupport.settle();
        assertFalse(map(a).containsKey("expDate"));
        assertEquals("[身份证反面识别错误，失效时间未识别出，\n请重新再试！]", alerts().toString());
        assertFalse(loadingShown());
        assertTrue(server.files().isEmpty());
        assertEquals(View.GONE, a.findViewById(R.id.Line_btn_ok).getVisibility());
    }

    /** Starts OCRF with the map OCRT hands on and scans the card. */
    private CardImageActivity_OCRF emblemScreen() {
        // The map of order() plus the two fields OCRT adds: the recognised ID number and the name.
        HashMap<String, String> map = order();
        map.put("idCard", "110105199003070017");
        map.put("cust_name", "张三");
        CardImageActivity_OCRF a = Robolectric.buildActivity(CardImageActivity_OCRF.class, start(map)).setup().get();
        // This click starts the emblem-side scan on this screen.
        a.findViewById(R.id.noImageView).performClick();
        return a;
    }

    /** emblemScreen, then waits for the upload. */
    private CardImageActivity_OCRF emblemScan() {
        CardImageActivity_OCRF a = emblemScreen();
        View ok = a.findViewById(R.id.Line_btn_ok);
        TestSupport.waitFor("back upload", () -> ok.getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * The fields of an order already opened for the card, with the same phone number and ICCID
     * that the scan tests use.
     */
    static HashMap<String, String> order() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("orderId", "30000009");
        map.put("phoneNo", "15500000001");
        map.put("uimNum", "89860119000000000001");
        map.put("prodOfferId", "90010001");
        map.put("tranOpAccept", "7001");
        return map;
    }

    /**
     * All these screens pass their state as one serializable HashMap under the "dinnerService"
     * extra.
     */
    static Intent start(HashMap<String, String> map) {
        return new Intent().putExtra("dinnerService", map);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(Activity a) {
        // Assertions depend on the activity writing derived fields, such as expDate, into this
        // same map.
        return (Map<String, String>) a.getIntent().getSerializableExtra("dinnerService");
    }

    /** Messages of the alerts shown so far (loading dialogs left out). */
    static List<String> alerts() {
        // getShownDialogs keeps every dialog shown in the test, dismissed or not, in the order
        // they appeared, so the list reflects the order of display.
        List<String> out = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it has to be left out explicitly.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                out.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
            }
        }
        return out;
    }

    /**
     * Only a progress dialog that is still showing counts, since dismissed ones stay in the shown
     * list.
     */
    static boolean loadingShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The card in front of the OCR camera, as the stand-in's top comment says. */
    private static void placeCard(String name, String cardNum, String validDate) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The test's external files directory; the image names in the JSON are relative to it.
        File dir = c.getExternalFilesDir(null);
        jpeg(new File(dir, "front.jpg"));
        jpeg(new File(dir, "back.jpg"));
        JSONObject card = new JSONObject().put("frontImage", "front.jpg").put("backImage", "back.jpg")
                .put("name", name).put("cardNum", cardNum).put("address", "北京市朝阳区").put("validDate", validDate);
        try (OutputStream out = new FileOutputStream(new File(dir, "ocr_card.json"))) {
            // UTF-8 is given explicitly because the name and address contain Chinese characters.
            out.write(card.toString().getBytes("UTF-8"));
        }
    }

    static void jpeg(File file) throws Exception {
        // Creates the parent directory in case it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8x8 blank bitmap compressed at quality 90 gives a small but real JPEG file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
