/*
 * Handles the back side of an ID card: a tap on the image runs a WbCloud OCR scan, shows the
 * scanned image, takes the expiry date from the valid-date range and uploads the image. onCreate
 * loads the cookie, user id, flags and the order id from the dinnerService map in the intent. A
 * tap creates a fresh nonce and asks SignUseCase for a signature, and startOcrDemo logs in to the
 * SDK and starts the scan. The shared dinnerServiceData map gains expDate, back_img and user_pwd,
 * and sendview forwards it. A successful upload reveals Line_btn_ok, and a click on any view other
 * than the image goes to sendview.
 */
package com.elmerex.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.ocr.OcrAppHandler;
import com.elmerex.card.cloudface.SignUseCase;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.net.EXIDCardResult;
import com.webank.mbank.ocr.tools.WbCloudOcrConfig;
import com.webank.normal.tools.WLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONObject;

public class CardImageActivity_OCRF extends Activity implements View.OnClickListener {

    private static final String TAG = "CardImageActivity_OCRF";
    /**
     * Time of the last Back press that showed the exit toast; it starts at 0, so the first press
     * always takes the toast branch.
     */
    private long firstTime = 0;

    GlobalApplication myApp;
    String strCookie;
    /**
     * Per-order data from the dinnerService extra. It must hold orderId, idCard and phoneNo,
     * because these are trimmed with no null check. This screen adds fields to it before handing
     * it on.
     */
    HashMap<String, String> dinnerServiceData;
    LinearLayout Line_btn_ok;
    private ImageView negativeImageView;
    /**
     * Holds the latest scan result; it is only set and read inside onFinish.
     */
    private EXIDCardResult result;
    private ProgressDialog progressDlg;


    private String orderNo; //订单号
    /**
     * Made again on every image tap. The same value goes to signing and to InputData, so the two
     * stay matched.
     */
    private String nonce;//32 位任意字符串
    private String appId = "YOUR_APP_ID";
    private String openApiAppVersion = "1.0.0"; //应用版本号
    private String userId;
    private String title;
    String is_face_pair, is_alive_check;


