/*
 * Takes a phone number, queries the server for that number's card information and chooses the next
 * screen from the response's retCode. "000000" goes to jsonOpration, which opens CardInforSelect
 * when there is more than one offer and CardPackageOkActivity otherwise. "100007" copies fields
 * from data into publichm, opens CardReadWriteSelectActivity and finishes. Any other code shows
 * the server's msg. The click creates the loading dialog mDialog, and every callback branch closes
 * it. A response that cannot be parsed is also reported through sendDataToled. Several hardware
 * keys are swallowed, and the back key only closes the screen when pressed twice within two
 * seconds.
 */
package com.elmerex.card;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.other.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardManualActivity extends Activity {

	/**
	 * Holds the phone number entry; its trimmed text is read on click and read again in
	 * jsonOpration when building the next intent.
	 */
	EditText txt_iccid;
	/**
	 * Read once in onCreate and sent with both requests, so a cookie the application changes later
	 * is not seen by this screen.
	 */
	String strCookie;
	GlobalApplication myApp;
	/**
	 * Reassigned on every accepted click, so callbacks close whichever dialog was created last.
	 */
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.colorset();
		this.setContentView(R.layout.card_manual_activity);
		// 将activity添加到list里，筛选栏时关闭
		MyApplication.getInstance().addActivity(this);
		// 中间标题
		((TextView) findViewById(R.id.title_TextView)).setText("输入手机号");
		myApp = (GlobalApplication) this.getApplication();
		strCookie = myApp.getStrCookie();
		txt_iccid = (EditText) findViewById(R.id.txt_iccid);
		((ImageView) findViewById(R.id.imageViewBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the back icon in CardInforSelect, this calls finishAllActivities on the
				// list that addActivity fills, instead of finish().
				MyApplication.getInstance().finishAllActivities();
			}
		});
		((Button) findViewById(R.id.Next_in_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click that Utils.isClickAllowed rejects does nothing: no dialog and no
				// request.
				if (Utils.isClickAllowed()) {
					// Only the length is checked. For example, " 1380013800 " trims to 10
					// characters and triggers the alert, while any 11 characters pass, digits or
					// not.
					if (txt_iccid.getText().toString().trim().length() != 11) {
						showAlertDialog("请填写正确的手机号！");
					} else {
						// The loading dialog is closed in the callback; on retCode 100007 it is
						// closed before the activity finishes.
						mDialog = DialogCust.createLoadingDialog(CardManualActivity.this, "加载中...");
						databinding(txt_iccid.getText().toString().trim());
					}
				}

			}
		});
		// The permission is requested on every creation on API 23 and above (greater than
		// LOLLIPOP_MR1) while it is not granted; request code 1.
		getAppDetailSettingIntent();

	}

	// 申请相机权限
	private void getAppDetailSettingIntent() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);
			}
		}
	}

	/**
	 * Filled only in the "100007" branch and sent whole as a Serializable extra; each response
	 * overwrites the same eleven keys.
	 */
	Map<String, String> publichm = new HashMap<String, String>();

	public void databinding(String msisdn) {
		HashMap<String, String> hmmph = new HashMap<>();
		hmmph.clear();

		hmmph.put("phoneNo", msisdn);
		hmmph.put("acceptFlag", "app");
		hmmph.put("opCode", "9p9a");
		RequestManager mInstance = RequestManager.getInstance(this);
		// Sends phoneNo, acceptFlag and opCode with the stored cookie; the answer arrives in one
		// of the two callbacks below.
		mInstance.requestAsyn("app/business/s9p9a_qryPreCardInfoByPhoneNoNew.jspa", strCookie, 1, hmmph,
				new ReqCallBack<String>() {

					@Override
					public void onReqSuccess(String result) {
						try {
							JSONObject jObj = new JSONObject(result);
							String state = jObj.getString("retCode");
							// In this branch the dialog is closed before jsonOpration, so any
							// alert jsonOpration shows is not hidden behind the loading dialog.
							if (state.trim().equals("000000")) {
								DialogCust.closeDialog(mDialog);
								jsonOpration(result);
							} else if (state.trim().equals("100007")) {
								// getString also accepts a nested object by turning it into text,
								// so data parses the same whether it arrives as a string or as an
								// object.
								String dinnerService = jObj.getString("data");
								JSONObject jObj2 = new JSONObject(dinnerService);
								String prodOfferId = jObj2.getString("prodOfferId");
								String loginNo = jObj2.getString("loginNo");
								String phoneNo = jObj2.getString("phoneNo");
								String groupId = jObj2.getString("groupId");
								String orderId = jObj2.getString("orderId");
								String lanId = jObj2.getString("lanId");
								String tranOpAccept = jObj2.getString("tranOpAccept");
								String prodOfferName = jObj2.getString("prodOfferName");
								// Every key is required: a missing one throws before publichm or
								// any intent is touched, and control goes to the catch. Some keys
								// are renamed: simNo is stored as "uimNum" and prodOfferName as
								// "offerDesc".
								String dinnerPageShow = jObj2.getString("dinnerPageShow2");
								String prefee = jObj2.getString("prefee");
								String simNo = jObj2.getString("simNo");

								publichm.put("uimNum", simNo);

								publichm.put("prodOfferId", prodOfferId);
								publichm.put("loginNo", loginNo);
								publichm.put("phoneNo", phoneNo);
								publichm.put("groupId", groupId);
								publichm.put("orderId", orderId);
								publichm.put("lanId", lanId);
								publichm.put("tranOpAccept", tranOpAccept);
								publichm.put("offerDesc", prodOfferName);
								publichm.put("dinnerPageShow2", dinnerPageShow);
								publichm.put("prefee", prefee);
								Intent intent = new Intent(CardManualActivity.this, CardReadWriteSelectActivity.class);
								intent.putExtra("dinnerService", (Serializable) publichm);
								DialogCust.closeDialog(mDialog);
								startActivity(intent);
								// Finishing here removes this screen from the back stack; the
								// "000000" path leaves it open.
								finish();
							} else {
								DialogCust.closeDialog(mDialog);
								String errorMessage = jObj.getString("msg");
								showAlertDialog(errorMessage);
							}
						} catch (Exception e) {
							// Parse failures are reported to the trace service before the alert;
							// the screen stays open so the number can be sent again.
							DialogCust.closeDialog(mDialog);
							// The exception text goes to the trace service under the module label;
							// the report's result is only logged.
							sendDataToled(myApp, "获取套餐", "数据获取失败1" + e.toString());
							showAlertDialog("数据获取失败，请重新再试！");
						}
					}

					@Override
					public void onReqFailed(String errorMsg) {
						DialogCust.closeDialog(mDialog);
						// The error text from the request layer is shown as it is.
						showAlertDialog(errorMsg);
					}
				});
	}

	// 判断取了多少套餐是不是一个，如果是一个跳转到开套餐页面不是一个直接跳转套餐选择页面
	public void jsonOpration(String strJson) {
		// offerDesc and offeringId are read from data before the count check, so if either is
		// missing, both paths stop with an alert. With zero or one offer, these top-level values
		// open CardPackageOkActivity directly.
		try {
			JSONObject obj = new JSONObject(strJson);
			String data = obj.getString("data");
			JSONObject objdata = new JSONObject(data);
			JSONArray arr = objdata.getJSONArray("mainOfferQryOuts");
			String offerDesc = objdata.getString("offerDesc");
			String offeringId = objdata.getString("offeringId");
			// 说明主体多余一个不能跳转到开套餐页面
			if (arr.length() > 1) {
				Intent intent = new Intent(CardManualActivity.this, CardInforSelect.class);
				intent.putExtra("mainOfferjson", strJson);
				intent.putExtra("phoneNo", txt_iccid.getText().toString().trim());
				startActivity(intent);
			} else {// 只有一个可以直接跳转
				Intent intent = new Intent(CardManualActivity.this, CardPackageOkActivity.class);
				intent.putExtra("phoneNo", txt_iccid.getText().toString().trim());
				intent.putExtra("offeringId", offeringId.trim());
				intent.putExtra("offerDesc", offerDesc.trim());
				intent.putExtra("mainOfferjson", strJson);
				startActivity(intent);
			}

		} catch (Exception e) {
			showAlertDialog("数据获取失败，请重新再试！");
		}
	}

	// 参数有mytel和模块和异常信息
	private void sendDataToled(GlobalApplication myApp, String strMoudlename, String strError) {
		// Builds two JSON-style texts by concatenation, inserting the values as they are (the error
		// text JSON-quoted), then
		// URL-encodes each text as UTF-8. The outcome is only logged and never shown to the user.
		String strphone_owner = "{";
		strphone_owner = strphone_owner + "\n" + "	\"品牌\": \"" + android.os.Build.BRAND + "\",";
		strphone_owner = strphone_owner + "\n" + "	\"型号\": \"" + android.os.Build.MODEL + "\",";
		strphone_owner = strphone_owner + "\n" + "	\"andriod系统版本\": \"" + android.os.Build.VERSION.RELEASE + "\",";
		strphone_owner = strphone_owner + "\n" + "	\"手机生产厂商\": \"" + android.os.Build.MANUFACTURER + "\",";
		strphone_owner = strphone_owner + "\n" + "	\"手机唯一标示\": \"" + android.os.Build.SERIAL + "\",";
		strphone_owner = strphone_owner + "\n" + "	\"API版本\": \"" + android.os.Build.VERSION.SDK_INT + "\",";
		strphone_owner = strphone_owner + "\n" + "	\"机主号码\": \"" + myApp.getMytel() + "\"";
		strphone_owner = strphone_owner + "\n" + "}";
		String strop_action_info = "{";
		strop_action_info = strop_action_info + "\n" + "	\"app版本号\": \"" + myApp.getVersioncode() + "\",";
		strop_action_info = strop_action_info + "\n" + "	\"模块代码\": \"" + "9p9a" + "\",";// 模块代码
		strop_action_info = strop_action_info + "\n" + "	\"操作功能模块\": \"" + strMoudlename + "\",";
		// JSONObject.quote wraps the text in quotes and escapes it, so an exception message that
		// contains a newline or a quote stays one JSON string.
		strop_action_info = strop_action_info + "\n" + "	\"异常信息\": " + JSONObject.quote(strError);
		strop_action_info = strop_action_info + "\n" + "}";

		HashMap<String, String> hmmph = new HashMap<>();
		hmmph.clear();

		try {
			// Java guarantees UTF-8 support, so the catch below is not reached in practice.
			hmmph.put("phone_owner", URLEncoder.encode(strphone_owner, "UTF-8"));// 手机信息
			hmmph.put("op_action_info", URLEncoder.encode(strop_action_info, "UTF-8"));// 当前模块信息
			hmmph.put("remark", URLEncoder.encode("", "UTF-8"));// 备注
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		RequestManager mInstance = RequestManager.getInstance(this);
		mInstance.requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa", strCookie, 1, hmmph,
				new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						try {

							JSONObject jObj = new JSONObject(result);
							String state = jObj.getString("retCode");
							// A retCode other than "000000", an unparsable response and a network
							// failure each log a different marker (1, 2 and 3) under an empty tag.
							if (!state.trim().equals("000000")) {
								Log.i("", "==日志记录失败1==");
							}
						} catch (Exception e) {
							Log.i("", "==日志记录失败2==");

						}

					}

					@Override
					public void onReqFailed(String errorMsg) {
						Log.i("", "==日志记录失败3==" + errorMsg);
					}
				});
	}

	// 设置状态栏颜色
	public void colorset() {
		Window window = null;
		try {
			window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set,
				// so the flag is added first; any failure is only printed.
				window.setStatusBarColor(getResources().getColor(R.color.main_f));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 提示对话框
	public void showAlertDialog(String str) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.c_show).setTitle("消息提醒")
				.setMessage(str).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		// With cancelable off, the back key does not dismiss the alert; only the "关闭" button
		// closes it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Starting at 0 means the first back release always gives a gap far above 2000 ms and only
	 * shows the toast.
	 */
	private long firstTime = 0;

	// 屏蔽系统按键；2秒内连按两次返回键才关闭页面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				return true;
			// Back is consumed on key down so that whether the screen closes is decided only in
			// onKeyUp.
			case KeyEvent.KEYCODE_BACK:
				return true;
			case KeyEvent.KEYCODE_CALL:
				return true;
			case KeyEvent.KEYCODE_SYM:
				return true;
			case KeyEvent.KEYCODE_STAR:
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			// For example, a release at 10000 ms shows the toast and stores 10000. A release at
			// 11500 (gap 1500) finishes. A release at 12500 (gap 2500) shows the toast again. A
			// gap of exactly 2000 finishes.
			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				// After finish() the event still falls through to super.onKeyUp.
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}

}
