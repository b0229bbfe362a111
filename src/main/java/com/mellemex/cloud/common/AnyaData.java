/*
 * Slices payloads out of received byte frames, turns raw bytes into text, and maps two-digit codes
 * to names from szNation. Anya2 extracts the payload, hexBytesH2L and hexByes2String convert bytes
 * to strings, and GetNationName resolves codes.
 */
package com.mellemex.cloud.common;

import java.io.UnsupportedEncodingException;

public class AnyaData {
	public static final String[] szNation = { "解码错", "汉", "蒙古", "回", "藏", "维吾尔",
			"苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克",
			"傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜",
			"土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克",
			"怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春",
			"赫哲", "门巴", "珞巴", "基诺", "编码错", "其他", "外国血统" };
	public static final String[] szSex = { "未知", "男", "女", "未说明" };

	/**
	 * The payload length is big-endian in bytes 14 and 15, and the payload starts at byte 18;
	 * bytes 0x01 and 0x02 give 258 bytes. A frame too short for its stated length throws, which
	 * yields null.
	 */
	public static User Anya2(byte[] receivedbyte) {
		try {
			byte[] newbyte = new byte[(receivedbyte[11 + 3] & 0xFF) * 256
					+ (receivedbyte[11 + 4] & 0xFF)];
			for (int i = 0; i < newbyte.length; i++)
				newbyte[i] = receivedbyte[i + 11 + 7];
			return anayleData(newbyte);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An empty enc falls back to UTF-16BE; an unsupported encoding gives an empty string.
	 */
	public static String hexByes2String(byte[] data, String enc) {
		if ("".equals(enc)) {
			enc = "UTF-16BE";
		}
		try {
			return new String(data, enc);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Swaps each byte pair in place, e.g. {a,b,c,d} becomes {b,a,d,c}, and returns the same array.
	 * The length must be even.
	 */
	public static byte[] hexBytesH2L(byte[] tibtes) {
		byte high = 0;
		for (int i = 0; i < tibtes.length; i++) {
			if (i % 2 == 0) {
				high = tibtes[i];
				tibtes[i] = tibtes[i + 1];
			} else {
				tibtes[i] = high;
			}
		}
		return tibtes;
	}

	public static User anayleData(byte[] receiveByte) {
		return null;
	}

	/**
	 * Codes 02 to 08 are named explicitly, and 09 to 56 index szNation, so "12" yields
	 * szNation[12] with the suffix. Anything else, including non-digits, falls back to the final
	 * return.
	 */
	public static String GetNationName(String hex) {
		if (hex.equals("02")) {
			return "蒙古族";
		} else if (hex.equals("03")) {
			return "回族";
		} else if (hex.equals("04")) {
			return "藏族";
		} else if (hex.equals("05")) {
			return "维吾尔族";
		} else if (hex.equals("06")) {
			return "苗族";
		} else if (hex.equals("07")) {
			return "彝族";
		} else if (hex.equals("08")) {
			return "壮族";
		} else if (hex.matches("[0-9]{2}") && Integer.parseInt(hex) >= 9 && Integer.parseInt(hex) <= 56) {
			return szNation[Integer.parseInt(hex)] + "族";
		}
		return "汉族";
	}
}
