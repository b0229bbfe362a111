/*
 * Tests Popwindowsyes, which takes a photo, crops it and returns the cropped file's path.
 * takePhoto answers the camera request the activity starts during setup by writing the photo where
 * the request points, and returns the crop request that follows. Each test then answers the crop
 * and reads the outcome through returnedPath. setUp grants the permissions, and one test denies
 * them first.
 */
package com.elmerex.card.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elmerex.card.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PopwindowsyesTest {

    /**
     * Camera output goes through this content URI, whose external_root path maps to the external
     * storage root that file() uses; the crop output is a plain file URI instead.
     */
    private static final String PROVIDER = "content://com.velrara.unicomclient.fileprovider/external_root/";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions already granted, the activity skips its permission request and
        // starts the camera during setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        TestSupport.mountStorage();
    }

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** What the camera, gallery or crop app writes. */
    private static void writeJpeg(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Answers the camera; returns the crop request it leads to. */
    private static Intent takePhoto(Popwindowsyes activity) throws Exception {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.parse(PROVIDER + "photo.jpg"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeJpeg(file("photo.jpg"));
        // The result data is null, so the activity has to take the photo from the output URI it
        // supplied.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(file("crop_photo.jpg")), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        return crop;
    }

    private static String returnedPath(Activity activity) {
        // Success and failure both end with this result code and a finishing activity; only the
        // data string differs.
        assertEquals(32, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getStringExtra("data");
    }

    @Test
    public void photoIsCroppedAndItsPathReturned() throws Exception {
        Popwindowsyes activity = Robolectric.buildActivity(Popwindowsyes.class).setup().get();
        Intent crop = takePhoto(activity);
        // The crop must read the same content URI that the camera wrote to.
        assertEquals(Uri.parse(PROVIDER + "photo.jpg"), crop.getData());
        writeJpeg(file("crop_photo.jpg"));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(file("crop_photo.jpg").getPath(), returnedPath(activity));
    }

    @Test
    public void cameraOpensOncePermissionIsGranted() throws Exception {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        Popwindowsyes activity = Robolectric.buildActivity(Popwindowsyes.class).setup().get();
        // Robolectric records the permission request as an activity started for a result; taking
        // it off the queue here lets takePhoto find the camera request next.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The result is delivered by hand, with request code 0x03 and both permissions granted;
        // the activity must answer it by starting the camera.
        activity.onRequestPermissionsResult(0x03, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        takePhoto(activity);
    }

    @Test
    public void failedCropReturnsEmptyPath() throws Exception {
        Popwindowsyes activity = Robolectric.buildActivity(Popwindowsyes.class).setup().get();
        shadowOf(activity).receiveResult(takePhoto(activity), Activity.RESULT_CANCELED, new Intent());
        assertEquals("", returnedPath(activity));
        activity = Robolectric.buildActivity(Popwindowsyes.class).setup().get();
        // An OK result with no crop file written still yields an empty path, so the outcome
        // follows whether the crop file exists, not the result code.
        shadowOf(activity).receiveResult(takePhoto(activity), Activity.RESULT_OK, new Intent());
        assertEquals("", returnedPath(activity));
    }
}
