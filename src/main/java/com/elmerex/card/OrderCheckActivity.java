/*
 * Looks up a marketing plan for a phone number and ID card number and, when the server accepts it,
 * opens OrderActivity with the results. onCreate reads the cookie, login number and channel from
 * the application object and calls requestToken, whose callback fills tokenMsg. The query button
 * checks both inputs and records them, with the login number and channel, in the shared params
 * map. It then calls queryMarketInfo, which adds the offer fields from the reply to the same map
 * and sends the map on under the key "dinnerService". Every failure ends in showMessage.
 */
package com.elmerex.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elmerex.card.other.Utils;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.net.ReqCallBack;

public class OrderCheckActivity extends AppCompatActivity {

    /**
     * Shared across queries. The click handler and a successful reply both write into it, and
     * HashMap.put replaces earlier values, so a second query overwrites the keys from the first
     * rather than adding duplicates.
     */
    public HashMap<String, String> params;
    public EditText phoneInput;
    public EditText idCardInput;
    public String session;
    public String phone, idCard;
    public GlobalApplication app;
    public String loginNo;
    public String channelId;
    /**
     * Set only by requestToken's success callback. It stays null until that reply arrives, and
     * queryMarketInfo sends whatever value it holds at call time.
     */
    public String tokenMsg;

    /*
     * @Param
     * @phone 手机号
     * @queryValue 为身份证号
     * */
    public static void startQuery(OrderCheckActivity activity, String phone, String queryValue) {
        // Forwards to the instance method; the static form adds no behaviour of its own.
        activity.queryMarketInfo(phone, queryValue);
    }


