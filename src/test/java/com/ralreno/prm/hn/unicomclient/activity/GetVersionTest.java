/*
 * Checks that GetVersion, given a last known GPS fix, finishes with result code 12 and a data JSON
 * holding the version code and the fix's coordinates. It also checks that the same values are
 * stored on GlobalApplication.
 */
package com.ralreno.prm.hn.unicomclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location and version for a caller. */
@RunWith(RobolectricTestRunner.class)
public class GetVersionTest {

    @Test
    public void oneFixIsStoredAndReturned() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.129112);
        fix.setLongitude(113.264385);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Clearing the stored version first shows that the activity sets it anew.
        app.setVersioncode(null);

        GetVersion activity = Robolectric.buildActivity(GetVersion.class).setup().get();
        // Work posted to the main Looper during setup runs here, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(12, shadowOf(activity).getResultCode());
        JSONObject data = JSONObject.parseObject(shadowOf(activity).getResultIntent().getStringExtra("data"));
        assertEquals("1.0", data.getString("code"));
        // A delta of 0 means the coordinates arrive exactly as the fix gave them, with no
        // conversion.
        assertEquals(23.129112, data.getDoubleValue("latitude"), 0);
        assertEquals(113.264385, data.getDoubleValue("longitude"), 0);
        // The coordinates are stored as text, with every digit of the fix kept.
        assertEquals("23.129112", app.getLatitude());
        assertEquals("113.264385", app.getLongitude());
        assertEquals("1.0", app.getVersioncode());
    }
}
