/*
 * Displays a QR code for a payment page, built from the service parameter map that arrives in the
 * "dinnerService" extra. onCreate shows the phone and ID card from the map and joins them with the
 * customer, offer, token, channel and fee values and a timestamp into a query string. It renders
 * that string as an 800x800 bitmap through createQrBitmap, which is static and asks ZXing for a
 * bit matrix before copying it into pixels. The back button calls finishAllActivities on
 * MyApplication rather than finish().
 */
package com.elmerex.card;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class QRCode extends AppCompatActivity {

    public String cookies;
    public GlobalApplication app;
    public String custId;
    public String mainOfferId;
    public String offerIds;
    public String token;
    public String channelId;
    public String payFee;
    /**
     * Received from the previous screen. Every field above except cookies and app is read from
     * this map in onCreate.
     */
    public HashMap<String, String> serviceParams;

    /**
     * 用字符串生成二维码
     *
     * @param content 字符串内容
     * @return bitmap
     */
    public static Bitmap createQrBitmap(String content, int width, int height, String characterSet, String errorCorrectionLevel,
                                        String margin, int color_black, int color_white) {
        // Returns null rather than throwing for empty content or a negative size; the caller
        // passes the result straight to ImageView.setImageBitmap.
        if (TextUtils.isEmpty(content))
            return null;
        if (width < 0 || height < 0)
            return null;
        try {
            Hashtable<EncodeHintType, String> hst = new Hashtable<>();
            // Each hint is added only when it is given, so an empty or null string leaves ZXing's
            // default for that setting.
            if (!TextUtils.isEmpty(characterSet)) {
                hst.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            if (!TextUtils.isEmpty(errorCorrectionLevel)) {
                hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
            }
            if (!TextUtils.isEmpty(margin)) {
                hst.put(EncodeHintType.MARGIN, margin);
            }
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hst);
            // Row-major buffer: pixel (x,y) sits at index y*width+x. An 800x800 code therefore
            // needs 640000 ints, and (3,2) is index 1603.
            int[] pixels = new int[width * height];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become color_black and the rest color_white, so the caller
                    // chooses both colours.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = color_black;
                    } else {
                        pixels[y * width + x] = color_white;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode);
        MyApplication.getInstance().addActivity(this);
        app = (GlobalApplication) getApplication();
        cookies = app.getStrCookie();
        // Unchecked cast: the sender must store a HashMap<String,String> under this key. A missing
        // extra leaves the map null, and the get calls below then throw.
        serviceParams = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
        // 设置标题
        TextView fTitle = (TextView) findViewById(R.id.f_title);
        fTitle.setText("工号易支付");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getInstance().finishAllActivities();
            }
        });
        String phone = serviceParams.get("phone");
        String idCard = serviceParams.get("idcard");
        custId = serviceParams.get("cust_id");
        mainOfferId = serviceParams.get("prod_offer_id_mian");
        offerIds = serviceParams.get("offerIds");
        token = serviceParams.get("token");
        channelId = serviceParams.get("channel_id");
        // HashMap.get returns null for any absent key, and the string concatenation below then
        // writes the text "null" into that parameter.
        payFee = serviceParams.get("payFee");
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        // Produces twelve digits, two each for year, month, day, hour, minute and second. It is
        // appended as ts, so codes generated in different seconds differ.
        String format = sdf.format(new Date());
        TextView phoneView = (TextView) findViewById(R.id.phone);
        TextView idCardView = (TextView) findViewById(R.id.idCard);
        phoneView.setText(phone);
        idCardView.setText(idCard);
        // Builds the payment page address with the customer, offer, token and fee values as query
        // parameters. This screen only encodes it into the image and never opens it.
        String str = "https://pay-test.example" +
                "/Search-page/ICBC-Pay-BK.html?" +
                "phoneNo=" + phone + "&payFee=" + payFee +
                "&idcard=" + idCard + "&desc=分月返还活动" +
                "&channel_id=" + channelId +
                "&custId=" + custId +
                "&mainOfferingId=" + mainOfferId +
                "&offerIds=" + offerIds +
                "&tokenMsg=" + token + "&ts=" + format;
        ImageView imageView = (ImageView) findViewById(R.id.img);
        // Passes the hints UTF-8 characters, error correction H and a margin of 1. A null return
        // leaves the ImageView without an image.
        Bitmap img = QRCode.createQrBitmap(str, 800, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
        imageView.setImageBitmap(img);
    }
}