    /**
     * 查询营销计划接口
     */
    public final void queryMarketInfo(String phone, String queryValue) {
        // This is the request body. The shared params field is separate and is only written after
        // a successful reply.
        final HashMap<String, String> parms = new HashMap<>();
        parms.clear();
        parms.put("phoneNo", phone);
        parms.put("queryValue", queryValue);
        parms.put("tokenMsg", tokenMsg);
        parms.put("acceptFlag", "app");
        parms.put("queryType", "1");
        // The reply arrives through the callback, so this method returns before any result exists;
        // the session cookie read in onCreate goes with the request.
        RequestManager.getInstance(this).requestAsyn("business/optionalPackage/s9p96_queryMarketInfo.jspa", session, 1, parms, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result);
                    String msg = data.getString("msg").trim();
                    String retCode = data.getString("retCode").trim();
                    // Only the code "000000" counts as success. Any other code shows the server's
                    // msg text and leaves params unchanged.
                    if (retCode.equals("000000")) {
                        String str_data = data.getString("data");
                        // The data field holds a JSON object encoded as a string, so it is parsed
                        // a second time; orderedMainPack below is handled the same way.
                        JSONObject data_obj = new JSONObject(str_data);
                        //cust_id
                        String cust_id = data_obj.getString("cust_id");
                        //marketMoney
                        String marketMoney = data_obj.getString("marketMoney");
                        //prod_offer_id_mian
                        String orderedMainPack = data_obj.getString("orderedMainPack");
                        JSONObject orderedMainPack_obj = new JSONObject(orderedMainPack);
                        String prod_offer_id_mian = orderedMainPack_obj.getString("prod_offer_id");

                        String payFlag = data_obj.getString("payFlag");
                        // Only the first entry of optOfferList and the first entry of its
                        // offerList are read. An empty array, a missing key or a value of another
                        // type makes these calls throw, and the catch below turns that into an
                        // error dialog.
                        JSONArray optOfferList = (JSONArray) data_obj.get("optOfferList");
                        JSONArray offerList = (JSONArray) optOfferList.getJSONObject(0).get("offerList");
                        JSONObject offerlist_obj = offerList.getJSONObject(0);
                        String eff_end_date_offset = offerlist_obj.getString("eff_end_date_offset");
                        String end_date_offset_unit = offerlist_obj.getString("end_date_offset_unit");
                        //offer id
                        String prod_offer_id = offerlist_obj.getString("prod_offer_id");
                        String role_cd = offerlist_obj.getString("role_cd");
                        //offer name
                        String prod_offer_name = offerlist_obj.getString("prod_offer_name");
                        // Joins four offer fields with "|". For example, id 101, offset 12, unit 2
                        // and role 1 give "101|12|2|1".
                        String offerIds = prod_offer_id + "|" + eff_end_date_offset + "|" + end_date_offset_unit + "|" + role_cd;

                        params.put("cust_id", cust_id);
                        params.put("marketMoney", marketMoney);
                        params.put("prod_offer_id_mian", prod_offer_id_mian);
                        params.put("payFlag", payFlag);
                        params.put("prod_offer_name", prod_offer_name);
                        params.put("offerIds", offerIds);
                        params.put("token", tokenMsg);
                        Bundle bundle = new Bundle();
                        // The whole map travels as one Serializable extra, including phone,
                        // idcard, login_no and channel_id from the click handler.
                        bundle.putSerializable("dinnerService", params);
                        Intent intent = new Intent(OrderCheckActivity.this, OrderActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        showMessage(msg);
                    }
                } catch (Exception e) {
                    // Catches JSON errors and cast failures alike and shows the exception text
                    // together with a retry prompt.
                    showMessage(e.toString() + "网络错误，请重新再试！");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                showMessage(errorMsg);
            }
        });
    }

    /**
     * 刷新token
     */
    public final void requestToken() {
        // The token request carries no parameters beyond the session cookie.
        final HashMap<String, String> parms = new HashMap<>();
        parms.clear();
        RequestManager.getInstance(this).requestAsyn("user/token.jspa", session, 0, parms, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                // 领取到token
                try {
                    JSONObject data = new JSONObject(result);
                    // Stores the token for later queries. A reply without tokenMsg throws here and
                    // leaves the previous value in place.
                    tokenMsg = data.getString("tokenMsg");
                } catch (Exception e) {
                    showMessage(e.toString() + "网络错误，请重新再试！");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                showMessage(errorMsg + "\n请稍后再试！");
            }
        });
    }

    /**
     * 消息弹窗
     *
     * @param msg 消息内容
     */
    public void showMessage(String msg) {
        AlertDialog dialog = new AlertDialog.Builder(OrderCheckActivity.this).setIcon(
                R.drawable.warning).setTitle("消息提醒").setMessage(msg).setNegativeButton("关闭",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        // Not cancelable, so the back key or an outside tap does not dismiss the dialog; only the
        // close button does.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordercheck);
        // Registers with the shared MyApplication list, the same list that QRCode's back button
        // acts on through finishAllActivities.
        MyApplication.getInstance().addActivity(this);
        app = (GlobalApplication) getApplication();
        session = app.getStrCookie();
        loginNo = app.getLoginNo();
        channelId = app.getChannelId();//渠道编号
        params = new HashMap<>();
        TextView f_title = findViewById(R.id.f_title);
        f_title.setText("营销计划受理");
        // Started here so the token can arrive while the user fills in the form; nothing waits for
        // it before a query is sent.
        requestToken();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneInput = findViewById(R.id.phone);
        idCardInput = findViewById(R.id.idCard);
        Button buttonQuery = findViewById(R.id.query);
        buttonQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that Utils.isClickAllowed rejects are ignored without any message.
                if (Utils.isClickAllowed()) {
                    phone = phoneInput.getText().toString().trim();
                    idCard = idCardInput.getText().toString().trim();
                    // Both fields are trimmed first, so input made only of spaces counts as empty.
                    if (phone.isEmpty() || idCard.isEmpty()) {
                        showMessage("手机号和身份证号不能为空");
                    } else {
                        // These four keys are written before the request so that they reach
                        // OrderActivity together with the reply fields.
                        params.put("phone", phone);
                        params.put("idcard", idCard);
                        params.put("login_no", loginNo);
                        params.put("channel_id", channelId);
                        OrderCheckActivity.startQuery(OrderCheckActivity.this, phone, idCard);
                    }
                }
            }

        });
    }
}
