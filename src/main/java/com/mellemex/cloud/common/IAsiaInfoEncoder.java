/*
 * Contract for encrypting bytes with a mode and key, and decrypting them.
 */
package com.mellemex.cloud.common;

public interface  IAsiaInfoEncoder {
	byte[] encrypt(int mode,int key1, byte[] passwd);
	byte[] decrypt(byte[] passwd);

}
