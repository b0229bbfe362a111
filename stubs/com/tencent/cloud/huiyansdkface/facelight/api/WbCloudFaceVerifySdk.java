/*
 * Stand-in for the face SDK's WbCloudFaceVerifySdk (the SDK is not available here).
 *
 * initSdk reads the InputData under the bundle key "inputData" and checks its parameters first:
 * a missing InputData, an empty faceId, a sign that is not 40 characters, or another empty field
 * (orderNo, appId, version, nonce, userId, mode, licence) is refused with domain
 * "WBFaceErrorDomainParams". Parameters that pass reach the licence check, which refuses every
 * licence (there is no licence server here, so no licence can be verified; the app's own
 * licenceData is a placeholder): domain "WBFaceErrorDomainLogin", code "LICENCE_INVALID". So
 * onLoginSuccess is never called. startWbFaceVerifySdk without an accepted login reports a failed
 * result: domain "WBFaceErrorDomainLogin", code "NOT_LOGGED_IN". Callbacks arrive on the main
 * Looper.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {

    private static final String DOMAIN_PARAMS = "WBFaceErrorDomainParams";
    private static final String DOMAIN_LOGIN = "WBFaceErrorDomainLogin";

    private static WbCloudFaceVerifySdk instance;

    public static class InputData implements Serializable {

        private final String faceId;
        private final String orderNo;
        private final String appId;
        private final String version;
        private final String nonce;
        private final String userId;
        private final String sign;
        private final FaceVerifyStatus.Mode mode;
        private final String licence;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce,
                         String userId, String sign, FaceVerifyStatus.Mode mode, String licence) {
            this.faceId = faceId;
            this.orderNo = orderNo;
            this.appId = appId;
            this.version = version;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.licence = licence;
        }
    }

    public static synchronized WbCloudFaceVerifySdk getInstance() {
        if (instance == null) {
            instance = new WbCloudFaceVerifySdk();
        }
        return instance;
    }

    public void initSdk(Context context, Bundle data, final WbCloudFaceVerifyLoginListener listener) {
        WbFaceError paramsError = checkParams(data == null ? null : data.getSerializable("inputData"));
        final WbFaceError error = paramsError != null ? paramsError
                : new WbFaceError(DOMAIN_LOGIN, "LICENCE_INVALID", "licence无效",
                        "licence refused: no licence can be verified here, so none is accepted");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginFailed(error);
            }
        });
    }

    public void startWbFaceVerifySdk(Context context, final WbCloudFaceVerifyResultListener listener) {
        final WbFaceError error = new WbFaceError(DOMAIN_LOGIN, "NOT_LOGGED_IN", "未登录刷脸sdk",
                "no login has been accepted by initSdk");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(new WbFaceVerifyResult(false, null, null, null, null, error));
            }
        });
    }

    private static WbFaceError checkParams(Serializable serializable) {
        if (!(serializable instanceof InputData)) {
            return new WbFaceError(DOMAIN_PARAMS, "INPUT_DATA_MISSING", "inputData为空",
                    "the bundle holds no InputData under \"inputData\"");
        }
        InputData in = (InputData) serializable;
        if (isEmpty(in.faceId)) {
            return new WbFaceError(DOMAIN_PARAMS, "FACE_ID_EMPTY", "faceId为空", "faceId is empty");
        }
        if (in.sign == null || in.sign.length() != 40) {
            return new WbFaceError(DOMAIN_PARAMS, "SIGN_INVALID", "sign长度不是40位",
                    "sign must be 40 characters, got " + (in.sign == null ? "null" : in.sign.length()));
        }
        String[][] fields = {
                {"orderNo", in.orderNo}, {"appId", in.appId}, {"version", in.version},
                {"nonce", in.nonce}, {"userId", in.userId}, {"licence", in.licence}
        };
        for (String[] field : fields) {
            if (isEmpty(field[1])) {
                return new WbFaceError(DOMAIN_PARAMS, "PARAM_EMPTY", field[0] + "为空", field[0] + " is empty");
            }
        }
        if (in.mode == null) {
            return new WbFaceError(DOMAIN_PARAMS, "PARAM_EMPTY", "mode为空", "mode is null");
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
