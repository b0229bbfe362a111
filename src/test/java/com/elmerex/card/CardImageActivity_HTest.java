/*
 * Robolectric tests of the hand-held photo screen against the BusinessServer of ServerTest. With a
 * photo, Next uploads it and starts CardCompleteActivity with the edited address. Without a photo,
 * Next only shows an alert.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubserver.BusinessServer;

@RunWith(RobolectricTestRunner.class)
public class CardImageActivity_HTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.mountStorage();
    }

    /** Started as CardImageActivity_OCRF starts it: the order with the customer read by OCR. */
    private CardImageActivity_H start() {
        // Starts from the shared order of CardReadWriteSelectActivityTest, backed by this test's
        // server, then adds the fields an OCR step fills in.
        HashMap<String, String> hm = CardReadWriteSelectActivityTest.order(server);
        hm.put("idCard", "110105199003070017");
        hm.put("cust_name", "张三");
        hm.put("auth_address", "北京市朝阳区1号");
        hm.put("expDate", "20350101");
        hm.put("fileUrl", "http://127.0.0.1/files/1.jpg");
        hm.put("back_img", "http://127.0.0.1/files/2.jpg");
        return Robolectric.buildActivity(CardImageActivity_H.class, new Intent().putExtra("dinnerService", hm))
                .setup().get();
    }

    @Test
    public void editedAddressAndHandPhotoGoToComplete() throws Exception {
        CardImageActivity_H activity = start();
        EditText address = (EditText) activity.findViewById(R.id.txt_address);
        assertEquals("北京市朝阳区1号", address.getText().toString());
        address.setText("北京市朝阳区2号");
        CardReadWriteSelectActivityTest.takePhoto(activity, R.id.hand_ImageView);
        // Cleared after the photo, so anything started while taking it cannot satisfy the wait
        // below; only an activity started by the Next click can.
        shadowOf(activity).clearNextStartedActivities();
        TestSupport.click(activity.findViewById(R.id.start_next_button));
        TestSupport.waitFor("complete", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardCompleteActivity.class.getName(), next.getComponent().getClassName());
        Map<?, ?> hm = (Map<?, ?>) next.getSerializableExtra("dinnerService");
        // The order keeps the server's key for the uploaded file. The stored record shows the file
        // was sent with flag 3, the card number and the order's phone.
        BusinessServer.StoredFile photo = server.files().get(hm.get("hand_idCard_img"));
        assertEquals("3", photo.idCardFlag);
        assertEquals("110105199003070017", photo.idCard);
        assertEquals("15500000003", photo.phoneNum);
        assertEquals("北京市朝阳区2号", hm.get("auth_address"));
        // The edited text, not the OCR value, lands in both address keys.
        assertEquals("北京市朝阳区2号", hm.get("regAddrN"));
        assertEquals("2", hm.get("open_type"));
        // Waits for exactly one trace call, which the server may receive after the next screen has
        // started.
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
    }

    @Test
    public void noPhotoShowsItsAlert() {
        CardImageActivity_H activity = start();
        TestSupport.click(activity.findViewById(R.id.start_next_button));
        assertEquals("请上传手持身份证正面和SIM卡照！", CardReadWriteSelectActivityTest.latestMessage());
        // Checked right after the click: without a photo, the flow stops before any upload.
        assertTrue(server.files().isEmpty());
    }
}
