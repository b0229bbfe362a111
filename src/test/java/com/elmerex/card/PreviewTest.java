/*
 * Checks that the preview screen decodes a Base64 PNG passed under "preview" and shows it turned a
 * quarter turn clockwise. An 80x40 image must come out 40x80. The default graphics shadows paint
 * no pixels, so the rotation is checked through the matrix recorded in the bitmap's description.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Test
    public void showsTheImageTurnedClockwise() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Base64.DEFAULT breaks the output into lines, so the screen has to accept encoded text
        // that contains line breaks.
        Intent intent = new Intent().putExtra("preview", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        Preview activity = Robolectric.buildActivity(Preview.class, intent).setup().get();
        // previewView is read directly, and its drawable must be a BitmapDrawable for the cast to
        // succeed.
        Bitmap shown = ((BitmapDrawable) activity.previewView.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(80, shown.getHeight());
        // Rotating by 90 degrees about the centre (40, 20), then moving by (-20, 20), takes (x, y)
        // to (40 - y, x): turned clockwise and lying inside the 40 x 80 picture.
        assertTrue(shadowOf(shown).getDescription().endsWith(
                "transformed by Matrix[pre=[], set={rotate=90.0 40.0 20.0}, post=[translate -20.0 20.0]]"));
    }
}
