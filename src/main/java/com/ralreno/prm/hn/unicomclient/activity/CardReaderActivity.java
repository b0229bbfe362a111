/*
 * Base of the reader screens: each subclass only supplies the title. onCreate does the whole read
 * as soon as the screen is created, then either closes with the card or leaves the error on
 * screen.
 */
package com.ralreno.prm.hn.unicomclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import idreader.IdCardReader;

/**
 * Reads the ID card lying on the reader and returns it to CardReadWriteSelectActivity:
 * result code 11 with extra "data" = {"Name","CardNo","Activity","Address"}, where Activity is
 * the validity start and end run together (yyyyMMddyyyyMMdd, or yyyyMMdd长期). A reader error is
 * shown on the screen, which stays open; back returns no card.
 */
abstract class CardReaderActivity extends Activity {

    private final String readerName;

    CardReaderActivity(String readerName) {
        this.readerName = readerName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_activity);
        // Registered so that MyApplication.finishAllActivities can close this screen together with
        // the rest of the flow.
        MyApplication.getInstance().addActivity(this);
        ((TextView) findViewById(R.id.title_TextView)).setText(readerName);

        IdCardReader.Card card;
        try {
            card = IdCardReader.read(this);
        } catch (IdCardReader.ReaderException e) {
            ((TextView) findViewById(R.id.txt_reader_status)).setText(e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            // Returning before setResult leaves no result set, so the caller sees the same outcome
            // as when the user presses back.
            return;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("Name", card.name);
        fields.put("CardNo", card.idNumber);
        // Plain string concatenation, so a null part would be appended as the text null.
        fields.put("Activity", card.validFrom + card.validTo);
        fields.put("Address", card.address);
        Intent data = new Intent();
        data.putExtra("data", new JSONObject(fields).toString());
        setResult(11, data);
        finish();
    }
}
