/*
 * Card reader screen that differs from its siblings only in its title.
 */
package com.ralreno.prm.hn.unicomclient.activity;

/**
 * Reads the ID card on the Bluetooth reader (the reader dialog's "信通读取").
 */
public class Blutoothreader extends CardReaderActivity {

    public Blutoothreader() {
        super("信通读取");
    }
}
