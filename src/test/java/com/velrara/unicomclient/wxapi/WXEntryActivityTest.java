/*
 * Delivers WeChat payment responses to WXEntryActivity through the SDK's own send path and reads
 * the dialog text the activity shows for each error code.
 */
package com.velrara.unicomclient.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The WeChat response screen. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Delivers a payment response the way WeChat does (the SDK's own message channel). */
    private static String shownFor(int errCode) {
        Application app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The token entry marks the intent as a message from WeChat; the SDK checks it before
        // handling the intent.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.send(app, args);
        // The send is recorded as an activity start on the application, and that intent is then
        // used to build the screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        // Only the latest dialog is read, so each call must show a new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void responseShowsPaymentOutcome() {
        assertEquals("支付成功", shownFor(0));
        // -2 is the SDK's user-cancel code, and it is shown with the failure text.
        assertEquals("支付失败", shownFor(-2));
    }
}
