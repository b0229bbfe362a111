/*
 * Receives callbacks from the WeChat Open SDK. onCreate creates an IWXAPI and passes the launching
 * Intent to handleIntent with this activity as handler, which dispatches to onReq or onResp. Only
 * responses are acted on: onResp reports payment success or failure in a dialog, and closing that
 * dialog finishes the activity.
 */
package com.velrara.unicomclient.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler, View.OnClickListener {
    public IWXAPI api;

    public final void showMessageDialog(String msg) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg).
                setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WXEntryActivity.this.finish();
                    }
                }).create();
        // Not cancelable, so back presses or outside taps cannot dismiss it; only the button
        // closes the dialog and finishes the activity.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "wx_app_id_placeholder", false);
        api.handleIntent(getIntent(), this);
    }


    @Override
    public void onReq(BaseReq arg0) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only errCode 0 counts as success; any other code, negative or positive, shows the
        // failure message.
        String tips = resp.errCode == 0 ? "支付成功" : "支付失败";
        showMessageDialog(tips);
    }

    @Override
    public void onClick(View v) {

    }

}
