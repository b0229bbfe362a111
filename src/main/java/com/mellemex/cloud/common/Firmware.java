/*
 * Serves a firmware file as numbered 256-byte packets that are sent one at a time. getTotal counts
 * the packets, and GetData reopens the file on every call to read the packet at index.
 */
package com.mellemex.cloud.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class Firmware {
	private String filePath;
	public int packageLength = 0;
	private int index;
	private static int SEND_FIRMWARE_SIZE = 256;

	public Firmware(String file) {
		filePath = file;
		reset();
	}

	public void reset() {
		// Starting at -1 means the first GetData(true) reads packet 0.
		index = -1;
	}

	/**
	 * Rounds up: 600 bytes give 2 full packets plus 1 partial packet, so 3.
	 */
	public long getTotal() {
		File file = new File(filePath);
		long fileLength = file.length();
		long mod = fileLength % SEND_FIRMWARE_SIZE;
		long total = fileLength / SEND_FIRMWARE_SIZE;
		if (mod != 0) {
			total += 1;
		}
		return total;
	}

	/**
	 * Returns 1 for the last packet and 0 otherwise; passing next as false rereads the current
	 * packet. For a 600-byte file, packet 2 skips 512 bytes and reads 88 into packageLength.
	 */
	public byte GetData(Boolean next, byte[] data) {
		if (next) {
			index++;
		}
		byte result = 0;
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(filePath)))) {
			dis.skipBytes(index * SEND_FIRMWARE_SIZE);
			packageLength = dis.read(data, 0, SEND_FIRMWARE_SIZE);
			if (packageLength < SEND_FIRMWARE_SIZE || index + 1 >= getTotal()) {
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
