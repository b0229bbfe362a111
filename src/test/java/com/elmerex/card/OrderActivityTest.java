/*
 * Opens the plan-confirmation screen with the map the query screen produces and checks which
 * agreement texts it shows. A recognised offer name selects its own remark, title and body; any
 * other name leaves the layout defaults. The agreement helper clicks the remark, which opens an
 * alert dialog, and reads the remark together with the dialog's title and body. Confirming passes
 * the same map unchanged to the signing screen. No server is involved, so the class does not
 * extend ServerTest.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** Confirming the plan. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    /** The map OrderCheckActivity puts for a plan. */
    static HashMap<String, String> plan(String offerName) {
        // The same keys the query screen sets. QRCodeTest reuses this map and overrides fields to
        // make a payFlag "B" plan.
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", "15500000001");
        map.put("idcard", "110105199003070017");
        map.put("login_no", "agent001");
        map.put("channel_id", "10001");
        map.put("cust_id", "80000001");
        map.put("marketMoney", "49900");
        map.put("prod_offer_id_mian", "90010001");
        map.put("payFlag", "A");
        map.put("prod_offer_name", offerName);
        map.put("offerIds", "700001|12|M|1");
        map.put("token", "0123456789abcdef");
        return map;
    }

    private static OrderActivity open(HashMap<String, String> map) {
        Intent intent = new Intent().putExtra("dinnerService", map);
        return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
    }

    private static String[] agreement(OrderActivity activity) {
        // Clicking the remark shows the agreement dialog; the helper reads the latest dialog, so
        // it is called once per test.
        activity.findViewById(R.id.id_plan_remark).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return new String[] {((TextView) activity.findViewById(R.id.id_plan_remark)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.id_protocol_title)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.id_protocol_body)).getText().toString()};
    }

    @Test
    public void namedOfferShowsItsAgreementAndConfirmOpensSigning() {
        // The screen maps this offer name to the prototitle_3_99_sc and protocolbody_3_99_sc
        // agreement.
        HashMap<String, String> map = plan("定制终端购机送费（499/190）");
        OrderActivity activity = open(map);
        assertEquals("15500000001", ((TextView) activity.findViewById(R.id.id_phone_number)).getText().toString());
        String[] texts = agreement(activity);
        assertEquals("我已阅读并同意《购机送费合约协议》", texts[0]);
        assertEquals(activity.getString(R.string.prototitle_3_99_sc), texts[1]);
        assertEquals(activity.getString(R.string.protocolbody_3_99_sc), texts[2]);
        // The confirm button is click-throttled, so the click goes through TestSupport.click.
        TestSupport.click(activity.findViewById(R.id.id_button_confirm));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardSign_sc_gh.class.getName(), next.getComponent().getClassName());
        // Map equality compares contents, so the forwarded map must have exactly the same keys and
        // values, with nothing added or removed.
        assertEquals(map, next.getSerializableExtra("dinnerService"));
    }

    @Test
    public void otherOfferKeepsTheLayoutDefaults() {
        // An offer name with no mapping leaves the remark, title and body at their default
        // strings.
        OrderActivity activity = open(plan("分月返还话费包（190元）"));
        String[] texts = agreement(activity);
        assertEquals(activity.getString(R.string.plan_remark_default), texts[0]);
        assertEquals(activity.getString(R.string.protocol_default_title), texts[1]);
        assertEquals(activity.getString(R.string.protocol_default_body), texts[2]);
    }
}
