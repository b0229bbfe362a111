/*
 * Shows an image passed as a Base64 string in the "preview" extra. The string is decoded into a
 * bitmap and turned a quarter turn by rotateBitmap before display, and the back button only closes
 * this screen.
 */
package com.elmerex.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Preview extends Activity {

    public ImageView previewView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);

        TextView f_title = (TextView) findViewById(R.id.f_title);
        f_title.setText("预览");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        previewView = (ImageView) findViewById(R.id.preview_view);
        Intent intent = getIntent();
        // The extra is required. With no extras, or no "preview" key, this chain fails with an
        // exception.
        String pstr = (String) intent.getExtras().get("preview");
        byte[] byt = Base64.decode(pstr, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(byt, 0, byt.length);
        previewView.setImageBitmap(rotateBitmap(bitmap, 90));
    }

    /**
     * Draws origin onto a new bitmap with swapped dimensions, height by width. It uses a rotation
     * about the image centre, followed by a shift that moves the rotated image into the new
     * bounds.
     */
    public Bitmap rotateBitmap(Bitmap origin, int alpha) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(alpha, width / (float) 2, height / (float) 2);
        float translateX = 0;
        float translateY = 0;
        // For 90 the target offset is (height, 0); any other angle uses (height, width).
        if (alpha == 90) {
            translateX = height;
        } else {
            translateY = width;
            translateX = height;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        // values[2] and values[5] are the translation the rotation left behind, so shifting by the
        // target minus these makes the final translation equal the target. For a 400x300 image at
        // 90, rotating about (200,150) leaves (350,-50) and the shift is (-50,50). A point (x,y)
        // then lands at (300-y, x), filling the 300x400 output.
        matrix.postTranslate((translateX - values[2]), (translateY - values[5]));
        Bitmap rotatedBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(rotatedBitmap);
        canvas.drawBitmap(origin, matrix, paint);
        return rotatedBitmap;
    }
}
