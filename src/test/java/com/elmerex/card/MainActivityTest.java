/*
 * Tests MainActivity: on start it records one trace with the module code and owner number, and it
 * stays open even when the trace fails. gated turns on the GPS gate in the app config, grants the
 * camera, sets the last known GPS fix, starts the screen and waits for its start trace. A fix
 * inside the radius lets both scan and quick open start. No fix refuses the scan with an alert,
 * and a fix outside the radius refuses quick open.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.velrara.unicomclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    @Test
    public void startRecordsTraceAndStaysOpen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
        Map<String, String> trace = server.traces().get(0);
        assertTrue(trace.get("op_action_info").contains("\"模块代码\": \"9p9a\""));
        assertTrue(trace.get("phone_owner").contains("\"机主号码\": \"18600000000\""));
        TestSupport.settle();
        // No dialog at all may appear after a successful start.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(controller.get().isFinishing());
        // After settling there is still only one trace, so the start records no second one.
        assertEquals(1, server.traces().size());
    }

    @Test
    public void fixInsideRadiusOpensScanAndQuickOpen() {
        // The fix is about 0.00089° of latitude (about 99 m) and 0.0056° of longitude (about 575 m
        // at this latitude) from the origin, roughly 580 m away, well inside the 5000 m radius.
        MainActivity activity = gated(fix(23.13000012345678, 113.27000087654321)); // as the location service gives it
        TestSupport.click(activity.findViewById(R.id.sign_in_button));
        // The scan is started for result, which is possible because gated granted the camera
        // permission.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        TestSupport.click(activity.findViewById(R.id.fast_position));
        assertEquals(CardManualActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedTraceLeavesScreenOpen() {
        // With the server stopped the start trace fails, and the screen shows an alert instead.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button must close the alert without finishing the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noFixRefusesScan() {
        MainActivity activity = gated(null);
        TestSupport.click(activity.findViewById(R.id.sign_in_button));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(message().startsWith("没有获取到有效定位信息"));
    }

    @Test
    public void fixOutsideRadiusRefusesQuickOpen() {
        // 0.1° of latitude is about 11.1 km, more than twice the radius.
        MainActivity activity = gated(fix(23.229112, 113.264385)); // about 11 km north of the origin
        TestSupport.click(activity.findViewById(R.id.fast_position));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("当前位置不在配置的开户区域内！", message());
    }

    /** MainActivity with the GPS gate on (origin 23.129112, 113.264385, radius 5000 m) and the device's fix. */
    private MainActivity gated(Location fix) {
        // The gate settings are strings on the app object, and is_gps "1" switches the check on.
        app.setIs_gps("1");
        app.setOriglatitude("23.129112");
        app.setOriglongitude("113.264385");
        app.setRadiusgps("5000");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A null fix leaves the GPS provider without a last known location, which is the no-fix
        // case.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the start trace means the screen's startup request has finished before the
        // test clicks.
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
        return activity;
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The alert must still be showing, not merely have been created.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
