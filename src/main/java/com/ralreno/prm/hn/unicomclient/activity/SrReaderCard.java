/*
 * Reader screen whose title alone sets it apart from the other readers.
 */
package com.ralreno.prm.hn.unicomclient.activity;

/**
 * Reads the ID card on the reader of the reader dialog's "森锐读取"; started with "loginTicket".
 */
public class SrReaderCard extends CardReaderActivity {

    public SrReaderCard() {
        super("森锐读取");
    }
}
