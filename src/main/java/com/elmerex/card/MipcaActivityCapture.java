/*
 * Scans a SIM card barcode with the camera, checks that the decoded text has a plausible length,
 * and looks the number up on the server before moving to the next card screen. The camera starts
 * from onResume or from the surface callback, whichever comes last. A successful decode then
 * arrives in handleDecode, which stores the number in ICCID and reveals the confirm button.
 * Pressing that button calls databinding, whose server reply picks one of three follow-up
 * activities or an error alert. Every alert closes the screen when dismissed, and failed replies
 * are also reported to a trace endpoint through sendDataToled.
 */
package com.elmerex.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.custom.DrawHookView;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.zxing.camera.CameraManager;
import com.elmerex.card.zxing.decoding.CaptureActivityHandler;
import com.elmerex.card.zxing.decoding.InactivityTimer;
import com.elmerex.card.zxing.view.ViewfinderView;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity opens the camera and does the actual scanning on a background thread. It draws a viewfinder to help the user place the barcode correctly,
 * shows feedback as the image processing is happening, and then overlays the results when a scan is successful.
 * 
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether
	 * the camera can be opened at once or must wait for the surface callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	/**
	 * Declared playback volume for the beep, on a 0.0 to 1.0 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Kept as a field and filled only on the 100007 reply; it is passed as a Serializable extra,
	 * which works because HashMap implements Serializable.
	 */
	Map<String, String> publichm = new HashMap<String, String>();

	GlobalApplication myApp;
	String strCookie;

	private Dialog mDialog;
	/**
	 * Null until handleDecode accepts a scan, so the confirm button sends whatever was last
	 * accepted.
	 */
	String ICCID;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the window flags are in place before the layout is
		// attached.
		colorset();
		setContentView(R.layout.card_activity_capture);

		MyApplication.getInstance().addActivity(this);
		myApp = (GlobalApplication) getApplication();
		strCookie = myApp.getStrCookie();

		// The camera manager must be initialised here, before onResume calls initCamera, which
		// uses CameraManager.get().
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		((TextView) findViewById(R.id.title_TextView)).setText("扫描条形码");

		((ImageView) findViewById(R.id.imageViewBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		((Button) findViewById(R.id.btnheand)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				databinding(ICCID);

			}
		});
	}

	/**
	 * Posts the scanned number with opCode 9p9a and branches on the trimmed retCode. 000000 goes
	 * on to jsonOpration, 100007 copies fields of the nested data object into publichm and opens
	 * the read/write selection screen, and any other code shows the server's msg. A missing key
	 * makes getString throw, which lands in the catch and shows the generic failure alert.
	 */
	public void databinding(String ICCID) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.clear();
		hm.put("acceptFlag", "app");
		hm.put("opCode", "9p9a");
		hm.put("simNo", ICCID);

		RequestManager.getInstance(MipcaActivityCapture.this).requestAsyn("app/business/s9p9a_checkAndQueryInfo.jspa", strCookie, 1, hm, new ReqCallBack<String>() {
			@Override
			public void onReqSuccess(String result) {
				try {
					JSONObject json2 = new JSONObject(result);
					if (json2.getString("retCode").trim().equals("000000")) {
						DialogCust.closeDialog(mDialog);
						jsonOpration(result);

					} else if (json2.getString("retCode").trim().equals("100007")) {
						String data = json2.getString("data");
						JSONObject jsonData = new JSONObject(data);

						String prodOfferId = jsonData.getString("prodOfferId");
						String loginNo = jsonData.getString("loginNo");
						String phoneNo = jsonData.getString("phoneNo");
						String groupId = jsonData.getString("groupId");
						String orderId = jsonData.getString("orderId");
						String lanId = jsonData.getString("lanId");
						String tranOpAccept = jsonData.getString("tranOpAccept");
						String prodOfferName = jsonData.getString("prodOfferName");
						String dinnerPageShow2 = jsonData.getString("dinnerPageShow2");
						String prefee = jsonData.getString("prefee");

						// The scanned number is stored under uimNum, while the remaining keys
						// mirror the server fields, except that prodOfferName is renamed to
						// offerDesc.
						publichm.put("uimNum", ICCID);
						publichm.put("prodOfferId", prodOfferId);
						publichm.put("loginNo", loginNo);
						publichm.put("phoneNo", phoneNo);
						publichm.put("groupId", groupId);
						publichm.put("orderId", orderId);
						publichm.put("lanId", lanId);
						publichm.put("tranOpAccept", tranOpAccept);
						publichm.put("offerDesc", prodOfferName);
						publichm.put("dinnerPageShow2", dinnerPageShow2);
						publichm.put("prefee", prefee);

						Intent intent = new Intent(MipcaActivityCapture.this, CardReadWriteSelectActivity.class);

						intent.putExtra("dinnerService", (Serializable) publichm);
						startActivity(intent);
						// Finishing here removes the scanner from the back stack, so returning
						// from the next screen does not reopen the camera.
						MipcaActivityCapture.this.finish();
					} else {
						DialogCust.closeDialog(mDialog);
						showAlertDialog(json2.getString("msg"));
					}
				} catch (Exception e) {
					// A parse failure or a missing field is reported to the trace endpoint before
					// the user is told; closing the alert closes the screen.
					sendDataToled(myApp, "扫码匹配", "扫码匹配数据获取失败1" + e.toString());
					showAlertDialog("数据获取失败，请重新再试！");
				}
			}

			@Override
			public void onReqFailed(String errorMsg) {
				showAlertDialog(errorMsg);
			}
		});
	}
	
	/**
	 * The data field holds JSON text that is parsed a second time. When mainOfferQryOuts has more
	 * than one entry, for example 2, the user is sent to CardInforSelect to choose. With 0 or 1
	 * entries, the single offer's id and description go straight to CardPackageOkActivity. The
	 * full raw reply is forwarded in both cases.
	 */
	public void jsonOpration(String result) {
		try {
			JSONObject jsonTop;
			jsonTop = new JSONObject(result);
			
			String data = jsonTop.getString("data");
			
			JSONObject json = new JSONObject(data);
			JSONArray mainOfferQryOuts = json.getJSONArray("mainOfferQryOuts");

			String phoneNo = json.getString("phoneNo");
			String offerDesc = json.getString("offerDesc");
			String offeringId = json.getString("offeringId");

			if (mainOfferQryOuts.length() > 1) {
				Intent intent = new Intent(MipcaActivityCapture.this, CardInforSelect.class);
				intent.putExtra("mainOfferjson", result);
				intent.putExtra("phoneNo", phoneNo.trim());
				startActivity(intent);
				MipcaActivityCapture.this.finish();
			} else {
				Intent intent = new Intent(MipcaActivityCapture.this, CardPackageOkActivity.class);
				intent.putExtra("phoneNo", phoneNo.trim());
				intent.putExtra("mainOfferjson", result);
				intent.putExtra("offeringId", offeringId.trim());
				intent.putExtra("offerDesc", offerDesc.trim());
				startActivity(intent);
				MipcaActivityCapture.this.finish();
			}
		} catch (Exception e) {
			showAlertDialog("数据获取失败，请重新再试！");
		}
	}
	
	/**
	 * 发送log日志到服务器
	 *
	 * 操作功能模块	string
	错误信息 	string
	 */
	private void sendDataToled(final GlobalApplication myApp,final String funcModule,final String error) {
		String phone_owner = "{\n" +
				"\t\"品牌\": \""+ Build.BRAND+"\",\n" +
				"\t\"型号\": \""+ Build.MODEL+"\",\n" +
				"\t\"andriod系统版本\": \""+Build.VERSION.RELEASE+"\",\n" +
				"\t\"手机生产厂商\": \""+Build.MANUFACTURER+"\",\n" +
				"\t\"手机唯一标示\": \""+Build.SERIAL+"\",\n" +
				"\t\"API版本\": \""+Build.VERSION.SDK_INT+"\",\n" +
				"\t\"机主号码\": \""+myApp.getMytel() +"\"\n" +
				"}";

		String op_action_info = "{\n" +
				"\t\"app版本号\": \"" +myApp.getVersioncode()+"\",\n" +
				"\t\"模块代码\": \"9p9a\",\n" +
				"\t\"操作功能模块\": \""+funcModule+"\",\n" +
				"\t\"异常信息\": "+JSONObject.quote(error)+"\n" +
				"}";


		HashMap<String,String> hm = new HashMap<>();
		hm.clear();
		try {
			hm.put("phone_owner", URLEncoder.encode(phone_owner,"UTF-8"));
			hm.put("op_action_info", URLEncoder.encode(op_action_info,"UTF-8"));
			hm.put("remark", URLEncoder.encode("","UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		RequestManager.getInstance(this).requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa", strCookie, 1, hm, new ReqCallBack<String>() {
			@Override
			public void onReqSuccess(String result) {
				try {
					JSONObject json;
					json = new JSONObject(result);
					String retCode = json.getString("retCode").trim();
					if (!retCode.equals("000000")) {
						Log.i("","==日志记录失败1==");
					}

				} catch (Exception e) {
					Log.i("","==日志记录失败2==");
				}
			}

			@Override
			public void onReqFailed(String errorMsg) {
				Log.i("","==日志记录失败3==" + errorMsg);
			}
		});
	}

	/**
	 * 顶部状态栏颜色设置
	 */
	public void colorset(){
		try {
			/**
			 * 由窗口绘制系统栏背景
			 */
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			/**
			 * 5.0的系统顶部状态栏颜色设置
			 */

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// setStatusBarColor exists only from API 21, hence the version check; any
				// exception is printed and the screen still opens.
				window.setStatusBarColor(getResources().getColor(R.color.main_f));
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// When the surface already exists, as after returning from pause, the camera opens
		// immediately; otherwise surfaceCreated opens it once the surface is ready.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is turned off whenever the ringer is in silent or vibrate mode, while vibration
		// stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// Stops the decode handler and clears it so that initCamera builds a fresh one on the
			// next resume, after the driver is closed below.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	/**
	 * Handle scan result
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String strResult = result.getText();
		strResult = strResult.trim();
		if (strResult.length() > 21) {
			Toast.makeText(this, "错误的ICCID号!", Toast.LENGTH_SHORT).show();
			finish();
		} else if (strResult.length() < 18) {
			Toast.makeText(this, "错误的ICCID号!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			DrawHookView ppcalib_dhv_ = new DrawHookView(getApplicationContext());
			ppcalib_dhv_.setCheck(true);
			LinearLayout ppcalib_dhv = (LinearLayout) findViewById(R.id.ok_view);
			ppcalib_dhv.setOrientation(LinearLayout.HORIZONTAL);
			ppcalib_dhv.addView(ppcalib_dhv_);

			LinearLayout ppcalib_txt_show = (LinearLayout) findViewById(R.id.txtOK_view);
			ppcalib_txt_show.setOrientation(LinearLayout.HORIZONTAL);
			TextView textView = new TextView(getApplicationContext());
			textView.setText("识别匹配成功");
			textView.setTextColor(Color.rgb(50, 248, 62));
			ppcalib_txt_show.addView(textView);
			
			(findViewById(R.id.btnheand)).setVisibility(View.VISIBLE);
			ICCID = strResult.trim();
		}
	}

	/**
	 * If opening the camera throws, the method returns before any CaptureActivityHandler is
	 * created, so getHandler stays null and no decoding starts.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Resetting the flag makes the next onResume wait for surfaceCreated instead of opening
		// the camera on a destroyed surface.
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns null before the camera opens and after onPause.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding to the start lets the same player be started again for the next scan.
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * The dialog cannot be cancelled with Back or an outside tap, so its only button, which also
	 * finishes the activity, is the one way out.
	 */
	public void showAlertDialog(String msg) {
		AlertDialog alertdialog = new AlertDialog.Builder(this).setIcon(R.drawable.c_show).setTitle("消息提醒").setMessage(msg).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MipcaActivityCapture.this.finish();

			}
		}).create();
		alertdialog.setCancelable(false);
		alertdialog.show();
	}
}
