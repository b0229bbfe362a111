/*
 * Shows the closing summary of the card-opening flow. onCreate reads the HashMap under the
 * "dinnerService" extra and builds one "label：value" line for each FIELDS key that has a non-blank
 * value, in FIELDS order. The completion button then closes every activity registered with
 * MyApplication. This screen is among them, because it registers itself on create.
 */
package com.elmerex.card;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;

import java.util.HashMap;

/**
 * End of the card-opening flow: shows the order carried in the "dinnerService" map and closes
 * the flow's screens.
 */
public class CardCompleteActivity extends AppCompatActivity {

    /** Map keys shown, in order, with their labels. */
    private static final String[][] FIELDS = {
            {"phoneNo", "手机号码"},
            {"offerDesc", "套餐"},
            {"cust_name", "客户姓名"},
            {"idCard", "证件号码"},
            {"fileUrl", "证件正面照"},
            {"back_img", "证件反面照"},
            {"hand_idCard_img", "手持证件照"},
            {"sign_img", "手写签名"},
            {"net_video", "视频"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_complete_activity);
        // Registered so that finishAllActivities below also closes this screen together with the
        // earlier steps.
        MyApplication.getInstance().addActivity(this);

        @SuppressWarnings("unchecked")
        HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
        StringBuilder info = new StringBuilder();
        if (params != null) {
            for (String[] field : FIELDS) {
                String value = params.get(field[0]);
                // Blank or missing values are skipped. For example, a map with only phoneNo gives
                // the single line "手机号码：…" with no leading newline, because a newline is added
                // only before later lines.
                if (value != null && value.trim().length() > 0) {
                    if (info.length() > 0) {
                        info.append('\n');
                    }
                    info.append(field[1]).append("：").append(value.trim());
                }
            }
        }
        // A null map, or one with no shown keys, falls back to a fixed completion message rather
        // than an empty view.
        if (info.length() == 0) {
            info.append("业务办理完成");
        }
        TextView infoView = (TextView) findViewById(R.id.txt_complete_info);
        infoView.setText(info.toString());

        Button complete = (Button) findViewById(R.id.btn_complete);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getInstance().finishAllActivities();
            }
        });
    }
}
