/*
 * Runs a one-shot photo capture for an upload. On start it makes sure camera and storage-read
 * permissions are granted, hands off to the system camera, crops the shot to a square, and returns
 * the cropped file's path to the caller. Permission callbacks re-enter the same check, so a grant
 * resumes the flow and any denial closes the screen. imageUri and cropImageUri must be set before
 * the camera or crop intent is launched, because onActivityResult reads them back when each step
 * returns.
 */
package com.elmerex.card.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;

import java.io.File;

public class Popwindowsyes extends AppCompatActivity {
	/**
	 * The request codes only need to differ from each other so the two result callbacks can tell
	 * the steps apart.
	 */
	private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 0x04;
	private static final int CODE_RESULT_REQUEST = 0xa2;
	private static final int CODE_GALLERY_REQUEST = 0xa0;
	private static final int CODE_CAMERA_REQUEST = 0xa1;
	/**
	 * Crop output size in pixels; with the 1:1 aspect passed to the cropper the result is a 480 by
	 * 480 square.
	 */
	private static final int output_X = 480;
	private static final int output_Y = 480;
	private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 0x03;
	private Uri cropImageUri;
	private Uri imageUri;
	/**
	 * Both files have fixed names at the external storage root, so every capture and crop
	 * overwrites the previous one.
	 */
	private File fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/photo.jpg");
	private File fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
	private ImageView shangchuanimg;//上传图片的背景图

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colorset();
		setContentView(R.layout.card_activity_popwindowsyes);
		TextView uptxt=findViewById(R.id.title_TextView);
		uptxt.setText("上传手持证件正面照");
		gallery();
	}

	public void colorset() {
		//判断是否为5.0以上
		try {
			Window window = getWindow();
			// The flag must be set for setStatusBarColor to take effect, and that call exists only
			// from API 21, hence the guard; any failure is printed and the default bar colour
			// stays.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(getResources().getColor(R.color.main_f));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes any existing file of this name and recreates it empty; if that throws, the error is
	 * printed and the File is still returned. It returns null, with a toast, only when storage
	 * isn't mounted.
	 */
	private File getTempFile(String name) {
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			File imageFile = new File(Environment.getExternalStorageDirectory(), name);
			try {
				if (imageFile.exists()){
					imageFile.delete();
				}

				imageFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageFile;
		} else {
			Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();
			return null;
		}
	}

	public void gallery() {
		autoObtainCameraPermission();
	}

	private void autoObtainCameraPermission() {
		//判断是否有相机权限
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (hasSdcard()) {
				imageUri= Uri.fromFile(fileUri);
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
					imageUri= FileProvider.getUriForFile(Popwindowsyes.this, "com.velrara.unicomclient.fileprovider",fileUri);
				}
				PhotoUtils.takePicture(Popwindowsyes.this, imageUri, CODE_CAMERA_REQUEST);
			} else {
				ToastUtils.showShort(Popwindowsyes.this,"设备没有SD卡！");
			}
		} else {
			// The rationale check is true only after an earlier denial, so the toast shows on
			// repeat prompts; the request is sent either way.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				ToastUtils.showShort(Popwindowsyes.this,"您已经拒绝过一次");
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);//请求权限
		}
	}

	//请求Storage权限
	private void autoObtainStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST_CODE);
		}
		else{
			PhotoUtils.openPic(Popwindowsyes.this, CODE_GALLERY_REQUEST);//打开本地相册
		}
	}
	//权限申请的结果：授权后继续拍照或打开相册，拒绝则关闭界面
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Example: results {GRANTED, DENIED} leave granted false and the activity finishes; an
		// empty array from a cancelled dialog starts false and also finishes.
		boolean granted = grantResults.length > 0;// empty when the request was cancelled
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (!granted) {
			finish();
			return;
		}
		if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
			autoObtainCameraPermission();
		} else if (requestCode == STORAGE_PERMISSIONS_REQUEST_CODE) {
			autoObtainStoragePermission();
		}
	}

	//处理相册、拍照和裁剪的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CODE_GALLERY_REQUEST://打开相册
				if (hasSdcard()) {
					if (data != null) {
						cropImageUri = Uri.fromFile(fileCropUri);
						// The picked content URI is turned into a file path and back into a URI so
						// it can be rewrapped through FileProvider on API 24 and later.
						Uri newUri = Uri.parse(PhotoUtils.getPath(Popwindowsyes.this, data.getData()));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							newUri = FileProvider.getUriForFile(Popwindowsyes.this, "com.velrara.unicomclient.fileprovider", new File(newUri.getPath()));
						}
						PhotoUtils.cropImageUri(Popwindowsyes.this, newUri, cropImageUri, 1, 1, output_X, output_Y, CODE_RESULT_REQUEST);
					} else {
						finish();
					}
				} else {
					ToastUtils.showShort(Popwindowsyes.this,"设备没有SD卡！");
				}
				break;
			case CODE_CAMERA_REQUEST://照相机程序返回的
				if (resultCode==RESULT_OK){
					cropImageUri = Uri.fromFile(fileCropUri);
					PhotoUtils.cropImageUri(Popwindowsyes.this, imageUri, cropImageUri, 1, 1, output_X, output_Y, CODE_RESULT_REQUEST);
				}else{
					finish();
				}
				break;
			case CODE_RESULT_REQUEST:
				// A successful crop returns the cropped path under "data" and a non-OK crop
				// returns an empty string, both with result code 32; with no Intent the activity
				// finishes without setting a result.
				if (data != null) {
					if(resultCode==RESULT_OK){
						Intent newdata=new Intent();
						newdata.putExtra("data",PhotoClipperUtil.getPath(this, cropImageUri));
						setResult(32,newdata);
						finish();
					}else{
						Intent newdata=new Intent();
						newdata.putExtra("data","");
						setResult(32,newdata);
						finish();
					}
				}
				else{
					finish();
				}
				break;
			default:
				finish();
				break;
		}
	}
	/**
	 * check sd card
	 *
	 * @return boolean result
	 */
	public static boolean hasSdcard() {
		// Comparing from the constant side makes a null state yield false instead of throwing.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

}
