/*
 * Tests the ID-card reading and photo screen, and shares its static helpers (order, takePhoto,
 * placeCard, latestMessage) with the other card-flow tests. start opens the screen with the order
 * map that the previous screen would pass. chooseReader selects an entry in the reader dialog, and
 * the reader's result is fed back through receiveResult. Photos come from takePhoto answering the
 * camera intent. The tests then check the uploads, the screen opened next, the trace record, the
 * alerts for a missing field or photo, and the release of the order on back. setUp mounts storage
 * because the helpers write files into the external cache and files directories.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.ralreno.prm.hn.unicomclient.activity.Blutoothreader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import stubserver.BusinessServer;

@RunWith(RobolectricTestRunner.class)
public class CardReadWriteSelectActivityTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // Storage must be mounted before the helpers write the photo and card files into external
        // directories.
        TestSupport.mountStorage();
    }

    /** The map CardPackageOkActivity hands on for the catalogue's open order 30000001. */
    static HashMap<String, String> order(BusinessServer server) {
        // The HashMap constructor copies the order's data, so the key renames below leave the
        // server's own record unchanged.
        HashMap<String, String> hm = new HashMap<String, String>(server.orders().get("30000001").data);
        // remove returns the old value, or null when the key is absent, and then the new key maps
        // to null.
        hm.put("uimNum", hm.remove("simNo"));
        hm.put("offerDesc", hm.remove("prodOfferName"));
        return hm;
    }

    private CardReadWriteSelectActivity start() {
        Intent intent = new Intent().putExtra("dinnerService", order(server));
        return Robolectric.buildActivity(CardReadWriteSelectActivity.class, intent).setup().get();
    }

    /** Answers the camera the way a camera app does: a JPEG in the output file, then RESULT_OK. */
    static void takePhoto(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        // Clicking the image view has started a camera intent for result, and that intent is taken
        // here.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.velrara.unicomclient.fileprovider/external_cache/output_image.jpg", out.toString());
        // The JPEG is written to output_image.jpg in the external cache, the same file the
        // EXTRA_OUTPUT uri checked above names.
        OutputStream os = new FileOutputStream(new File(activity.getExternalCacheDir(), "output_image.jpg"));
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        // The result carries no data intent, so the screen has to read the photo from the output
        // file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Lays the ID card on the reader (the reader stand-in's card file). */
    static void placeCard(Activity activity, String json) throws Exception {
        // Must be written before the Blutoothreader activity is set up, because that activity
        // reads this file when it builds its result.
        FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "idcard_reader.json"));
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    private static void click(Activity activity, int viewId) {
        TestSupport.click(activity.findViewById(viewId));
    }

    /** Picks an entry of the reader dialog and confirms it. */
    private static void chooseReader(Activity activity, int entry) {
        activity.findViewById(R.id.start_CardRead_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem only selects the entry, the positive button confirms it, and idling the main
        // looper runs any work the click posted.
        shadowOf(dialog).clickOnItem(entry);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void readerAndPhotosSubmitThreeUploadsThenComplete() throws Exception {
        CardReadWriteSelectActivity activity = start();
        chooseReader(activity, 0);
        ShadowActivity.IntentForResult reader = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Blutoothreader.class.getName(), reader.intent.getComponent().getClassName());
        // Entry 0 opens Blutoothreader for result with request code 180.
        assertEquals(180, reader.requestCode);

        placeCard(activity, "{\"name\":\"张三\",\"idNumber\":\"110105199003070017\",\"validFrom\":\"20150101\","
                + "\"validTo\":\"长期\",\"address\":\"北京市朝阳区1号\"}");
        // The reader activity is really built from the same intent, so the result code and data it
        // sets are what the screen receives.
        Blutoothreader read = Robolectric.buildActivity(Blutoothreader.class, reader.intent).setup().get();
        shadowOf(activity).receiveResult(reader.intent, shadowOf(read).getResultCode(), shadowOf(read).getResultIntent());
        assertEquals("张三", text(activity, R.id.txt_name));
        // The validity shown joins validFrom and validTo with a hyphen.
        assertEquals("20150101-长期", text(activity, R.id.txt_cardDate));

        takePhoto(activity, R.id.img_Tface);
        takePhoto(activity, R.id.img_Fface);
        takePhoto(activity, R.id.img_Hface);
        // Clears the camera intents so that the next started activity is the one the submit opens.
        shadowOf(activity).clearNextStartedActivities();
        click(activity, R.id.start_sign_in_button);
        TestSupport.waitFor("complete", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardCompleteActivity.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, String> hm = (Map<String, String>) next.getSerializableExtra("dinnerService");
        Map<String, BusinessServer.StoredFile> files = server.files();
        assertEquals(3, files.size());
        String[] keys = {"fileUrl", "back_img", "hand_idCard_img"};
        int i = 0;
        // Assumes that files() iterates in upload order, so the i-th upload is the one under
        // keys[i] and ++i gives idCardFlag values 1, 2 and 3.
        for (Map.Entry<String, BusinessServer.StoredFile> f : files.entrySet()) {
            assertEquals(f.getKey(), hm.get(keys[i]));
            assertEquals(String.valueOf(++i), f.getValue().idCardFlag);
            // The phone number comes from the data of order 30000001.
            assertEquals("15500000003", f.getValue().phoneNum);
            assertEquals("110105199003070017", f.getValue().idCard);
        }
        assertEquals("20991231", hm.get("expDate"));
        assertEquals("张三", hm.get("cust_name"));
        // The trace is sent asynchronously, so the test polls for exactly one.
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
        assertTrue(server.traces().get(0).get("op_action_info").contains("\"读卡器类型\": \"信通读取\""));
    }

    @Test
    public void otherEntryOpensOcrWithTheOrder() {
        CardReadWriteSelectActivity activity = start();
        // Entry 3 opens the OCR screen directly, not for result, and passes the order map on.
        chooseReader(activity, 3);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardImageActivity_OCRT.class.getName(), next.getComponent().getClassName());
        assertEquals("30000001", ((Map<?, ?>) next.getSerializableExtra("dinnerService")).get("orderId"));
    }

    static String latestMessage() {
        // Throws a NullPointerException if no alert has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void missingFieldOrPhotoShowsItsAlert() throws Exception {
        CardReadWriteSelectActivity activity = start();
        // Submitting before any card read stops at the customer-name check.
        click(activity, R.id.start_sign_in_button);
        assertEquals("客户姓名不能为空，请选读卡器读取数据！", latestMessage());
        chooseReader(activity, 1);
        ShadowActivity.IntentForResult reader = shadowOf(activity).getNextStartedActivityForResult();
        // Entry 1 opens its reader for result with a loginTicket extra.
        assertEquals("40000001", reader.intent.getStringExtra("loginTicket"));
        // This reader answers with result code 11 and a JSON "data" extra whose field names differ
        // from the card file's.
        shadowOf(activity).receiveResult(reader.intent, 11, new Intent().putExtra("data",
                "{\"Name\":\"张三\",\"CardNo\":\"110105199003070017\",\"Activity\":\"2015010120350101\",\"Address\":\"北京\"}"));
        takePhoto(activity, R.id.img_Tface);
        click(activity, R.id.start_sign_in_button);
        // Only the front photo was taken, so the submit stops at the back-photo check and uploads
        // nothing.
        assertEquals("请上传身份证反面！", latestMessage());
        assertTrue(server.files().isEmpty());
    }

    @Test
    public void backWithOrderAsksAndReleasesIt() {
        CardReadWriteSelectActivity activity = start();
        activity.findViewById(R.id.imageViewBack).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("是否\"确定\"返回？"));
        // Confirming with the positive button releases order 30000001 and finishes the screen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("release", activity::isFinishing);
        assertTrue(server.orders().get("30000001").released);
    }
}
