/*
 * Relays the result of a sign request to one of two capture screens on the main thread.
 * sendSignSuccess and sendSignError may be called from any thread; each packs its values into a
 * Bundle and posts a WHAT_SIGN message to a Handler bound to the main Looper, whose handleMessage
 * then calls into the activity. Each constructor fills only one activity field, so the mode a
 * message carries must match how this instance was built.
 */
package com.elmerex.card.ocr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.elmerex.card.CardImageActivity_OCRF;
import com.elmerex.card.CardImageActivity_OCRT;
import com.elmerex.card.cloudface.AppHandler;
import com.webank.normal.tools.WLogger;

public class OcrAppHandler implements AppHandler {

    public final static int ERROR_DATA = -100;
    private static final String DATA_MSG = "data_msg";
    private static final String DATA_CODE = "data_code";
    private static final int ARG1_SUCCESS = 1;//状态正确的标志
    private static final int ARG1_FAILED = 2;//状态失败的标志
    private static final String DATA_SIGN = "data_sign";
    public static final String DATA_MODE_OCR = "data_mode_ocr";
    public static final String DATA_MODE_OCR_F = "data_mode_ocr_f";
    private static final String DATA_MODE = "data_mode";
    private static final int WHAT_SIGN = 1;

    private CardImageActivity_OCRT activity;
    private CardImageActivity_OCRF activity_f;
    public CardImageActivity_OCRT getActivity(){
        return activity;
    }
    /**
     * The argument is ignored; it only separates this overload from the no-argument getter.
     */
    public CardImageActivity_OCRF getActivity(String str){
        return activity_f;
    }

    public OcrAppHandler(CardImageActivity_OCRT activity){
        this.activity = activity;
    }


    /**
     * str is not stored; it only distinguishes this constructor.
     */
    public OcrAppHandler( String str,CardImageActivity_OCRF activity_f) {
        this.activity_f = activity_f;
    }


    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SIGN:
                    if (msg.arg1 == ARG1_SUCCESS) {
                        String str = msg.getData().getString(DATA_SIGN);
                        // Routes by the mode passed to sendSignSuccess; a value other than the two
                        // constants does nothing, and a null one makes the String switch throw
                        // NullPointerException.
                        switch (msg.getData().getString(DATA_MODE)) {
                            case DATA_MODE_OCR:
                                activity.startOcrDemo(str);
                                break;
                            case DATA_MODE_OCR_F:
                                activity_f.startOcrDemo(str);
                                break;

                        }
                    } else {
                        int nErrorCode = msg.getData().getInt(DATA_CODE);
                        String strErrorMsg = msg.getData().getString(DATA_MSG);
                        // sendSignError set this mode from whether activity_f is non-null, so it
                        // points at the screen this instance was built with.
                        String mode_type = msg.getData().getString(DATA_MODE);
                        if(mode_type.equals(DATA_MODE_OCR_F)){
                            WLogger.e("AppHandler", "请求失败:[" + nErrorCode + "]," + strErrorMsg);
                            // Shows, for example, "请求失败:[-100],timeout" for code -100 and message
                            // timeout, then hides that screen's loading indicator.
                            Toast.makeText(activity_f, "请求失败:[" + nErrorCode + "]," + strErrorMsg, Toast.LENGTH_SHORT).show();
                            activity_f.hideLoading();
                        }else{
                            WLogger.e("AppHandler", "请求失败:[" + nErrorCode + "]," + strErrorMsg);
                            Toast.makeText(activity, "请求失败:[" + nErrorCode + "]," + strErrorMsg, Toast.LENGTH_SHORT).show();
                            activity.hideLoading();
                        }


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
        //失败处理按当前所属界面区分
        bundle.putString(DATA_MODE, activity_f != null ? DATA_MODE_OCR_F : DATA_MODE_OCR);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }


    /**
     * moudle_type should be DATA_MODE_OCR or DATA_MODE_OCR_F, which selects the screen whose
     * startOcrDemo receives sign.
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
