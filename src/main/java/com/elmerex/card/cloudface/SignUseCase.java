/*
 * Fetches a signature from the backend and reports it through an AppHandler. execute sends userId,
 * a fixed app version and the nonce asynchronously, parses the JSON reply, and calls either
 * sendSignSuccess with the caller's mode unchanged or sendSignError. Every failure path, whether a
 * transport error, a non-success retCode or an unparsable body, reports code -100. A separate
 * WeOkHttp client, configured once in the constructor, serves requestExec for direct GET requests.
 */
package com.elmerex.card.cloudface;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.webank.mbank.wehttp2.WeLog;
import com.webank.mbank.wehttp2.WeOkHttp;
import com.webank.mbank.wehttp2.WeReq;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class SignUseCase{
    private static final String TAG = "SignUseCase";

    private WeOkHttp myOkHttp = new WeOkHttp();

    private AppHandler handler;

    public SignUseCase(AppHandler handler){
        this.handler = handler;
        initHttp();
    }

    /**
     * Sets all three client timeouts to 20 and logs traffic at BODY level.
     */
    private void initHttp(){
        myOkHttp
                .config()
                .timeout(20,20,20)
                // 写不需要LOG,拦截器时请注释掉
                .log(WeLog.Level.BODY);
    }

    /**
     * 获取签名
     */
    public void execute(final String mode, final String appId, String userId, final String nonce, Context context) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("userId", userId);
        params.put("appVer", "1.0.0");
        params.put("nonceStr", nonce);
        RequestManager.getInstance(context).requestAsyn("/app/business/s9p9a_getTencentSign.jspa", appId, 1, params, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                JSONObject jsonobject;
                try {
                    jsonobject = new JSONObject(result);
                    String jsonstr = jsonobject.getString("retCode");
                    // Success needs retCode "000000" after trimming whitespace. A missing retCode
                    // or sign key makes getString throw, which the catch reports exactly like a
                    // failed code.
                    if (jsonstr.trim().equals("000000")) {
                        String sign = jsonobject.getString("sign").trim();
                        processBody(mode, sign);
                    } else {
                        requestError(-100, "get response is null");
                    }
                } catch (Exception e) {
                    requestError(-100, "get response is null");
                    Log.i("","==失败2==");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                Log.i("","==失败3=="+errorMsg);
                requestError(-100, "get response is null");
            }
        });
    }

    private void requestError(int code, String message) {
        Log.d(TAG, "签名请求失败:code=" + code + ",message=" + message);
        handler.sendSignError(code, message);
    }

    private void processBody(String mode, String sign) {
        // Rejects an empty sign and the literal text "null", so neither ever reaches
        // sendSignSuccess.
        if (TextUtils.isEmpty(sign) || "null".equals(sign)) {
            handler.sendSignError(-100, "sign is null.");
        } else {
            Log.d(TAG, "签名请求成功");
            handler.sendSignSuccess(mode, sign);
        }
    }

    /**
     * 签名请求
     */
    public void requestExec(String url, WeReq.Callback<SignResponse> callback) {
        // The callback receives the reply typed as SignResponse; this path sends no messages to
        // the handler.
        myOkHttp.get(url).execute(callback);
    }

    public static class SignResponse implements Serializable {
        public String sign;
    }

    private String getUrl(String appId, String userId, String nonce) {
        String url = "http://sign-server.example//app/business/s9p9a_getTencentSign.jspa?appid=" + appId + "&nonce=" + nonce + "&userid=" + userId;
        Log.d(TAG, "get sign url=" + url);
        return url;
    }

}
