/*
 * Tests the three ID-card reader activities against a card placed as idcard_reader.json in the
 * app's external files folder, which they read during setup. When the card is present, each reader
 * finishes with result code 11 and returns the card's fields, renamed, in a JSON data extra. When
 * the file is missing, the screen stays open with a status text and returns no result.
 */
package com.ralreno.prm.hn.unicomclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.velrara.unicomclient.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CardReaderActivityTest {

    private static void placeCard(String json) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        FileOutputStream out = new FileOutputStream(new File(dir, "idcard_reader.json"));
        // UTF-8 keeps the Chinese name and address intact in the file.
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    private static Activity read(Class<? extends Activity> reader) {
        // setup runs create, start and resume, so each reader must act on the card by then.
        return Robolectric.buildActivity(reader).setup().get();
    }

    @Test
    public void eachReaderReturnsTheCardOnIt() throws Exception {
        placeCard("{\"name\":\"张三\",\"idNumber\":\"110105199003070017\",\"validFrom\":\"20150101\","
                + "\"validTo\":\"20350101\",\"address\":\"北京市朝阳区1号\"}");
        // One file serves all three readers, so reading it must leave it in place and unchanged.
        for (Class<? extends Activity> reader : new Class[]{Blutoothreader.class, SrReaderCard.class, JYreader.class}) {
            Activity activity = read(reader);
            assertEquals(11, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
            JSONObject data = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
            assertEquals("张三", data.getString("Name"));
            assertEquals("110105199003070017", data.getString("CardNo"));
            // Activity joins validFrom and validTo: 20150101 followed by 20350101.
            assertEquals("2015010120350101", data.getString("Activity"));
            assertEquals("北京市朝阳区1号", data.getString("Address"));
        }
    }

    @Test
    public void noCardIsShownAndNothingReturned() {
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "idcard_reader.json").delete();
        Activity activity = read(SrReaderCard.class);
        assertEquals("未检测到身份证", ((TextView) activity.findViewById(R.id.txt_reader_status)).getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        // RESULT_CANCELED is the code an activity reports when setResult was never called.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
