/*
 * Stand-in for the ID-card readers of the reader screens (Blutoothreader, SrReaderCard, JYreader):
 * the Bluetooth, serial-port and OTG second-generation ID-card readers and their vendor SDKs,
 * which cannot be had here.
 *
 * The card lying on the reader is the UTF-8 file "idcard_reader.json" in the app's external files
 * directory, new File(context.getExternalFilesDir(null), "idcard_reader.json")
 * (on a device: Android/data/com.velrara.unicomclient/files/idcard_reader.json), holding
 *   {"name":"...","idNumber":"...","validFrom":"yyyyMMdd","validTo":"yyyyMMdd","address":"..."}
 * where validTo may also be "长期" (no end date). No file means no card on the reader
 * ("未检测到身份证"); a file that cannot be read, is no JSON, or lacks a field or a well-formed date
 * is a reader error ("读卡失败：...").
 */
package idreader;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IdCardReader {

    public static final String CARD_FILE = "idcard_reader.json";

    private IdCardReader() {
    }

    /** Reads the card lying on the reader. */
    public static Card read(Context context) throws ReaderException {
        File dir = context.getExternalFilesDir(null);
        File file = dir == null ? null : new File(dir, CARD_FILE);
        if (file == null || !file.exists()) {
            throw new ReaderException("未检测到身份证");
        }
        JSONObject json;
        try {
            json = new JSONObject(readText(file));
        } catch (IOException e) {
            throw new ReaderException("读卡失败：" + e.getMessage());
        } catch (JSONException e) {
            throw new ReaderException("读卡失败：无法识别的身份证信息");
        }
        Card card = new Card(field(json, "name"), field(json, "idNumber"), field(json, "validFrom"),
                field(json, "validTo"), field(json, "address"));
        if (!card.validFrom.matches("\\d{8}") || !(card.validTo.matches("\\d{8}") || card.validTo.equals("长期"))) {
            throw new ReaderException("读卡失败：有效期限不完整");
        }
        return card;
    }

    private static String field(JSONObject json, String name) throws ReaderException {
        String value = json.isNull(name) ? "" : json.optString(name).trim();
        if (value.isEmpty()) {
            throw new ReaderException("读卡失败：身份证信息不完整（" + name + "）");
        }
        return value;
    }

    private static String readText(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /** What the reader reads from the card's chip. */
    public static final class Card {
        public final String name;
        public final String idNumber;
        /** yyyyMMdd */
        public final String validFrom;
        /** yyyyMMdd or "长期" */
        public final String validTo;
        public final String address;

        Card(String name, String idNumber, String validFrom, String validTo, String address) {
            this.name = name;
            this.idNumber = idNumber;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.address = address;
        }
    }

    /** A reader error; its message is the text to show. */
    public static final class ReaderException extends Exception {
        ReaderException(String message) {
            super(message);
        }
    }
}
