/*
 * Card reader screen that differs from its siblings only by its title.
 */
package com.ralreno.prm.hn.unicomclient.activity;

/**
 * Reads the ID card on the reader of the reader dialog's "军一读取"; started with "loginTicket".
 */
public class JYreader extends CardReaderActivity {

    public JYreader() {
        super("军一读取");
    }
}
