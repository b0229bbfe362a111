/*
 * Robolectric test of the completion screen: it shows the order summary, and its button closes the
 * whole flow.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CardCompleteActivityTest {

    @Test
    public void showsTheOrderAndEndsTheFlow() {
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("orderId", "30000001");
        hm.put("phoneNo", "15500000003");
        hm.put("offerDesc", "畅享套餐39元");
        hm.put("cust_name", "张三");
        hm.put("idCard", "110105199003070017");
        hm.put("hand_idCard_img", "http://127.0.0.1/files/1.jpg");
        Intent intent = new Intent().putExtra("dinnerService", hm);
        // An earlier screen of the flow is built first, with the same order, so the test can see
        // it finish too.
        CardImageActivity_H before = Robolectric.buildActivity(CardImageActivity_H.class, intent).setup().get();
        CardCompleteActivity activity = Robolectric.buildActivity(CardCompleteActivity.class, intent).setup().get();
        // HashMap order is undefined, so this fixed line order must come from the screen itself
        // and not from the map.
        assertEquals("手机号码：15500000003\n套餐：畅享套餐39元\n客户姓名：张三\n证件号码：110105199003070017\n"
                + "手持证件照：http://127.0.0.1/files/1.jpg",
                ((TextView) activity.findViewById(R.id.txt_complete_info)).getText().toString());
        activity.findViewById(R.id.btn_complete).performClick();
        // Both screens finish after one click, so the button ends the earlier screens of the flow
        // as well as its own.
        assertTrue(before.isFinishing());
        assertTrue(activity.isFinishing());
    }
}