    //1.身份证正反面识别模式，2.身份证正面，正常　3.身份证反面
    private int typeIdCard = 3;
    /**
     * Every image tap replaces this starting value before getSign runs, so the scan mode always
     * comes from typeIdCard; with typeIdCard at 3 it is WBOCRSDKTypeBackSide.
     */
    private WbCloudOcrSDK.WBOCRTYPEMODE type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeVehicleLicenseNormal;
    private SignUseCase signUseCase;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_image_ocrf);
        MyApplication.getInstance().addActivity(this);
        myApp = (GlobalApplication) this.getApplication();
        strCookie = myApp.getStrCookie();

        is_face_pair = myApp.getIs_face_pair();
        is_alive_check = myApp.getIs_alive_check();


        // Built once per activity, so every signing request on this screen reuses the same
        // SignUseCase.
        OcrAppHandler ocrAppHandler = new OcrAppHandler("", this);
        signUseCase = new SignUseCase(ocrAppHandler);

        dinnerServiceData = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
        // The order number is fixed for the screen's life and becomes the orderNo in each OCR
        // InputData.
        orderNo = dinnerServiceData.get("orderId").trim();
        userId = myApp.getUser_id().trim();

        initView();
    }

    private void initView() {
        negativeImageView = (ImageView) findViewById(R.id.noImageView);
        negativeImageView.setOnClickListener(this);
        Button saveButton = (Button) findViewById(R.id.start_next_button);
        saveButton.setOnClickListener(this);

        TextView tv_Title_TextView = (TextView) findViewById(R.id.title_TextView);
        tv_Title_TextView.setText("上传证件国徽面");

        ImageView imgBack = (ImageView) findViewById(R.id.imageViewBack);
        imgBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        Line_btn_ok = (LinearLayout) findViewById(R.id.Line_btn_ok);
        // Stays hidden until an upload succeeds, so the user cannot go on without a stored back
        // image.
        Line_btn_ok.setVisibility(View.GONE);

        initProgress();

    }


    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.noImageView){
            if(typeIdCard == 1){
                type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal;
                title = "身份证识别";
            }else if(typeIdCard == 2){
                type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeFrontSide;
            }else {
                type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBackSide;
            }
            // The dialog stays up through signing, SDK login and the scan; the result handlers
            // dismiss it.
            progressDlg.show();
            nonce = randomAlphabetic(32);
            getSign("data_mode_ocr_f");
        } else {
            sendview();
        }

    }

    private void sendview() {
        // "0" routes to CardImageActivity_H, and any other value routes to the face check, CardFacelive_sc.
        // Both receive the same dinnerServiceData.
        if(is_alive_check.equals("0")){
            Intent intent = new Intent(this, CardImageActivity_H.class);
            intent.putExtra("dinnerService", dinnerServiceData);
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, CardFacelive_sc.class);
            intent.putExtra("dinnerService", dinnerServiceData);
            startActivity(intent);
        }

    }

    public void hideLoading() {
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }


    /**
     * Hands the cookie, user id and current nonce, with this activity, to SignUseCase.execute. The
     * nonce must already be set, as onClick does just before.
     */
    private void getSign(String ocrMsg) {
        signUseCase.execute(ocrMsg, strCookie, userId, nonce, this);
    }


    /**
     * Needs orderNo, nonce and userId to be set already; the signature must belong to this nonce,
     * so a new tap's nonce needs a new signature. Login success opens the scan in the chosen mode,
     * and login failure only dismisses the dialog and shows a toast.
     */
    public void startOcrDemo(String sign) {
        Bundle bundle = new Bundle();
        WbCloudOcrSDK.InputData inputData = new WbCloudOcrSDK.InputData(orderNo, appId, openApiAppVersion, nonce, userId, sign);
        bundle.putSerializable("inputData", inputData);
        bundle.putString("title_bar_color", "#ffffff");
        bundle.putString("title_bar_content", title);// 设置识别界面顶部标题内容
        bundle.putString("water_mask_text", "仅供本次业务使用");
        // 20 * 1000L gives a scan timeout of 20000 ms.
        bundle.putLong("scan_time", 20 * 1000L);     // 识别超时时间
        bundle.putString("ocr_flag", "1");
        WbCloudOcrConfig.getInstance().setEnableLog(true);
        WbCloudOcrSDK.getInstance().init(this, bundle, new WbCloudOcrSDK.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                WLogger.d(TAG, "onLoginSuccess()");
                WbCloudOcrSDK.getInstance().startActivityForOcr(CardImageActivity_OCRF.this, new WbCloudOcrSDK.IDCardScanResultListener() {
                    @Override
                    public void onFinish(final String code, String msg) {
                        WLogger.d(TAG, "onFinish()" + code + " msg:" + msg);
                        // Only code "0" reads a result; any other code just logs and hides the
                        // dialog.
                        if ("0".equals(code)) {
                            WbCloudOcrSDK.WBOCRTYPEMODE mode = WbCloudOcrSDK.getInstance().getModeType();
                            if (mode.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal) || mode.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeFrontSide)
                                    || mode.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBackSide)) {
                                result = WbCloudOcrSDK.getInstance().getResultReturn();
                                // backFullImageSrc is a file path, and image2Bytes returns null
                                // when opening or sizing that file throws.
                                byte[] b = image2Bytes(result.backFullImageSrc);
                                if (b == null) {
                                    hideLoading();
                                    showAlertDialog("身份证照片读取失败，请重新再试！");
                                    return;
                                }
                                Bitmap mbitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                                negativeImageView.setImageBitmap(mbitmap);
                                String strIdValidDate = result.validDate;

                                //截取
                                String strValidDate = null;
                                // Example: "20100101-20300101" is longer than 8 characters, and
                                // the text after the first '-' is "20300101", which is stored as
                                // expDate. A value of 8 characters or fewer, or null, skips this
                                // block.
                                if(strIdValidDate != null && strIdValidDate.length()>8 ){
                                    strValidDate =  strIdValidDate.substring(strIdValidDate.indexOf("-") + 1, strIdValidDate.length());
                                    if(strValidDate.trim().equals("长期")){
                                        // The long-term marker maps to the fixed date 20991231, so
                                        // expDate is still an 8-digit date.
                                        dinnerServiceData.put("expDate", "20991231");
                                    }else{
                                        // Any tail longer than 6 characters is stored exactly as
                                        // scanned, with no check on its format.
                                        if(strValidDate.trim().length()>6){
                                            dinnerServiceData.put("expDate", strValidDate);
                                        }else{
                                            // Nothing is uploaded without an expDate: the user
                                            // scans again.
                                            hideLoading();
                                            showAlertDialog("身份证反面识别错误，失效时间未识别出，\n请重新再试！");
                                            return;
                                        }
                                    }
                                }

                                // The upload also runs when the block above was skipped; expDate
                                // is then left as it was.
                                upFaleviewF(b);
                            }
                        } else {
                            WLogger.d(TAG, "识别失败");
                            hideLoading();
                        }

                    }
                }, type);

            }

            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
                WLogger.d(TAG, "onLoginFailed()");
                if(progressDlg != null)  progressDlg.dismiss();
                if (errorCode.equals("-20000")) {
                    Toast.makeText(CardImageActivity_OCRF.this, "传入参数有误！" + errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CardImageActivity_OCRF.this, "登录OCR sdk失败！errorCode= " + errorCode + " ;errorMsg=" + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    private void upFaleviewF(byte[] imagebyte) {
        // NO_WRAP keeps the Base64 text on one line with no line breaks inside the form value.
        String faceimage = Base64.encodeToString(imagebyte, Base64.NO_WRAP);
        Log.w("TAG上传身份证正面11111", "size: " + faceimage.length() + " bytes: " + imagebyte.length);

        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.clear();
        // idCard and phoneNo come from the order map, so the back image is filed under the person
        // from the earlier step.
        hashmap.put("idCard", dinnerServiceData.get("idCard").trim());
        hashmap.put("idCardFlag", "2");//证件性质1正面，2反面
        hashmap.put("imageStr", faceimage);
        hashmap.put("phoneNum", dinnerServiceData.get("phoneNo").trim());

        // The relative path, the cookie and the field map go to RequestManager; the reply arrives
        // in one of the two callbacks below.
        RequestManager.getInstance(this).requestAsyn("app/business/s9p35_saveImageFromReader.jspa", strCookie, 1, hashmap, new ReqCallBack<String>() {

            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject jsobj = new JSONObject(result);
                    // "000000" marks success. The "data" field is read as a string and parsed
                    // again to reach fileUrl.
                    if (jsobj.getString("retCode").trim().equals("000000")) {

                        String dinner_json = jsobj.getString("data");
                        JSONObject jobj = new JSONObject(dinner_json);
                        String fileUrl = jobj.getString("fileUrl");//返回图片地址（反面）
                        dinnerServiceData.put("back_img", fileUrl);
                        dinnerServiceData.put("user_pwd", getString(R.string.setting_user_pwd));
                        Line_btn_ok.setVisibility(View.VISIBLE);//显示提交按钮
                        hideLoading();

                    } else {
                        hideLoading();
                        showAlertDialog("身份证照片保存失败，请调整拍照距离重新再试！");
                    }


                } catch (Exception e) {
                    hideLoading();
                    showAlertDialog(e.toString() + "证件上传失败，请重新再试！");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                hideLoading();
                showAlertDialog(errorMsg + "\n请稍后再试！");
            }
        });

    }

    /**
     * Sizes the buffer from available() and reads once. If opening or sizing throws, the result is
     * null; if the read throws, the buffer is still returned.
     */
    public byte[] image2Bytes(String imgPath) {
        byte[] data = null;
        try {
            FileInputStream input = new FileInputStream(new File(imgPath));
            data = new byte[input.available()];
            input.read(data);
            input.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * Dismisses any earlier dialog before replacing it. Both branches build the same dialog, and
     * older platforms also force an inverse background. The last setCancelable(false) overrides
     * the earlier true.
     */
    private void initProgress() {
        if(progressDlg != null)  progressDlg.dismiss();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDlg = new ProgressDialog(CardImageActivity_OCRF.this);
        } else {
            progressDlg = new ProgressDialog(CardImageActivity_OCRF.this);
            progressDlg.setInverseBackgroundForced(true);
        }
        progressDlg.setMessage("加载中...");
        progressDlg.setIndeterminate(true);// 设置进度条是否不明确
        progressDlg.setCanceledOnTouchOutside(false);// 设置点击外部是否取消
        progressDlg.setCancelable(true);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDlg.setCancelable(false);//禁止取消
    }

    /**
     * Draws each character from SHA1PRNG and returns an empty string if that algorithm cannot be
     * obtained.
     */
    private static String randomAlphabetic(int length) {
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            StringBuilder randomStr = new StringBuilder();
            int i = 0;
            while (i < length) {
                // Java's % keeps the sign of nextInt, giving -51..51, and Math.abs folds that into
                // 0..51.
                int number = Math.abs(secureRandom.nextInt() % 52);
                if (number >= 26) {
                    // Values 26..51 map to 'a'..'z' and values 0..25 map to 'A'..'Z'; for example,
                    // 30 gives 97 + 4, which is 'e'.
                    randomStr.append((char) (97 + number - 26));
                } else {
                    randomStr.append((char) (65 + number));
                }
                i++;
            }
            return randomStr.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each call builds a new dialog that only its close button can dismiss, so errors that follow
     * each other stack up.
     */
    public void showAlertDialog(String message) {
        final AlertDialog reloadDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.c_show)
                .setTitle("消息提醒").setMessage(message)
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        reloadDialog.setCancelable(false);//设置点击屏幕或物理按键,dialog不消失
        reloadDialog.show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Example: a press at time T after none sets firstTime to T and shows the toast. A
            // second press at T+1500 is within 2000 ms and finishes the activity.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return true;
            } else {
                // After finish() the method still falls through to super.onKeyUp and returns its
                // result.
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }


}
