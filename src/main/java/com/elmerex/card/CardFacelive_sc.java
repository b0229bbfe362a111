/*
 * Runs a face-liveness check for a customer whose name, ID number and phone arrive in an order map
 * from the previous screen. A tap on the start button checks the ID fields, draws a fresh nonce
 * and asks SignUseCase for a sign. startVerifyWithSign takes a 40-character sign and fetches a
 * faceId unless compareType is "none"; startSdkVerify then logs into the face SDK and runs the
 * check. Each SDK outcome is recorded through saveOpTrace, and success moves on to
 * CardCompleteActivity with the same map. The steps pass nonce, sign, orderNo, userName and idNo
 * through shared fields, so each later step reads what an earlier one set.
 */
package com.elmerex.card;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.facesc.AppHandler_sc;
import com.elmerex.card.facesc.GetFaceId_sc;
import com.elmerex.card.cloudface.SignUseCase;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.tencent.cloud.huiyansdkface.wehttp2.WeLog;
import com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp;
import com.tencent.cloud.huiyansdkface.wehttp2.WeReq;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONObject;

import com.elmerex.card.net.RequestManager;
import unnamed.IdCardUtil;
import com.elmerex.card.net.ReqCallBack;
import unnamed.VerifyState;

public class CardFacelive_sc extends AppCompatActivity {

    /**
     * Set by startSdkVerify so the SDK result callbacks can pass the same sign to saveOpTrace
     * after the method has returned.
     */
    public String sign;
    /**
     * Passed both to the faceId request and, as the appId argument, into the SDK input data.
     */
    public String webankAppId = "YOUR_WEBANK_APP_ID";
    /**
     * Default order number; initViews replaces it with the phone text followed by the current
     * millisecond count.
     */
    public String orderNo = "CardFacelive_sc";//订单号
    /**
     * Filled from the application's user id, trimmed, in onCreate; sent with the sign request, the
     * faceId request and the SDK input.
     */
    public String userId = "";
    /**
     * Replaced by a new 32-letter value on every start attempt, so the sign, the SDK login and the
     * trace of one attempt all share one nonce.
     */
    public String nonce = "";
    public String licenceData = "YOUR_SDK_LICENCE";

    /**
     * Read from the application in onCreate; it goes to the sign request, while saveOpTrace reads
     * the application's app id again on its own.
     */
    public String appId;
    public GlobalApplication application;
    /**
     * Order map from the launching intent; it must hold "phoneNo", "cust_name" and "idCard", and
     * it is forwarded unchanged to CardCompleteActivity on success.
     */
    public HashMap<String, String> dinnerService;
    public AppHandler_sc appHandler;
    public SignUseCase signUseCase;

    /**
     * Becomes true only after a successful SDK check; while true, startFaceVerify opens
     * CardCompleteActivity directly (without the order map) instead of asking for a new sign.
     */
    public boolean verifyCompleted = false;

    //可配置
    public boolean showSuccessPage;
    public boolean showFailPage;
    public boolean videoUpload;
    public boolean playVoice;
    public String colorMode;
    public String compareType;
    public String userName;
    public String idNo;

    public TextView phoneView;
    public Button  startButton;
    public TextView nameView;
    public TextView idNoView;
    public ProgressDialog loadingDialog;
    /**
     * Shared client for the faceId request; configHttp sets its timeouts and logging in onCreate
     * before any request can run.
     */
    public WeOkHttp httpClient = new WeOkHttp();

