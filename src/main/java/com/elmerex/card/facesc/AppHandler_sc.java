/*
 * Both callbacks may arrive on any thread. They are reposted to the main looper before touching
 * the activity, so its dialog, toast and verify calls run on the UI thread. The parameters are
 * final so the posted Runnables can capture them.
 */
package com.elmerex.card.facesc;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elmerex.card.CardFacelive_sc;
import com.elmerex.card.cloudface.AppHandler;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

/**
 * Passes SignUseCase's sign result on to CardFacelive_sc, on the main thread. A sign for the
 * "data_mode_desense" request starts the face check in the desensitised mode; a sign for any other
 * mode, or a failed sign request, only closes the loading dialog (the failure with a toast).
 */
public class AppHandler_sc implements AppHandler {

    public static final String DATA_MODE_DESENSE = "data_mode_desense";

    private final CardFacelive_sc activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AppHandler_sc(CardFacelive_sc activity) {
        this.activity = activity;
    }

    @Override
    public void sendSignSuccess(final String mode, final String sign) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the desensitised request leads on to the face check with the returned sign;
                // any other mode just ends the wait.
                if (DATA_MODE_DESENSE.equals(mode)) {
                    activity.startVerifyWithSign(FaceVerifyStatus.Mode.DESENSE, sign);
                } else {
                    activity.dismissLoading();
                }
            }
        });
    }

    @Override
    public void sendSignError(final int code, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.dismissLoading();
                // For example, code 500 with msg "x" shows 请求失败:[500],x.
                Toast.makeText(activity, "请求失败:[" + code + "]," + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
