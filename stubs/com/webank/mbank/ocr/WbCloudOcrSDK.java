/*
 * Stand-in for the WeBank OCR SDK's WbCloudOcrSDK (the SDK is not available here).
 *
 * init(context, bundle, listener) checks the InputData under the bundle key "inputData": every
 * field non-empty and a sign of 40 characters give onLoginSuccess(), anything else
 * onLoginFailed("-20000", what is wrong). No server is asked.
 *
 * startActivityForOcr(context, listener, mode) scans the ID card lying in front of the camera. The
 * card in front of the camera is the card file
 *     new File(context.getExternalFilesDir(null), "ocr_card.json")
 * a JSON object placed there by the user or a test:
 *     {"frontImage": "front.jpg", "backImage": "back.jpg",
 *      "name": "...", "cardNum": "...", "address": "...", "validDate": "20200101-20300101"}
 * frontImage and backImage are image file paths; a relative path is taken beside the card file.
 * WBOCRSDKTypeFrontSide needs frontImage, name, cardNum and address; WBOCRSDKTypeBackSide needs
 * backImage and validDate; WBOCRSDKTypeNormal needs both sides. The values are read as they are
 * and put in getResultReturn() (image fields = absolute path of the image file), then
 * onFinish("0", "success"). Otherwise onFinish gives, with a message:
 *     "-1" not logged in (no init accepted), "-2" no card file, "-3" card file not readable JSON,
 *     "-4" a field the mode needs is missing or its image file cannot be read,
 *     "-5" the mode scans a vehicle licence, and the card is an ID card.
 * The scan does not wait for scan_time: a missing card is reported at once. Callbacks arrive on
 * the main Looper.
 */
package com.webank.mbank.ocr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.webank.mbank.ocr.net.EXIDCardResult;
import com.webank.mbank.ocr.tools.WbCloudOcrConfig;
import com.webank.normal.tools.WLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class WbCloudOcrSDK {

    private static final String TAG = "WbCloudOcrSDK";
    private static final String CARD_FILE = "ocr_card.json";

    private static WbCloudOcrSDK instance;

    private boolean loggedIn;
    private WBOCRTYPEMODE modeType;
    private EXIDCardResult resultReturn;

    public enum WBOCRTYPEMODE {
        WBOCRSDKTypeNormal,
        WBOCRSDKTypeFrontSide,
        WBOCRSDKTypeBackSide,
        WBOCRSDKTypeVehicleLicenseNormal
    }

    public interface OcrLoginListener {

        void onLoginSuccess();

        void onLoginFailed(String errorCode, String errorMsg);
    }

    public interface IDCardScanResultListener {

        void onFinish(String code, String msg);
    }

    public static class InputData implements Serializable {

        private final String orderNo;
        private final String appId;
        private final String appVersion;
        private final String nonce;
        private final String userId;
        private final String sign;

        public InputData(String orderNo, String appId, String appVersion, String nonce, String userId,
                         String sign) {
            this.orderNo = orderNo;
            this.appId = appId;
            this.appVersion = appVersion;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
        }
    }

    public static synchronized WbCloudOcrSDK getInstance() {
        if (instance == null) {
            instance = new WbCloudOcrSDK();
        }
        return instance;
    }

    public void init(Context context, Bundle data, final OcrLoginListener listener) {
        final String error = checkInputData(data == null ? null : data.getSerializable("inputData"));
        loggedIn = error == null;
        log(error == null ? "login ok" : "login refused: " + error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed("-20000", error);
                }
            }
        });
    }

    /**
     * Here context is used only to find the external files directory and no Activity is started,
     * unlike the SDK, which opens its own camera screen for the scan.
     */
    public void startActivityForOcr(Context context, final IDCardScanResultListener listener,
                                    WBOCRTYPEMODE mode) {
        modeType = mode;
        resultReturn = null;
        File dir = context.getExternalFilesDir(null);
        final String[] outcome = scan(dir == null ? null : new File(dir, CARD_FILE), mode);
        log("scan " + mode + ": " + outcome[0] + " " + outcome[1]);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(outcome[0], outcome[1]);
            }
        });
    }

    public WBOCRTYPEMODE getModeType() {
        return modeType;
    }

    public EXIDCardResult getResultReturn() {
        return resultReturn;
    }

    private static String checkInputData(Serializable serializable) {
        if (!(serializable instanceof InputData)) {
            return "inputData is missing";
        }
        InputData in = (InputData) serializable;
        String[][] fields = {
                {"orderNo", in.orderNo}, {"appId", in.appId}, {"appVersion", in.appVersion},
                {"nonce", in.nonce}, {"userId", in.userId}, {"sign", in.sign}
        };
        for (String[] field : fields) {
            if (field[1] == null || field[1].length() == 0) {
                return field[0] + " is empty";
            }
        }
        if (in.sign.length() != 40) {
            return "sign must be 40 characters, got " + in.sign.length();
        }
        return null;
    }

    /** Returns {code, msg}; on "0" resultReturn holds what was read. */
    private String[] scan(File cardFile, WBOCRTYPEMODE mode) {
        if (!loggedIn) {
            return new String[]{"-1", "not logged in"};
        }
        if (mode == WBOCRTYPEMODE.WBOCRSDKTypeVehicleLicenseNormal) {
            return new String[]{"-5", "no vehicle licence in front of the camera"};
        }
        if (cardFile == null || !cardFile.isFile()) {
            return new String[]{"-2", "no card in front of the camera (no card file "
                    + (cardFile == null ? CARD_FILE : cardFile.getAbsolutePath()) + ")"};
        }
        JSONObject card;
        try {
            card = new JSONObject(readText(cardFile));
        } catch (IOException | JSONException e) {
            return new String[]{"-3", "card file cannot be read: " + e};
        }
        File base = cardFile.getParentFile();
        EXIDCardResult result = new EXIDCardResult();
        try {
            if (mode != WBOCRTYPEMODE.WBOCRSDKTypeBackSide) {
                result.frontFullImageSrc = image(card, "frontImage", base);
                result.name = text(card, "name");
                result.cardNum = text(card, "cardNum");
                result.address = text(card, "address");
            }
            if (mode != WBOCRTYPEMODE.WBOCRSDKTypeFrontSide) {
                result.backFullImageSrc = image(card, "backImage", base);
                result.validDate = text(card, "validDate");
            }
        } catch (IllegalStateException e) {
            return new String[]{"-4", e.getMessage()};
        }
        resultReturn = result;
        return new String[]{"0", "success"};
    }

    private static String text(JSONObject card, String key) {
        String value = card.isNull(key) ? "" : card.optString(key);
        if (value.length() == 0) {
            throw new IllegalStateException(key + " not recognised (missing in the card file)");
        }
        return value;
    }

    private static String image(JSONObject card, String key, File base) {
        String path = text(card, key);
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(base, path);
        }
        if (!file.isFile() || !file.canRead()) {
            throw new IllegalStateException(key + " not recognised (cannot read " + file.getAbsolutePath() + ")");
        }
        return file.getAbsolutePath();
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void log(String msg) {
        if (WbCloudOcrConfig.getInstance().isEnableLog()) {
            WLogger.d(TAG, msg);
        }
    }
}
