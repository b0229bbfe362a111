/*
 * Wraps the IDCReaderSDK photo decoder. InitDecoder copies the wltlib asset directory into app
 * storage and initialises the SDK on that directory. getBitmap decodes raw photo data and loads
 * the resulting zp.bmp from the same directory, so InitDecoder has to succeed first.
 */
package com.renrazo.android.IDCReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.mellemex.cloud.common.FileUtils;

import java.io.IOException;

public class BitmapDecoder {
	private static final String TAG="BitmapDecoder";
	//解码库授权数据,需填入实际授权值
	public final static byte[] licdata={0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	public static final String DirName="wltlib";

	public static boolean InitDecoder(Context context) {
		String base_dir = context.getFilesDir() + "/" + DirName;
		try {
			/*获取wltlib目录下文件,复制到需要的目录*/
			FileUtils.copyAssetDirToFiles(context, DirName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		int authRet = 0;
		authRet = IDCReaderSDK.wltInit(base_dir);
		if (authRet == 0) {
			Log.e(TAG,  "Main wltInit success");
			return true;
		} else {
			Log.e(TAG,  "Main wltInit failed");
			return false;
		}
	}
    public static Bitmap getBitmap(Context context,byte[] wltdata){
		String strbmpPath = context.getFilesDir() + "/" + DirName + "/zp.bmp";
		int ret = IDCReaderSDK.wltGetBMP(wltdata, licdata);
		Log.e(TAG,  "wltGetBMP ret = " + ret);
		// Only a return value of 1 counts as success. The image is then read back from zp.bmp in
		// the wltlib directory, and any other value yields null.
		if (ret == 1){
			return BitmapFactory.decodeFile(strbmpPath);
		}
		return null;
    }
}
