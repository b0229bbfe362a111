/*
 * Stores app data on disk. It copies bundled assets into internal storage and keeps pictures and
 * serialized User records under an app directory on external storage, split into offline and
 * online subdirectories. savePicture and SaveUser write there, getBitmap and getUser read back by
 * name or id, and getHistory lists what both directories hold. Every external-storage method
 * returns false or null when storage is not mounted. The write and list paths create missing
 * directories one level at a time, because mkdir makes no parent directories.
 */
package com.mellemex.cloud.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * Walks the asset tree recursively: an entry whose own listing is empty is treated as a file
	 * and copied, and anything else is descended into. Each target directory is created before its
	 * children are copied.
	 */
	public static void copyAssetDirToFiles(Context context, String dirName)
			throws IOException {
		File dir = new File(context.getFilesDir() + "/" + dirName);
		if (!dir.exists())
			dir.mkdir();
		AssetManager am = context.getAssets();
		String[] fileList = am.list(dirName);
		for (String file : fileList) {
			String temp = dirName + '/' + file;
			Log.e(TAG, "src Path" + temp);
			if (am.list(temp).length == 0) {
				FileUtils.copyAssetFileToFiles(context, temp);
			} else {
				FileUtils.copyAssetDirToFiles(context, temp);
			}
		}
	}

	/**
	 * Copy the asset file to the application's filesystem unless it already
	 * exists there.
	 * 
	 * @param context
	 *            the application context.
	 * @param filename
	 *            the filename.
	 * @throws IOException
	 */

	public static void copyAssetFileToFiles(Context context, String filename)
			throws IOException {
		File dstFile = new File(context.getFilesDir() + "/" + filename);
		// An existing copy is never overwritten, so an asset that changes later stays at its old
		// contents.
		if (dstFile.exists())
			return;
		Log.e(TAG, "dst Path" + dstFile.getAbsolutePath());
		dstFile.createNewFile();
		FileOutputStream out = new FileOutputStream(dstFile);
		InputStream is = context.getAssets().open(filename);
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1)
			out.write(buffer, 0, len);
		is.close();
		out.close();
		return;
	}

	/**
	 * Writes <external>/com.mellemex.reader/offline/<name>.png as lossless PNG, replacing any
	 * earlier file of that name. Returns true only when the whole write succeeded.
	 */
	public static boolean savePicture(String name, Bitmap bitmap) {
		boolean result = false;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String appPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			appPath += "/" + "com.mellemex.reader";
			new File(appPath).mkdir();
			appPath += "/" + "offline";
			File picturePath = new File(appPath);
			picturePath.mkdir();
			File file = new File(picturePath + "/" + name + ".png");
			try {
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Unlike savePicture, this adds no extension, so name must be the full file name, such as the
	 * entries getHistory(false) returns. Returns null if storage is unmounted or the file cannot
	 * be decoded.
	 */
	public static Bitmap getBitmap(String name) {
		Bitmap bitmap = null;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String appPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			appPath += "/" + "com.mellemex.reader";
			appPath += "/" + "offline";
			appPath += "/" + name;

			try {
				bitmap = BitmapFactory.decodeFile(appPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * The file is named by user.id alone, so saving a user with the same id replaces the earlier
	 * record. Any failure returns false.
	 */
	public static boolean SaveUser(User user) {
		boolean result = false;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String appPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			appPath += "/" + "com.mellemex.reader";
			new File(appPath).mkdir();
			appPath += "/" + "online";
			File usersPath = new File(appPath);
			usersPath.mkdir();
			File file = new File(usersPath + "/" + user.id);
			FileOutputStream fos = null;
			try {
				file.createNewFile();
				fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(user);
				oos.flush();
				oos.close();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Reads back the record SaveUser wrote for this id. A missing file, a foreign class or a
	 * failed read all give null.
	 */
	public static User getUser(String id) {
		User user = null;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			path += "/" + "com.mellemex.reader";
			path += "/" + "online";
			path += "/" + id;
			File file = new File(path);
			FileInputStream fis = null;
			try {

				fis = new FileInputStream(file);
				// Only what SaveUser writes is resolved: the User and its byte[] fields.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!desc.getName().equals(User.class.getName())
								&& !desc.getName().equals(byte[].class.getName()))
							throw new InvalidClassException(desc.getName());
						return super.resolveClass(desc);
					}
				};
				User readUser = (User) ois.readObject();
				ois.close();
				user = readUser;

			} catch (Exception e) {

				e.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return user;
	}

	/**
	 * 
	 * @return the names of the saved online and offline entries, or null if
	 *         neither could be listed
	 */
	public static List<String> getHistory() {
		List<String> listOnline = getHistory(true);
		List<String> listOffline = getHistory(false);
		List<String> list = null;
		// The combined list exists only if at least one side could be listed. It is a fresh
		// ArrayList, so unlike the fixed-size per-directory lists it can be changed.
		if (listOnline != null || listOffline != null) {
			list = new ArrayList<String>();
		}
		if (listOnline != null) {
			list.addAll(listOnline);
		}
		if (listOffline != null) {
			list.addAll(listOffline);
		}
		return list;

	}

	/**
	 * Entries are plain file names, e.g. "42" online and "42.png" offline. The directory is
	 * created if missing, so an empty directory gives an empty list, while a listing failure gives
	 * null.
	 */
	public static List<String> getHistory(boolean isOnline) {
		List<String> list = null;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			try {
				String appPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				appPath += "/" + "com.mellemex.reader";
				new File(appPath).mkdir();
				if (isOnline) {
					appPath += "/" + "online";
				} else {
					appPath += "/" + "offline";
				}
				File path = new File(appPath);
				path.mkdir();
				list = Arrays.asList(path.list());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return list;
	}
}
