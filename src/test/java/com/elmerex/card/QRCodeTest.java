/*
 * Decodes the QR code shown by the payment screen and checks the whole payment URL it encodes. The
 * screen gets a payFlag "B" plan map, built from OrderActivityTest.plan with the customer, offer
 * and fee changed. The shown bitmap's pixels are read back and decoded with ZXing's QR reader.
 * Only the trailing timestamp varies, so it is cut out, checked for shape and spliced into the
 * expected string.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The payment QR code. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    @Test
    public void shownCodeDecodesToThePaymentAddress() throws Exception {
        // The map CardSign_sc_gh puts for a payFlag "B" plan.
        HashMap<String, String> map = OrderActivityTest.plan("分月返还话费包（190元）");
        // These overrides reappear in the URL: phone as phoneNo, idcard, cust_id as custId,
        // prod_offer_id_mian as mainOfferingId, offerIds and payFee. channel_id and token keep
        // their values from plan.
        map.put("phone", "15500000002");
        map.put("idcard", "320102199208150037");
        map.put("cust_id", "80000002");
        map.put("prod_offer_id_mian", "90010002");
        map.put("payFlag", "B");
        map.put("offerIds", "700002|10|M|1");
        map.put("payFee", "190.0");
        QRCode activity = Robolectric.buildActivity(QRCode.class, new Intent().putExtra("dinnerService", map)).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer thresholds
        // them in local blocks before the reader looks for the code.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();

        // lastIndexOf finds the final "&ts=", and +4 skips those four characters, leaving the
        // value up to the end.
        String ts = text.substring(text.lastIndexOf("&ts=") + 4);
        // The stamp must be exactly twelve digits; the value is passed as the message so a failure
        // shows it.
        assertTrue(ts, ts.matches("\\d{12}"));
        assertEquals("https://pay-test.example/Search-page/ICBC-Pay-BK.html?phoneNo=15500000002&payFee=190.0"
                + "&idcard=320102199208150037&desc=分月返还活动&channel_id=10001"
                + "&custId=80000002&mainOfferingId=90010002&offerIds=700002|10|M|1&tokenMsg=0123456789abcdef&ts=" + ts,
                text);
    }
}
