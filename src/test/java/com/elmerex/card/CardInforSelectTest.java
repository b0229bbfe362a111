/*
 * Robolectric test of offer selection. A number whose quick-open route lands on CardInforSelect
 * shows two offer buttons, and choosing one starts CardPackageOkActivity with that offer.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velrara.unicomclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardInforSelectTest extends ServerTest {

    @Test
    public void chosenOfferGoesToPackage() {
        Intent select = CardManualActivityTest.quickOpen("15500000002");
        assertEquals(CardInforSelect.class.getName(), select.getComponent().getClassName());
        CardInforSelect activity = Robolectric.buildActivity(CardInforSelect.class, select).setup().get();
        LinearLayout offers = activity.findViewById(R.id.item_container_add);
        assertEquals(2, offers.getChildCount());
        Button second = (Button) offers.getChildAt(1);
        assertEquals("畅享套餐59元", second.getText().toString());
        second.performClick();
        // The intent is read without waiting, so the click must start the next screen
        // synchronously.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardPackageOkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("90010002", next.getStringExtra("offeringId"));
        // Stored as a CharSequence extra, so toString is needed before comparing.
        assertEquals("畅享套餐59元", next.getCharSequenceExtra("offerDesc").toString());
        assertEquals("15500000002", next.getStringExtra("phoneNo"));
        // The offer JSON from the route is passed on unchanged.
        assertEquals(select.getStringExtra("mainOfferjson"), next.getStringExtra("mainOfferjson"));
    }
}