    /**
     * str is the sign mode handed unchanged to SignUseCase. Nothing happens unless compareType is
     * "idCard", which initDefaults sets.
     */
    public final void startFaceVerify(String str) {

        // A new nonce is drawn even when validation below rejects the input, so each tap starts
        // with a fresh value.
        nonce = generateRandomString(32);

        if (compareType.equals("idCard")) {
            userName = nameView.getText().toString().trim();
            idNo = idNoView.getText().toString().trim();
            if (userName == null || userName.length() == 0) {
                Toast.makeText(this, "用户姓名不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            if (idNo == null || idNo.length() == 0) {
                Toast.makeText(this, "用户证件号不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // A lowercase x check character is upper-cased before the check, so "...123x" and
            // "...123X" are treated the same.
            if (idNo.contains("x")) {
                idNo = idNo.replace('x', 'X');

            }

            // The flow goes on only when the string IdCardUtil returns equals the whole entered
            // number; any other value shows the wrong-ID toast and stops.
            String checkCode = IdCardUtil.computeCheckCode(idNo);
            if (checkCode.equals(idNo)){

                if (verifyCompleted) {
                    Intent intent = new Intent(this, CardCompleteActivity.class);
                    startActivity(intent);
                } else {
                    //获取sign
                    loadingDialog.show();
                    signUseCase.execute(str, appId, userId, nonce, this);
                }

            }else {
                Toast.makeText(this, "用户证件号错误", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Returns length letters drawn from A–Z and a–z, or an empty string if the SHA1PRNG provider
     * cannot be obtained.
     */
    public static String generateRandomString(int length) {
        String generateRandomString = "";
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // nextInt() % 52 lies in -51..51 and Math.abs folds it to 0..51, with 0..25 giving
                // uppercase and 26..51 lowercase. Example: a remainder of -30 gives 30, minus 26
                // is 4, so 'e' is appended.
                int flag = Math.abs(secureRandom.nextInt() % 52);
                if (flag >= 26) {
                    flag -= 26;
                    sb.append((char) ('a' + flag));
                } else {
                    sb.append((char) ('A' + flag));
                }
            }
            generateRandomString = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return generateRandomString;
    }

    /**
     * Any sign whose length is not exactly 40 is rejected with a toast before a network call is
     * made. A 40-character sign goes straight to the SDK with an empty faceId when compareType is
     * "none"; otherwise it first fetches a faceId.
     */
    public void startVerifyWithSign(final FaceVerifyStatus.Mode verifyMode, final String sign) {
        if (sign.length() != 40) {
            dismissLoading();
            Toast.makeText(this, "sign错误" + sign, Toast.LENGTH_SHORT).show();
            return;
        }
        if (compareType.equals("none")) {
            startSdkVerify(verifyMode, webankAppId, orderNo, sign, "");
        } else {
            final String getfaceid_url = application.getFaceIdUrl();
            String url = getfaceid_url;
            GetFaceId_sc.GetFaceIdParam params = new GetFaceId_sc.GetFaceIdParam();

            params.orderNo = orderNo;
            params.webankAppId = webankAppId;
            params.version = "1.0.0";
            params.userId = userId;
            params.sign = sign;

            // Name and ID number are sent only for "idCard" comparison and are the trimmed,
            // upper-cased values startFaceVerify stored.
            if (compareType.equals("idCard")) {
                params.name = userName;
                params.idNo = idNo;
            }

            // 此处方法内将直接请求该订单获取faceId的接口
            GetFaceId_sc.requestExec(httpClient, url, params, new WeReq.Callback<GetFaceId_sc.GetFaceIdResponse>() {

                @Override
                public void onSuccess(WeReq weReq, GetFaceId_sc.GetFaceIdResponse getFaceIdResponse) {
                    // The SDK starts only on the path where the response exists, code is "0",
                    // result is present and faceId is non-empty. Every other branch here and in
                    // onFailed dismisses the dialog and shows a toast with the reason.
                    if (getFaceIdResponse != null) {
                        String code = getFaceIdResponse.code;
                        if (code.equals("0")) {
                            GetFaceId_sc.Result result = getFaceIdResponse.result;
                            if (result != null) {
                                String faceId = result.faceId;
                                if (!TextUtils.isEmpty(faceId)) {
                                    startSdkVerify(verifyMode, webankAppId, orderNo, sign, faceId);
                                } else {
                                    loadingDialog.dismiss();
                                    String lg = "登录异常(faceId为空)";
                                    Toast.makeText(CardFacelive_sc.this, lg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                loadingDialog.dismiss();
                                String err = "登录异常(faceId请求失败:getFaceIdResponse result is null)";
                                Toast.makeText(CardFacelive_sc.this, err, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            loadingDialog.dismiss();
                            Toast.makeText(CardFacelive_sc.this, "登录异常(faceId请求失败:code=" + code + "msg=" + getFaceIdResponse.msg + ")",  Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        loadingDialog.dismiss();
                        Toast.makeText(CardFacelive_sc.this, "登录异常(faceId请求失败:getFaceIdResponse is null)",  Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailed(WeReq weReq, WeReq.ErrType errType, int code, String error, IOException e) {
                    loadingDialog.dismiss();
                    Toast.makeText(CardFacelive_sc.this, "登录异常(faceId请求失败:code=" + code + ",message=" + error + ")",  Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onStart(WeReq weReq) {

                }

                @Override
                public void onFinish() {

                }
            });
        }
    }

    /**
     * Null-guarded because a failure path may run before a dialog exists.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The three timeout values are applied as given, and full request and response bodies are
     * logged.
     */
    public final void configHttp() {
        httpClient.config()
                .timeout(20, 20, 20)
                .log(WeLog.Level.BODY);
    }

    /**
     * Closes any dialog left from an earlier call before building a new one. Because
     * setCancelable(false) runs after setCancelable(true), the dialog cannot be dismissed by the
     * user and only closes from code.
     */
    public final void initLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Both branches create the same dialog; only devices below API 14 also force an inverted
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            loadingDialog = new ProgressDialog(this);
        } else {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setInverseBackgroundForced(true);
        }
        loadingDialog.setMessage("加载中...");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
    }

    /**
     * Must run before initDefaults, which attaches the click listener to the startButton found
     * here.
     */
    public final void initViews() {
        //进度对话框
        initLoadingDialog();

        TextView wyhead = (TextView) findViewById(R.id.wyhead);
        wyhead.setText("人脸识别");

        TextView tv_regist = (TextView) findViewById(R.id.tv_regist);
        tv_regist.setTextColor(Color.BLUE);
        tv_regist.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_regist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noop();
            }
        });

        // The customer to check comes with the order map from CardImageActivity_OCRF.
        dinnerService = (HashMap<String, String>) this.getIntent().getSerializableExtra("dinnerService");

        phoneView = (TextView) findViewById(R.id.phone);
        //页面展示请求数据
        String txt_phone = dinnerService.get("phoneNo").trim();
        phoneView.setText(txt_phone);

        startButton = (Button) findViewById(R.id.startBtn);
        nameView = (TextView) findViewById(R.id.uname);
        String uname = dinnerService.get("cust_name").trim();
        nameView.setText(uname);
        idNoView = (TextView) findViewById(R.id.id_no);
        String id_no = dinnerService.get("idCard").trim();
        idNoView.setText(id_no);

        // Built from the trimmed phone text and the millisecond clock, so two starts of this
        // screen in different milliseconds get different order numbers.
        orderNo = phoneView.getText().toString().trim() + System.currentTimeMillis();

    }

    /**
     * The appId and orderNo parameters shadow the fields and are the values the SDK receives. The
     * fields nonce and userId, together with licenceData, complete the input data. The SDK is
     * logged in first; the check itself starts only from onLoginSuccess.
     */
    public void startSdkVerify(FaceVerifyStatus.Mode verifyMode, String appId, String orderNo, String sign, String faceId) {

        // Kept in the field because the result callbacks run later and read
        // CardFacelive_sc.this.sign.
        this.sign = sign;

        Bundle data = new Bundle();
        WbCloudFaceVerifySdk.InputData inputData =
                new WbCloudFaceVerifySdk.InputData(
                        faceId,
                        orderNo, appId, "1.0.0",
                        nonce, userId,
                        sign, verifyMode, licenceData);

        // Camera switching and video checking are always on here, while the other flags come from
        // the values initDefaults set.
        data.putBoolean("cameraSwitch", true);
        data.putSerializable("inputData", inputData);
        data.putBoolean("showSuccessPage", showSuccessPage);
        data.putBoolean("showFailPage", showFailPage);
        data.putString("colorMode", colorMode);
        data.putBoolean("videoUpload", videoUpload);
        data.putBoolean("videoCheck", true);
        data.putBoolean("playVoice", playVoice);
        data.putString("compareType", compareType);

        // 登录刷脸sdk
        WbCloudFaceVerifySdk.getInstance().initSdk(this, data, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                //登录成功 开始刷脸
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(CardFacelive_sc.this, new WbCloudFaceVerifyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // Each of the three failure paths dismisses the dialog and records a
                        // trace, but only the path with an error object shows a toast.
                        if (result != null) {
                            if (result.isSuccess()) {
                                String text = "刷脸成功! Sign=" + result.getSign();
                                // Success records a trace, marks verifyCompleted, sets
                                // VerifyState.status to "1", hands the order on to
                                // CardCompleteActivity and closes this screen.
                                saveOpTrace(application, CardFacelive_sc.this.orderNo, nonce, userId, CardFacelive_sc.this.sign, text);
                                verifyCompleted = true;
                                // Sets the shared VerifyState.status before this screen finishes.
                                VerifyState.status = "1";
                                dismissLoading();
                                Intent intent = new Intent(CardFacelive_sc.this, CardCompleteActivity.class);
                                intent.putExtra("dinnerService", dinnerService);
                                startActivity(intent);
                                finish();
                            } else {
                                WbFaceError error = result.getError();
                                if (error != null) {
                                    dismissLoading();
                                    String errorInfo2 = null;
                                    if (error.getDomain().equals("WBFaceErrorDomainCompareServer")) {
                                        errorInfo2 = "对比失败，liveRate=" + result.getLiveRate() + "; " + "similarity=" + result.getSimilarity();
                                    }
                                    // With initDefaults leaving showSuccessPage false, the failure
                                    // toast with the SDK's description is shown.
                                    if (!showSuccessPage) {
                                        Toast.makeText(CardFacelive_sc.this, "刷脸失败!" + error.getDesc(), Toast.LENGTH_LONG).show();
                                    }

                                    String text = "刷脸失败! reason=" + error.getReason() + " ;code= " + error.getCode();
                                    saveOpTrace(application, CardFacelive_sc.this.orderNo, nonce, userId, CardFacelive_sc.this.sign, text);
                                } else {
                                    dismissLoading();
                                    String resultInfo = "sdk返回error为空！";
                                    saveOpTrace(application, CardFacelive_sc.this.orderNo, nonce, userId, CardFacelive_sc.this.sign, resultInfo);
                                }
                            }
                        } else {
                            dismissLoading();
                            String resultInfo = "sdk返回结果为空！";
                            saveOpTrace(application, CardFacelive_sc.this.orderNo, nonce, userId, CardFacelive_sc.this.sign, resultInfo);
                        }
                    }
                });
            }

            @Override
            public void onLoginFailed(WbFaceError error) {
                // The dialog is closed on any login failure. A null error gives no message; a
                // parameter-domain error and any other error show different toasts.
                dismissLoading();
                //登录失败
                if (error != null) {
                    if (error.getDomain().equals("WBFaceErrorDomainParams")) {
                        Toast.makeText(CardFacelive_sc.this, "传入参数有误！" + error.getDesc(), Toast.LENGTH_SHORT).show();;
                    } else {
                        Toast.makeText(CardFacelive_sc.this, "登录刷脸sdk失败！" + error.getDesc(), Toast.LENGTH_SHORT).show();;
                    }
                }
            }
        });    // 登录刷脸sdk
    }

    /**
     * Order matters: the application fields must be read before the SDK objects and views are set
     * up, and initViews must run before initDefaults touches startButton.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_facelive_activity);
        // 添加所有窗体到集合
        MyApplication.getInstance().addActivity(this);

        this.application =(GlobalApplication) this.getApplication();

        appId = this.application.getAppId();
        userId = this.application.getUser_id().trim();

        appHandler = new AppHandler_sc(CardFacelive_sc.this);
        signUseCase = new SignUseCase(appHandler);

        initViews();

        configHttp();
        initDefaults();
    }

    /**
     * These keys, back and volume included, are consumed by returning true, so pressing them does
     * nothing on this screen; all other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * idNo and userName are taken from the fields, not from the parameters. liveString
     * must be non-null because it is trimmed.
     */
    public final void saveOpTrace(final GlobalApplication appContext, final String orderno, final String nonce,
                             final String userID, final String sign, final String liveString) {
        // Device facts and the owner's phone number are pasted into JSON-shaped text by string
        // concatenation, so no value is escaped.
        String phone_owner = "{\n" +
                "\t\"品牌\": "+"\""+ Build.BRAND +"\""+",\n" +
                "\t\"型号\": "+"\""+Build.MODEL+"\""+",\n" +
                "\t\"andriod系统版本\": "+"\""+ Build.VERSION.RELEASE +"\""+",\n" +
                "\t\"手机生产厂商\": "+"\""+ Build.MANUFACTURER +"\""+",\n" +
                "\t\"手机唯一标示\": "+"\""+ Build.SERIAL + "\"" +",\n" +
                "\t\"API版本\": "+"\""+ Build.VERSION.SDK_INT + "\"" +",\n" +
                "\t\"机主号码\": "+"\""+appContext.getMytel()+"\"\n"+
                "}";


        String op_action_info = "{\n" +
                "\t\"app版本号\": "+  "\"" + appContext.getVersioncode()+"\""+",\n" +
                "\t\"模块代码\": "+  "\"9p9a\",\n" +
                "\t\"orderNo\": "+  "\""+orderno+"\""+",\n" +
                "\t\"sign\": "+  "\""+ sign+"\""+",\n" +
                "\t\"nonce\": "+  "\""+ nonce+"\""+",\n" +
                "\t\"证件号码\": "+  "\""+ idNo+"\""+",\n" +
                "\t\"姓名\": "+  "\""+userName+"\""+",\n" +
                "\t\"userId\": "+  "\""+ userID+"\""+",\n" +
                "\t\"操作说明\": "+  "\"渠道开户需要做人脸识别！。\"\n" +
                "}";

        // A null liveString throws here, before any request is built.
        String remark = "活体检测"+":"+liveString.trim();

        HashMap<String, String> map = new HashMap<>();
        map.clear();

        // Each of the three texts is URL-encoded as UTF-8, which every Java runtime supports, so
        // the catch is not reached in practice.
        try {
            map.put("phone_owner", URLEncoder.encode(phone_owner,"UTF-8"));
            map.put("op_action_info", URLEncoder.encode(op_action_info,"UTF-8"));
            map.put("remark", URLEncoder.encode(remark,"UTF-8"));
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        // Sent asynchronously through RequestManager; the verification flow does not wait for the
        // reply.
        RequestManager.getInstance(this).requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa", appContext.getAppId(), 1, map, new ReqCallBack<String>() {


            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String retCode = object.getString("retCode");
                    // A retCode of "000000" counts as recorded and shows nothing; any other code,
                    // or a reply that is not JSON with a retCode, shows an alert.
                    if (retCode.trim().equals("000000")) {

                    } else {
                        showAlert("日志记录失败！");
                    }
                } catch (Exception e) {
                    showAlert("日志记录失败！！");
                }
            }

            @Override
            public void onReqFailed(String errorInfo) {
                // The failure text from RequestManager is shown as is.
                showAlert(errorInfo);
            }
        });

    }

    /**
     * Sets the SDK display options and ID-card comparison before wiring the start button, so no
     * tap can reach startFaceVerify while compareType is still null.
     */
    public final void initDefaults() {
        // 颜色模式
        colorMode = "black";
        showSuccessPage = false;
        showFailPage = true;
        videoUpload = true;
        playVoice = true;
        compareType = "idCard"; //身份证对比
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes "data_mode_desense" as the sign mode for every attempt.
                startFaceVerify("data_mode_desense");
            }
        });
    }

    /**
     * 显示文字对话框
     * @param text
     */
    public void showAlert(String text){
        if (isFinishing()) {// e.g. a trace reply after the success closed this screen
            return;
        }
        // The dialog ignores taps outside it and closes only through its close button.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)//设置标题的图片
                .setTitle("消息提醒")//设置对话框的标题
                .setMessage(text)//设置对话框的内容
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.setCancelable(false); //取消点屏幕消失.
        alertDialog.show();
    }
    /**
     * Does nothing; the underlined link in initViews calls it, so tapping that link has no effect.
     */
    public final void noop() {
    }

}
