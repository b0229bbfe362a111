/*
 * Runs a barcode scan one preview frame at a time. The constructor sets up the reader, starts the
 * decode thread and asks CameraManager for the first frame, addressed to decodeHandler as DECODE.
 * decode then runs on that thread and posts DECODE_SUCCEEDED or DECODE_FAILED back to this handler
 * on the main looper. A failure asks for the next frame, so only one frame is in flight at a time.
 * A success or quitSynchronously clears running, and every message that still arrives after that
 * is dropped.
 */
package com.elmerex.card.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elmerex.card.MipcaActivityCapture;
import com.elmerex.card.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan of MipcaActivityCapture: asks the camera for one preview frame at a time, decodes
 * it on a background thread and, on the main thread, either hands the result to
 * {@code activity.handleDecode(Result, Bitmap)} or asks for the next frame.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * DECODE goes to decodeHandler; the other two codes come back to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private final MipcaActivityCapture activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean running;

    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats,
            String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;

        Vector<BarcodeFormat> formats = decodeFormats;
        // A null or empty list falls back to the eleven formats below, so the hints never carry an
        // empty format list.
        if (formats == null || formats.isEmpty()) {
            formats = new Vector<BarcodeFormat>();
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.RSS_14);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.ITF);
            formats.add(BarcodeFormat.CODABAR);
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        // The thread is started first because getLooper has no looper to return until the thread
        // runs.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    // Reads the frame bytes from obj and the width and height from arg1 and arg2.
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // Set before the first frame request, because a result that arrives while running is false
        // is discarded.
        running = true;
        CameraManager.get().startPreview();
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            // Cleared before the hand-off, so a second success already in the queue cannot reach
            // handleDecode.
            running = false;
            Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
            activity.handleDecode((Result) message.obj, barcode);
        } else if (message.what == DECODE_FAILED) {
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void quitSynchronously() {
        running = false;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            // Waits at most half a second. A decode that outlasts this may still post, but running
            // is already false, so its message is ignored.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops results that were queued before the thread stopped.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    /** Decode thread: the frame as delivered, then turned a quarter (a portrait-held barcode). */
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = null;
        Result result = null;
        // Only the first width*height bytes, the luminance plane, are read. A null, zero-sized or
        // short buffer skips decoding and is reported as a failure.
        if (data != null && width > 0 && height > 0 && data.length >= width * height) {
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = decode(source);
            if (result == null) {
                // Turns the frame a quarter clockwise: pixel (x, y) lands in row x, column
                // height-1-y of an image height pixels wide. With width 4 and height 2, pixel (3,
                // 1) goes to index 3*2+0 = 6, which is row 3, column 0.
                byte[] rotated = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotated[x * height + height - 1 - y] = data[y * width + x];
                    }
                }
                source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
                result = decode(source);
            }
        }
        if (result == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        Message message = obtainMessage(DECODE_SUCCEEDED, result);
        Bundle bundle = new Bundle();
        // The thumbnail comes from whichever source decoded, so a match found after rotation gives
        // a rotated thumbnail.
        bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(),
                source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
        message.setData(bundle);
        message.sendToTarget();
    }

    private Result decode(PlanarYUVLuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Runs on success and on failure, so reader state from one frame never carries into
            // the next.
            reader.reset();
        }
    }
}
