/*
 * Single-screen counterpart of the sign relay: sendSignSuccess and sendSignError post a WHAT_SIGN
 * message to a Handler on the main Looper. handleMessage then calls startOcrDemo, or shows the
 * error and hides loading, on the one activity given to the constructor. Calls may come from any
 * thread, while the activity is only touched on the main thread.
 */
package com.elmerex.card.ocr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.elmerex.card.CardImageActivity_OCRT;
import com.webank.normal.tools.WLogger;

public class OcrtAppHandler {

    public final static int ERROR_DATA = -100;
    private static final String DATA_MSG = "data_msg";
    private static final String DATA_CODE = "data_code";
    private static final int ARG1_SUCCESS = 1;//状态正确的标志
    private static final int ARG1_FAILED = 2;//状态失败的标志
    private static final String DATA_SIGN = "data_sign";
    public static final String DATA_MODE_OCR = "data_mode_ocr";
    private static final String DATA_MODE = "data_mode";
    private static final int WHAT_SIGN = 1;

    private CardImageActivity_OCRT activity;
    public CardImageActivity_OCRT getActivity(){
        return activity;
    }

    public OcrtAppHandler(CardImageActivity_OCRT activity){
        this.activity = activity;
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SIGN:
                    if (msg.arg1 == ARG1_SUCCESS) {
                        String str = msg.getData().getString(DATA_SIGN);
                        // Only DATA_MODE_OCR starts recognition; any other mode passed to
                        // sendSignSuccess is ignored, and a null mode makes the String switch
                        // throw.
                        switch (msg.getData().getString(DATA_MODE)) {
                            case DATA_MODE_OCR:
                                activity.startOcrDemo(str);
                                break;

                        }
                    } else {
                        int nErrorCode = msg.getData().getInt(DATA_CODE);
                        String strErrorMsg = msg.getData().getString(DATA_MSG);
                        // Logs and toasts the code and message as "请求失败:[code],message", then
                        // hides the loading indicator.
                        WLogger.e("AppHandler", "请求失败:[" + nErrorCode + "]," + strErrorMsg);
                        Toast.makeText(activity, "请求失败:[" + nErrorCode + "]," + strErrorMsg, Toast.LENGTH_SHORT).show();
                        activity.hideLoading();
                    }
                    break;

                default:
                    break;

            }
        }
    };

    public void sendSignError(int nErrorCode, String strErrorMsg) {
        Message msg = new Message();
        msg.what = WHAT_SIGN;
        msg.arg1 = ARG1_FAILED;
        Bundle bundle = new Bundle();
        bundle.putInt(DATA_CODE, nErrorCode);
        bundle.putString(DATA_MSG, strErrorMsg);
        // Unlike success messages, no mode is added, since errors always go to the single
        // activity.
        msg.setData(bundle);
        handler.sendMessage(msg);
    }


    /**
     * moudle_type must equal DATA_MODE_OCR for the sign to reach startOcrDemo.
     */
    public void sendSignSuccess(String moudle_type, String sign) {
        Message msg = new Message();
        msg.what = WHAT_SIGN;
        msg.arg1 = ARG1_SUCCESS;
        Bundle bundle = new Bundle();
        bundle.putString(DATA_SIGN, sign);
        bundle.putString(DATA_MODE, moudle_type);
        msg.setData(bundle);
        handler.sendMessage(msg);

    }

}
