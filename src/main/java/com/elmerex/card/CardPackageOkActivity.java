/*
 * Lets a user review a main package for one phone number, pick attached offers from category
 * grids, and submit them as an order. onCreate sends the phone number and offer id to the offer
 * query. jsonOpration turns the intent's main-offer JSON and the reply into three maps;
 * getdatajson copies them into fields and builds hmgetdate; addview then draws one header and grid
 * per category and pre-adds required and default offers as buttons in mItemContainerAdd. Grid
 * clicks add or remove buttons, ask the server for mutually exclusive offers, and keep the string
 * fields ydFun, y_y_m and setList_yes in step. The save button checks the selection against server
 * rules, saves the order and opens CardReadWriteSelectActivity for a result; an order id returned
 * from it, or a confirmed back press, releases the order.
 */
package com.elmerex.card;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.custom.ItemContainerT;
import com.elmerex.card.custom.MyGridView;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.other.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认套餐
 *
 */
public class CardPackageOkActivity extends AppCompatActivity {

	/**
	 * Loading dialog handle. Each request that starts loading reassigns it, so callbacks and
	 * onDestroy close whichever dialog was created last.
	 */
	private Dialog mDialog;

	private TextView txtICCIDN, txtNumber, txtPageName;
	private SlidingDrawer mDrawer;
	/**
	 * Holds one Button per chosen offer, with the offer id as the view id. ifView, setids and
	 * savedata read the current selection only from these buttons.
	 */
	private ItemContainerT mItemContainerAdd;
	/**
	 * Placeholder shown while no offer button exists; addItem hides it.
	 */
	private LinearLayout mContentNoItem;
	private Button savebutton;
	// 上次按返回键的时间
	private long firstTime = 0;
	/**
	 * Comma-separated "product_id|role_cd" items sent as ismpids. Seeded in getdatajson, changed
	 * by setADDFunYd and setDleFunYd, and extended in savedata.
	 */
	String ydFun = "";
	/**
	 * Comma-separated groups of the form offerId+product:role:date:name|..., sent URL-encoded as
	 * offerAttachProd1.
	 */
	String y_y_m = "";
	String pageNameSelect = "";
	/**
	 * Offer ids whose rule_type is "1", each followed by '#'. addview adds them as preselected but
	 * removable buttons.
	 */
	String rule_type_ok = "";
	/**
	 * Offer ids whose rule_type is "0", in the same '#' form. addview adds them as required
	 * buttons.
	 */
	String rule_type_ok_crm = "";
	/**
	 * JSON array text from the main-offer data. addview treats each optionID in it as a required
	 * offer.
	 */
	String optionItemList = "";
	/**
	 * Order id, set once saveorder succeeds. A length above 1 enables orderRelease and the
	 * back-key confirmation.
	 */
	String s_orderId = "";
	@SuppressLint("UseSparseArrays")
	Map<String, String> publichm = new HashMap<String, String>();
	@SuppressLint("UseSparseArrays")
	Map<String, String> spromidsMap = new HashMap<String, String>();
	/**
	 * Maps an offer id to its offer name, used to label buttons created from ids.
	 */
	Map<String, String> optionItemMap = new HashMap<String, String>();
	@SuppressLint("UseSparseArrays")
	Map<String, Object> publichmSetDowd = new HashMap<String, Object>();
	MyGridView gridView;
	/**
	 * Scratch reference reassigned by addview, initClassify and the grid click handler.
	 */
	Map<String, Object> list = new HashMap<String, Object>();
	@SuppressLint("UseSparseArrays")
	Map<String, Object> hmgetdate = new HashMap<String, Object>();
	ArrayList<HashMap<String, Object>> hashlist;
	SimpleAdapter sAdapter;
	/**
	 * Names of buttons added by addview, valued "0" for required and "1" for preselected. The
	 * click handler refuses to remove "0" entries, and setemt highlights every key.
	 */
	Map<String, String> setList_yes = new HashMap<>();
	/**
	 * The ';'-joined mutexOfferAId lists from Startgetcheckdata. A grid click whose offer id
	 * appears in it is ignored.
	 */
	String StartsetList_yes = "";
	// 每次进去加载前看下是否创建
	boolean ifviewCreate = true;

	/**
	 * Application object supplying the session cookie and the values logged by sendDataToled.
	 */
	GlobalApplication myApp;
	/**
	 * Most of these are copied from the parsed main-offer map in getdatajson. strFun holds the raw
	 * getMainFun reply, and the two prodOfferIdStr fields are rebuilt on every save.
	 */
	String strCookie, strFun, offerDesc, offeringId, phoneNo, uimNum, tranOpAccept, phoneType, ismpQryOutList,
			prodOfferIdStr, prodOfferIdStr_S;
	ImageView oneClassify_img;

	TextView oneClassify_text;
	/**
	 * The linearlayout_remove container, looked up in addview. setemt walks it, so highlighting
	 * depends on addview having run first.
	 */
	LinearLayout ll;
	private ImageButton imbg;
	/**
	 * Grid that received the last click; setMobileSelect and setids repaint items only inside it.
	 */
	AdapterView<?> Sparent;

	/**
	 * Wires the title bar, back arrow, save button and sliding drawer, then starts loading with
	 * the phoneNo and offeringId extras. Everything after that happens in request callbacks.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_packageok_activity);
		// Registers this screen in the activity list held by MyApplication.
		MyApplication.getInstance().addActivity(this);
		colorset();

		myApp = (GlobalApplication) this.getApplication();
		// The cookie is read once here and passed to every request on this screen.
		strCookie = myApp.getStrCookie();

		((TextView) findViewById(R.id.title_TextView)).setText("确认套餐");
		TextView txtfrre_m = (TextView) findViewById(R.id.txt_frre_m);
		// The view is hidden, though its click handler would still open showdetial.
		txtfrre_m.setVisibility(View.GONE);
		txtfrre_m.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showdetial();
			}
		});

		// Created before the first request; addview or an error path closes it.
		mDialog = DialogCust.createLoadingDialog(this, "加载中...");
		findViewById(R.id.imageViewBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		savebutton = (Button) findViewById(R.id.startBtn);
		savebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap calls savedata only when Utils.isClickAllowed returns true.
				if (Utils.isClickAllowed()) {
					savedata();
				}
			}
		});

		imbg = (ImageButton) findViewById(R.id.handle);
		mDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		ViewGroup.LayoutParams cardParams = savebutton.getLayoutParams();
		ViewGroup.LayoutParams imbgParams = imbg.getLayoutParams();
		// The closed handle is twice the save button's height plus 10, so a 48-pixel button gives
		// 106.
		imbgParams.height = cardParams.height * 2 + 10;
		imbg.setLayoutParams(imbgParams);
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				ViewGroup.LayoutParams layoutParams = imbg.getLayoutParams();
				// Opening halves the current height with integer division, so 106 becomes 53.
				layoutParams.height = (layoutParams.height / 2);
				imbg.setLayoutParams(layoutParams);
				imbg.setImageResource(R.drawable.c_close);
			}
		});
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				// Closing recomputes the height from the save button, restoring the value set in
				// onCreate rather than doubling the halved one.
				ViewGroup.LayoutParams cardParams = savebutton.getLayoutParams();
				ViewGroup.LayoutParams imbgParams = imbg.getLayoutParams();
				imbgParams.height = cardParams.height * 2 + 10;
				imbg.setLayoutParams(imbgParams);
				imbg.setImageResource(R.drawable.c_more);

			}
		});
		// Both scroll callbacks are empty.
		mDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

			@Override
			public void onScrollStarted() {

			}

			@Override
			public void onScrollEnded() {

			}
		});

		mContentNoItem = (LinearLayout) findViewById(R.id.linearlayout_attention_null);
		mItemContainerAdd = (ItemContainerT) findViewById(R.id.item_container_add);
		// Both extras are read as Serializable and cast to String. jsonOpration later reads the
		// mainOfferjson and offerDesc extras from the same intent.
		String phoneNoStringExtra = (String) getIntent().getSerializableExtra("phoneNo");
		String offeringIdStringExtra = (String) getIntent().getSerializableExtra("offeringId");
		databinding(phoneNoStringExtra, offeringIdStringExtra);

	}

	// 设置顶部标题栏
	public void colorset() {
		// Adds the system-bar flag on every version but sets the status bar colour only on API 21
		// and up. Any exception is printed and ignored.
		try {
			Window window = CardPackageOkActivity.this.getWindow();
			// 添加Flag把状态栏设为可绘制模式
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// 如果为Android5.0以上，将状态栏背景设为主题色
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(getResources().getColor(R.color.main_f));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void orderRelease() {
		// Does nothing until saveorder has stored an order id longer than one character.
		if (s_orderId.length() > 1) {
			mDialog = DialogCust.createLoadingDialog(CardPackageOkActivity.this, "加载中...");
			HashMap<String, String> paramsRequest = new HashMap<String, String>();
			paramsRequest.clear();
			paramsRequest.put("orderId", s_orderId.trim());
			RequestManager.getInstance(CardPackageOkActivity.this).requestAsyn(
					"app/business/s9p9a_orderRelease.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {

						@Override
						public void onReqSuccess(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								String responseifon = jsonObject.getString("retCode").trim();

								// Only retCode "000000" closes the screen. Any other code shows
								// the server msg with flag "1", which leaves the screen open.
								if (responseifon.equals("000000")) {
									DialogCust.closeDialog(mDialog);

									CardPackageOkActivity.this.finish();
								} else {
									DialogCust.closeDialog(mDialog);
									showAlertDialog(jsonObject.getString("msg").trim(), "1");
								}
							} catch (Exception e) {
								DialogCust.closeDialog(mDialog);
							}
						}

						@Override
						public void onReqFailed(String errorMsg) {
							DialogCust.closeDialog(mDialog);
							showAlertDialog(errorMsg + "请重新再试！", "1");
						}
					});
		}
	}

	/**
	 * Handles the result of the screen started by saveorder with request code 1500. Only result
	 * code 1800 with data triggers a release.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1500 && resultCode == 1800) {
			// 处理返回数据
			if (data != null) {
				mDialog = DialogCust.createLoadingDialog(CardPackageOkActivity.this, "加载中...");
				// Releases the order id sent back in the result extras rather than s_orderId.
				// Unlike orderRelease, success here does not close this screen.
				String s_orderId2 = data.getExtras().getString("orderId");
				HashMap<String, String> paramsRequest = new HashMap<String, String>();
				paramsRequest.clear();
				paramsRequest.put("orderId", s_orderId2.trim());
				RequestManager.getInstance(CardPackageOkActivity.this).requestAsyn(
						"app/business/s9p9a_orderRelease.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {

							@Override
							public void onReqSuccess(String result) {
								try {
									JSONObject jsonObject = new JSONObject(result);
									String responseifon = jsonObject.getString("retCode").trim();

									if (responseifon.equals("000000")) {
										DialogCust.closeDialog(mDialog);

									} else {
										DialogCust.closeDialog(mDialog);
										showAlertDialog(jsonObject.getString("msg").trim(), "1");
									}
								} catch (Exception e) {
									DialogCust.closeDialog(mDialog);
									// The parse failure is reported through sendDataToled.
									sendDataToled(myApp, "确认套餐1", e.toString());
								}
							}

							@Override
							public void onReqFailed(String errorMsg) {
								DialogCust.closeDialog(mDialog);
								showAlertDialog(errorMsg + "请重新再试！", "1");
							}
						});

			}
		}
	}

	/**
	 * Focus events can arrive many times; the flag makes setemt run at most once, and the first
	 * grid click also clears it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 页面加载完后执行
		if (hasFocus && ifviewCreate) {

			// setList_yes is filled only in addview, so an empty map leaves ll untouched.
			setemt(setList_yes);
			ifviewCreate = false;
		}
	}

	/**
	 * Shows card_popup_view in a dialog whose cancel button dismisses it.
	 */
	private void showdetial() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CardPackageOkActivity.this);
		View view = LayoutInflater.from(CardPackageOkActivity.this).inflate(R.layout.card_popup_view, null);
		// 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
		builder.setView(view);
		final AlertDialog dialog = builder.show();
		view.findViewById(R.id.btn_cancle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
	}

	/**
	 * Posts phoneNo and offeringId to the offer query and branches on retCode.
	 */
	public void databinding(String phoneNo, String offeringId) {
		HashMap<String, String> paramsRequest = new HashMap<String, String>();
		paramsRequest.clear();
		paramsRequest.put("phoneNo", phoneNo);
		paramsRequest.put("offeringId", offeringId);
		RequestManager.getInstance(this).requestAsyn("app/business/s9p9a_qryOffersByMainOffer.jspa",
				strCookie, 1, paramsRequest, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						try {

							JSONObject jsonObject = new JSONObject(result);
							String responseifon = jsonObject.getString("retCode").trim();
							// "000000" continues to jsonOpration, which builds the whole selection
							// screen.
							if (responseifon.equals("000000")) {
								jsonOpration(result);
							} else if (responseifon.equals("100007")) {
								// For "100007" the reply data already carries the order fields.
								// They are copied into publichm, and the flow goes straight to
								// CardReadWriteSelectActivity and closes this screen.
								String strdata = jsonObject.getString("data");
								JSONObject jsonobt = new JSONObject(strdata);
								String prodOfferId = jsonobt.getString("prodOfferId");
								String loginNo = jsonobt.getString("loginNo");
								String phoneNo = jsonobt.getString("phoneNo");
								String groupId = jsonobt.getString("groupId");
								String orderId = jsonobt.getString("orderId");
								String lanId = jsonobt.getString("lanId");
								String tranOpAccept = jsonobt.getString("tranOpAccept");
								String prodOfferName = jsonobt.getString("prodOfferName");
								String dinnerPageShow2 = jsonobt.getString("dinnerPageShow2");
								String prefee = jsonobt.getString("prefee");
								String simNo = jsonobt.getString("simNo");
								// The next screen receives the simNo value under the key uimNum.
								publichm.put("uimNum", simNo);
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
								Intent mIntent = new Intent(CardPackageOkActivity.this,
										CardReadWriteSelectActivity.class);
								mIntent.putExtra("dinnerService", (Serializable) publichm);
								DialogCust.closeDialog(mDialog);
								startActivity(mIntent);
								CardPackageOkActivity.this.finish(); // 关闭.
							} else {
								// Other codes show msg with flag "0", so dismissing the alert
								// finishes this screen.
								DialogCust.closeDialog(mDialog);
								String retmsg = jsonObject.getString("msg");
								showAlertDialog(retmsg, "0");
							}
						} catch (Exception e) {
							// A parse failure logs, shows an alert and finishes at once, without
							// waiting for the alert to be dismissed.
							sendDataToled(myApp, "确认套餐2", "数据获取失败1" + e.toString());
							showAlertDialog("数据获取失败，请重新再试！", "1");
							CardPackageOkActivity.this.finish();
						}
					}

					@Override
					public void onReqFailed(String errorMsg) {
						// Flag "0" finishes the screen when the alert is dismissed.
						showAlertDialog(errorMsg, "0");
					}
				});
	}

	/**
	 * Builds the three maps getdatajson expects. Any parse failure is logged and returns before
	 * the screen is built.
	 */
	@SuppressLint("UseSparseArrays")
	public void jsonOpration(String result) {
		Map<String, Object> hmresult = new HashMap<String, Object>();
		Map<String, Object> hmresult_msg = new HashMap<String, Object>();
		Map<String, Object> hmresult_data = new HashMap<String, Object>();
		Map<String, Object> hmresult_in = new HashMap<String, Object>();
		hmresult.clear();
		hmresult_msg.clear();
		hmresult_data.clear();
		hmresult_in.clear();

		try {

			// The main-offer JSON arrives as a string extra. offerDesc and offeringId come from
			// their own extras, not from this JSON.
			String strpublicjson = (String) getIntent().getSerializableExtra("mainOfferjson");
			String offeringId = (String) getIntent().getSerializableExtra("offeringId");
			String offerDesc = (String) getIntent().getSerializableExtra("offerDesc");

			JSONObject publicmap = new JSONObject(strpublicjson);
			String strdata0 = publicmap.getString("data");
			JSONObject jsonObject3 = new JSONObject(strdata0);
			// Each test is a substring search of the data text. When it matches, getString reads
			// the field, and a missing field throws into the catch below.
			if (strdata0.contains("offerDesc")) {
				hmresult_msg.put("offerDesc", offerDesc);
			}

			if (strdata0.contains("offeringId")) {
				hmresult_msg.put("offeringId", offeringId);
			}

			if (strdata0.contains("preSpromids")) {
				hmresult_msg.put("preSpromids", jsonObject3.getString("preSpromids"));
			}

			if (strdata0.contains("uimNum")) {
				hmresult_msg.put("uimNum", jsonObject3.getString("uimNum"));
			}

			if (strdata0.contains("phoneType")) {
				hmresult_msg.put("phoneType", jsonObject3.getString("phoneType"));
			}
			if (strdata0.contains("packageFee")) {
				hmresult_msg.put("packageFee", jsonObject3.getString("packageFee"));
			}

			if (strdata0.contains("optionItemList")) {
				hmresult_msg.put("optionItemList", jsonObject3.getString("optionItemList"));
			}

			if (strdata0.contains("prefee")) {
				hmresult_msg.put("prefee", jsonObject3.getString("prefee"));

			}

		} catch (Exception e1) {
			sendDataToled(myApp, "解析json失败", "解析json失败1" + e1.toString());
			return;
		}

		try {
			JSONObject jsonobject = new JSONObject(result);
			String strdata = jsonobject.getString("data");
			JSONObject jsonObject = new JSONObject(strdata);
			JSONArray dinnerServiceGroupOuts2 = jsonObject.getJSONArray("dinnerServiceGroupOuts2");
			JSONArray dinnerServiceOuts2 = jsonObject.getJSONArray("dinnerServiceOuts2");
			// The same value is stored under both OpAccept and tranOpAccept.
			if (strdata.contains("tranOpAccept")) {
				hmresult_msg.put("OpAccept", jsonObject.getString("tranOpAccept"));
				hmresult_msg.put("tranOpAccept", jsonObject.getString("tranOpAccept"));
			}

			// dsqIn is nested JSON text. Its phoneNo goes under phoneNo and phoneNum, and a
			// failure here returns without logging.
			if (strdata.contains("dsqIn")) {
				try {
					String dsqIn = jsonObject.getString("dsqIn");
					JSONObject mapphoneno = new JSONObject(dsqIn);
					hmresult_msg.put("phoneNo", mapphoneno.getString("phoneNo"));
					hmresult_msg.put("phoneNum", mapphoneno.getString("phoneNo"));
				} catch (Exception e) {
					return;
				}
			}

			if (strdata.contains("ismpQryOutList")) {
				hmresult_msg.put("ismpQryOutList", jsonObject.getString("ismpQryOutList"));
			}

			// Categories map dinnerID to dinnerName; a repeated dinnerID keeps the last name.
			for (int i = 0; i < dinnerServiceGroupOuts2.length(); i++) {
				JSONObject jsonobt = dinnerServiceGroupOuts2.getJSONObject(i);
				hmresult_data.put(jsonobt.getString("dinnerID"), jsonobt.getString("dinnerName"));
			}

			// Offers are keyed by their array index as a string ("0", "1" and so on). As a
			// HashMap, it does not keep array order.
			for (int i = 0; i < dinnerServiceOuts2.length(); i++) {
				JSONObject jsonobt = dinnerServiceOuts2.getJSONObject(i);
				hmresult_in.put(String.valueOf(i), jsonobt);
			}

			// key0 holds strings, key1 maps category id to name, and key2 maps index to
			// JSONObject; getdatajson casts them back by these types.
			hmresult.put("key0", hmresult_msg);
			hmresult.put("key1", hmresult_data);
			hmresult.put("key2", hmresult_in);

		} catch (JSONException e) {
			sendDataToled(myApp, "确认套餐3", "json数据处理异常：" + e.toString());
			e.printStackTrace();
			return;
		}

		// Reached only when both parse phases succeed.
		getdatajson(hmresult);
	}

	/**
	 * Keeps the first occurrence of each element by equals, in order: [a, b, a] gives [a, b]. Each
	 * check scans the result list, so cost grows with the square of the size.
	 */
	public List removeDuplicate(List list) {
		List listTemp = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			if (!listTemp.contains(list.get(i))) {
				listTemp.add(list.get(i));
			}
		}
		return listTemp;
	}

	/**
	 * Fills fields and lookup maps from the parsed reply, then draws the screen.
	 */
	private void getdatajson(Map<String, Object> HM_Main) {

		Map<String, String> hmresultjson0 = (Map<String, String>) HM_Main.get("key0");
		Map<String, String> hmresultjson1 = (Map<String, String>) HM_Main.get("key1");
		Map<String, JSONObject> hmresultjson2 = (Map<String, JSONObject>) HM_Main.get("key2");

		// publichm now is the key0 map itself, so later puts into publichm also change this map.
		publichm = hmresultjson0;
		for (Map.Entry<String, String> entry : hmresultjson0.entrySet()) {

			String cKey = entry.getKey();
			String cValue = entry.getValue();
			if (cKey.equals("offeringId")) {
				offeringId = cValue.trim();
			}
			if (cKey.equals("tranOpAccept")) {
				tranOpAccept = cValue.trim();
			}
			if (cKey.equals("offerDesc")) {
				offerDesc = cValue.trim();
			}
			if (cKey.equals("phoneType")) {
				phoneType = cValue.trim();
			}
			if (cKey.equals("phoneNo")) {
				phoneNo = cValue.trim();
			}
			if (cKey.equals("ismpQryOutList")) {
				ismpQryOutList = cValue.trim();
			}

			if (cKey.equals("optionItemList")) {
				optionItemList = cValue.trim();
			}

			if (cKey.equals("uimNum")) {
				uimNum = cValue.trim();
			}
		}

		// For each category, every offer is visited, so the per-offer bookkeeping below runs once
		// per category. The maps are overwritten with equal values, and string appends are guarded
		// by contains checks.
		for (Map.Entry<String, String> entry : hmresultjson1.entrySet()) {
			// 创建分类
			Map<String, Object> hm0 = new HashMap<String, Object>();
			hm0.clear();
			String cKey0 = entry.getKey();
			String cValue0 = entry.getValue();

			for (Map.Entry<String, JSONObject> entry1 : hmresultjson2.entrySet()) {
				// cKey0和roleCd对照存入
				String cKey1 = entry1.getKey();
				JSONObject jsonObject4 = entry1.getValue();
				try {

					// A missing field throws JSONException, which logs and skips this offer for
					// this category only.
					String prodOfferId = jsonObject4.getString("prod_offer_id");
					String roleCd = jsonObject4.getString("role_cd");
					String count_eff_date = jsonObject4.getString("count_eff_date");
					String prod_offer_name = jsonObject4.getString("prod_offer_name");
					// For offer 10 with role 1 and date 0, the stored value is "10|1|0".
					spromidsMap.put(prodOfferId, prodOfferId + "|" + roleCd + "|" + count_eff_date);
					optionItemMap.put(prodOfferId, prod_offer_name);
					String rule_type = jsonObject4.getString("rule_type");
					// Ids end with '#', so offers 101 and 205 with rule_type "1" give "101#205#".
					if (rule_type.equals("1") && !rule_type_ok.contains(prodOfferId)) {
						rule_type_ok += prodOfferId + "#";
					}
					if (rule_type.equals("0") && !rule_type_ok_crm.contains(prodOfferId)) {
						rule_type_ok_crm += prodOfferId + "#";
					}

					String y_y_m_str = "";
					JSONArray dinnerqpt = jsonObject4.getJSONArray("qptQryList");
					if (dinnerqpt.length() > 0) {

						for (int j = 0; j < dinnerqpt.length(); j++) {
							JSONObject jsonObject5 = dinnerqpt.getJSONObject(j);
							String strtype = jsonObject5.getString("rule_type");
							// Products with rule_type "2" are skipped entirely.
							if (!strtype.equals("2")) {
								String product_id = jsonObject5.getString("product_id");
								String roleCd_p = jsonObject5.getString("role_cd");
								String product_name = jsonObject5.getString("product_name");

								publichmSetDowd.put(prodOfferId, product_id + "|" + roleCd_p);

								// 一、默认勾选必须勾选的功能产品
								if (!rule_type.equals("2")) {
									// Products of offers whose own rule_type is not "2" are
									// pre-entered into ydFun, joined by commas.
									if (ydFun == "") {
										ydFun = product_id + "|" + roleCd_p;
									} else if (!ydFun.contains(product_id + "|" + roleCd_p)) {
										ydFun += "," + product_id + "|" + roleCd_p;
									}

								}
								// Each product adds "id:role:date:name|" once; product 7, role 1,
								// date 0, name N gives "7:1:0:N|".
								if (!y_y_m_str
										.contains(product_id + ":" + roleCd_p + ":" + count_eff_date + ":" + product_name + "|")) {
									y_y_m_str += product_id + ":" + roleCd_p + ":" + count_eff_date + ":" + product_name + "|";
								}
							}

						}
						// The offer id is prefixed only when qptQryList had entries, giving for
						// example "10+7:1:0:N|".
						y_y_m_str = prodOfferId + "+" + y_y_m_str;
					}

					// An empty y_y_m_str is never appended, because every string contains the
					// empty string.
					if (!rule_type.equals("2")) {
						if (y_y_m.length() > 1) {
							if (!y_y_m.contains(y_y_m_str)) {
								y_y_m += "," + y_y_m_str;
							}
						} else {
							if (!y_y_m.contains(y_y_m_str)) {
								y_y_m += y_y_m_str;
							}
						}
					}

					// An offer joins the category whose dinnerID equals its role_cd.
					if (cKey0.equals(roleCd)) {
						jsonObject4.getString("role_name");
						String prod_offer_name1 = jsonObject4.getString("prod_offer_name");
						String prod_offer_id = jsonObject4.getString("prod_offer_id");
						hm0.put(prod_offer_id, prod_offer_name1);

					}

				} catch (JSONException e1) {
					sendDataToled(myApp, "确认套餐4", "json解析数据处理异常：" + e1.toString());
				}

			}
			// Keyed by category name, so two categories sharing a name leave only the later map.
			hmgetdate.put(cValue0, hm0);

		}

		// These calls need phoneNo, offerDesc and uimNum to have been present in key0.
		txtICCIDN = (TextView) findViewById(R.id.txtICCIDName);
		txtNumber = (TextView) findViewById(R.id.txtNumber);
		txtPageName = (TextView) findViewById(R.id.txtPageName);
		txtNumber.setText(phoneNo.trim());
		txtPageName.setText(offerDesc.trim());
		txtICCIDN.setText(uimNum.trim());

		// getMainFun only starts a request. strFun is filled later and read only by savedata.
		getMainFun();
		addview();

	}

	/**
	 * Marks with c_sy every grid item whose text equals a key of setList_yes.
	 */
	private void setemt(Map<String, String> setList_yes) {
		if (setList_yes.size() > 0) {
			for (Map.Entry<String, String> entry : setList_yes.entrySet()) {
				String key = entry.getKey();
				// A null key stops the whole method, not just this entry.
				if (key == null) {
					return;
				}
				int count = ll.getChildCount();
				for (int i = 0; i < count; i++) {
					View view = ll.getChildAt(i);
					if (view instanceof LinearLayout) {
						int count1 = ((LinearLayout) view).getChildCount();
						for (int j = 0; j < count1; j++) {
							View view1 = ((LinearLayout) view).getChildAt(j);
							// Header rows start with an ImageView, as built by addOneClassify, so
							// they are skipped.
							if (view1 instanceof ImageView) {
								break;
							} else if (view1 instanceof GridView) {
								int count2 = ((GridView) view1).getChildCount();
								for (int k = 0; k < count2; k++) {
									View view2 = ((GridView) view1).getChildAt(k);
									if (view2 instanceof LinearLayout) {

										int count3 = ((LinearLayout) view2).getChildCount();
										for (int m = 0; m < count3; m++) {
											View view3 = ((LinearLayout) view2).getChildAt(m);
											if (view3 instanceof TextView) {
												String textstring = ((TextView) view3).getText().toString().trim();
												// Only item views the grid has already created are
												// visited.
												if (textstring.equals(key)) {
													((TextView) view3).setBackgroundResource(R.drawable.c_sy);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// 根据功能查询对照来确来定哪个功能按钮确认在那个分类下面
	@SuppressWarnings("unchecked")
	private int initClassify(String typestr, String strName) {
		// 获取分类
		int relut = 0;
		// Returns the id of the offer named strName in category typestr, or 0 when none matches.
		// If several ids share the name, the last one iterated wins, and a non-numeric id throws
		// NumberFormatException.
		list = (Map<String, Object>) hmgetdate.get(typestr);
		for (Map.Entry<String, Object> entry : list.entrySet()) {
			String key = entry.getKey();
			String value = (String) entry.getValue();
			if (strName.equals(value)) {
				relut = Integer.parseInt(key.trim());
			}
		}
		return relut;
	}

	/**
	 * Draws all categories, then adds required offers (optionItemList ids and rule_type "0" ids)
	 * as gray "0" buttons. rule_type "1" ids are added as selected "1" buttons, and the loading
	 * dialog is closed last.
	 */
	@SuppressLint("NewApi")
	private void addview() {

		List<String> rquestList = new ArrayList<String>();
		rquestList.clear();
		
		for (Map.Entry<String, Object> entry : hmgetdate.entrySet()) {
			// The same container is looked up on every pass.
			ll = (LinearLayout) findViewById(R.id.linearlayout_remove);
			String key = entry.getKey();// 获取主键
			list = (Map<String, Object>) entry.getValue();// 获取Map
			addOneClassify(R.drawable.c_flp, key);
			addTwoClassify(list, key);

		}
		// setList_yes is rebuilt from scratch, so only this pass's names are marked.
		setList_yes.clear();

		if (optionItemList.length() > 1) {
			try {
				JSONArray optionItemListjson = new JSONArray(optionItemList);
				for (int m = 0; m < optionItemListjson.length(); m++) {
					JSONObject jsonobj = optionItemListjson.getJSONObject(m);
					String fen_Id = jsonobj.getString("optionID");
					rquestList.add(fen_Id);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (rule_type_ok_crm.length() > 1) {
			// split drops the trailing empty piece, so "101#205#" yields 101 and 205.
			String[] rule_type_ok_crmList = rule_type_ok_crm.split("#");
			for (int i = 0; i < rule_type_ok_crmList.length; i++) {
				rquestList.add(rule_type_ok_crmList[i]);
			}
		}

		List<String> resultrquestList = removeDuplicate(rquestList);

		for (String str : resultrquestList) {
			String fun_Name = "";
			// Id 600053 gets a fixed label instead of an optionItemMap lookup.
			if (str.equals("600053")) {
				fun_Name = "数据套外模组";
			} else {
				fun_Name = optionItemMap.get(str);
			}

			// 必须勾选
			if (fun_Name != null) {
				// Ids without a known name are skipped. Each named one is recorded, added as a
				// gray button, and has its mutex ids fetched.
				setList_yes.put(fun_Name, "0");
				// A non-numeric id throws NumberFormatException here.
				addItem(fun_Name, Integer.parseInt(str), "0");
				Startgetcheckdata(str, fun_Name);

			}
		}

		if (rule_type_ok.length() > 1) {
			String[] rnres = rule_type_ok.split("#");
			for (int i = 0; i < rnres.length; i++) {
				String rnstr = rnres[i];
				String fun_Name_no = optionItemMap.get(rnstr);
				// An offer already added as required keeps its "0" state and is not added twice.
				if (!setList_yes.containsKey(fun_Name_no)) {
					setList_yes.put(fun_Name_no, "1");
					addItem(fun_Name_no, Integer.parseInt(rnstr), "1");
				}
			}
		}

		DialogCust.closeDialog(mDialog);
	}

	/**
	 * The cast requires the resource to be a bitmap drawable.
	 */
	private BitmapDrawable getDrawableFromId(int id) {
		Resources res = getResources();
		return (BitmapDrawable) res.getDrawable(id);
	}

	/**
	 * Adds a header row with an icon and a bold black title of size 15 to ll, above the grid added
	 * by addTwoClassify.
	 */
	private void addOneClassify(int classifyImg, String classifyTitle) {
		/** 父容器 */
		LinearLayout jLinearLayout = new LinearLayout(this);

		jLinearLayout.setPadding(15, 20, 0, 0);
		/** 左对齐并垂直居中 */
		jLinearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		/** 左边的图片 */

		oneClassify_img = new ImageView(this);
		oneClassify_img.setImageDrawable(getDrawableFromId(classifyImg));

		/** 标题 */

		oneClassify_text = new TextView(this);

		oneClassify_text.setText(classifyTitle);// 分类文字描述
		oneClassify_text.setTextSize(15.f);// 字体大小
		TextPaint tp = oneClassify_text.getPaint();
		oneClassify_text.setTextColor(Color.BLACK);// 分类文字颜色
		tp.setFakeBoldText(true);
		oneClassify_text.setPadding(5, 0, 0, 0);

		/** 垂直居中 */
		oneClassify_text.setGravity(Gravity.CENTER_VERTICAL);

		/** 加入父容器 */
		jLinearLayout.addView(oneClassify_img);
		jLinearLayout.addView(oneClassify_text);

		ll.addView(jLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Exact string membership: ["101","205"] with "205" is true. A new HashSet is built on every
	 * call.
	 */
	public static boolean useSet(String[] arr, String targetValue) {
		return new HashSet<String>(Arrays.asList(arr)).contains(targetValue);
	}

	/**
	 * Adds a three-column grid for one category. Each item is a one-entry map {category:
	 * offerName}, so the adapter item's toString reads like {Cat=Name}.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void addTwoClassify(Map<String, Object> oneContent, String Classify) {
		// 分类中的内容的切换处理
		gridView = new MyGridView(this);
		gridView.setVerticalSpacing(10);// 设置垂直间距
		gridView.setHorizontalSpacing(15);// 设置水平间距
		gridView.setColumnWidth(60);// 设置分格宽度
		gridView.setNumColumns(3); // 创建GridView组件，并设置三列显示

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pawtion, long id) {
				// 获取选中项的内容id与N_name
				String part1 = parent.getAdapter().getItem(pawtion).toString();
				// "{Cat=Name}" splits into typestr "Cat" and strName "Name". The first '=' is the
				// separator, so a category title must not contain '='.
				int type = part1.indexOf("=");// 获取等号位置
				String typestr = part1.substring(1, type);
				String strName = part1.substring(type + 1, part1.length() - 1);
				Sparent = parent;
				int pos = initClassify(typestr, strName);
				// Any click ends the one-time highlight done in onWindowFocusChanged.
				ifviewCreate = false;
				// 如果在StartsetList_yes中则直接返回不加载操作相当于已点击
				String StartsetList_yesub[] = StartsetList_yes.split(";");
				// Offers listed as mutex for a required offer cannot be selected.
				if (useSet(StartsetList_yesub, String.valueOf(pos))) {
					return;
				}

				list = (Map<String, Object>) hmgetdate.get(typestr);

				// A required "0" item cannot be removed. Clicks in the category titled with the
				// literal here are ignored whenever a name from setList_yes belongs to that
				// category.
				for (Map.Entry<String, String> entry : setList_yes.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (strName.equals(key) && value.equals("0")) {// 必选项不能去掉
						return;
					} else if (typestr.equals("天音卡低消包") && list.containsValue(key)) {
						return;
					}
				}

				// 未选中则添加，已选中则移除
				if (!ifView(pos)) {

					// A new selection adds a "1" button, highlights the item, fetches its mutex
					// rules through getcheckdata and adds its product to ydFun.
					addItem(strName, pos, "1");
					setIntBackground(v, R.drawable.c_sy);
					getcheckdata(String.valueOf(pos), strName);
					setADDFunYd(String.valueOf(pos));

				} else {

					// Deselecting offer 600003 first removes 610113 or 610114 if one is selected
					// and resets that item's label, then removes 600003 itself.
					if (pos == 600003) {
						if (ifView(610113)) {
							Button selectView = (Button) findViewById(610113);
							mItemContainerAdd.removeView(selectView);
							setMobileSelect("4G流量包-5元");
						} else if (ifView(610114)) {
							Button selectView = (Button) findViewById(610114);
							mItemContainerAdd.removeView(selectView);
							setMobileSelect("4G流量包-10元");
						} else {
							Button selectView = (Button) findViewById(pos);
							mItemContainerAdd.removeView(selectView);
							setIntBackground(v, R.drawable.c_ny);
						}

						Button offerButton = (Button) findViewById(pos);
						mItemContainerAdd.removeView(offerButton);
						setIntBackground(v, R.drawable.c_ny);
						setDleFunYd(String.valueOf(pos));

					} else {
						Button selectView = (Button) findViewById(pos);
						mItemContainerAdd.removeView(selectView);
						setIntBackground(v, R.drawable.c_ny);
						setDleFunYd(String.valueOf(pos));
					}
				}

			}

		});

		hashlist = new ArrayList<HashMap<String, Object>>();

		for (Iterator<Entry<String, Object>> it = oneContent.entrySet().iterator(); it.hasNext();) {

			// Only offer names are kept; the id is recovered on click through initClassify.
			Map.Entry entry = it.next();
			HashMap<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put(Classify, entry.getValue());
			hashlist.add(hashmap);

		}

		// Each item binds the category key to fenlei_btnlist_btn_text.
		sAdapter = new SimpleAdapter(this, hashlist, R.layout.fenlei_btnlist_item, new String[] { Classify },
				new int[] { R.id.fenlei_btnlist_btn_text });
		gridView.setAdapter(sAdapter);
		LinearLayout jLinearLayout02 = new LinearLayout(this);
		jLinearLayout02.setPadding(10, 15, 10, 0);
		jLinearLayout02.addView(gridView);
		ll.addView(jLinearLayout02, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Adds the product mapped to offer strM to ydFun unless already contained. Appending to an
	 * empty list gives ",7|1", and savedata strips such a leading comma.
	 */
	@SuppressWarnings("unchecked")
	public void setADDFunYd(String strM) {

		for (Map.Entry<String, Object> entry : publichmSetDowd.entrySet()) {

			String strKey = entry.getKey();
			Object strtype = entry.getValue();
			if (strM.equals(strKey) && !ydFun.contains((CharSequence) strtype)) {
				ydFun += "," + strtype;
				// Collapses a doubled comma created when ydFun already ended with one.
				ydFun = ydFun.replace(",,", ",");

			}
		}

	}

	/**
	 * Removes the offer's product as a whole comma-separated item of ydFun.
	 */
	@SuppressWarnings("unchecked")
	public void setDleFunYd(String strname) {

		for (Map.Entry<String, Object> entry : publichmSetDowd.entrySet()) {

			String strKey = entry.getKey();
			Object strtype = entry.getValue();
			if (strname.equals(strKey)) {
				// Removing "7|1" from "7|1,8|2": ",7|1,8|2," becomes ",8|2,", and the substring
				// below gives "8|2".
				ydFun = ("," + ydFun + ",").replace("," + strtype + ",", ",");
				// Math.max keeps the end index at least 1, so removing the last item leaves ","
				// and yields "".
				ydFun = ydFun.substring(1, Math.max(1, ydFun.length() - 1));
				ydFun = ydFun.replace(",,", ",");

			}
		}

	}

	// 将指定名称的流量包恢复为未选中背景
	public void setMobileSelect(String name) {
		// Resets to c_ny any item with the given label in the last clicked grid; Sparent must have
		// been set by a click.
		GridView gv = (GridView) Sparent;
		int count = gv.getChildCount();
		for (int i = 0; i < count; i++) {
			View view1 = gv.getChildAt(i);
			if (view1 instanceof LinearLayout) {
				int count1 = ((LinearLayout) view1).getChildCount();
				for (int j = 0; j < count1; j++) {
					View view2 = ((LinearLayout) view1).getChildAt(j);
					if (view2 instanceof TextView) {
						String sname = ((TextView) view2).getText().toString().trim();
						if (sname.equals(name)) {
							((TextView) view2).setBackgroundResource(R.drawable.c_ny);
						}
					}
				}
			}
		}
	}

	/**
	 * The view must be a LinearLayout item root; every TextView child gets the background.
	 */
	public void setIntBackground(View view, int type) {
		LinearLayout itemLayout = (LinearLayout) view;
		int Count = itemLayout.getChildCount();
		for (int i = 0; i < Count; i++) {

			View view1 = itemLayout.getChildAt(i);
			if (view1 instanceof TextView) {
				((TextView) view1).setBackgroundResource(type); // 设置背景图片
			}

		}
	}

	// 默认勾选必须选项的查询
	private void Startgetcheckdata(String strid, String strname) {
		// The mutexOfferAId ids are appended, each reply's list closed with ';'; a reply that
		// cannot be read is ignored silently.
		HashMap<String, String> paramsRequest = new HashMap<String, String>();
		// Used only for required offers in addview. Until its reply arrives, these ids are not yet
		// blocked in the click handler.
		paramsRequest.clear();
		paramsRequest.put("offeringId", strid.trim());
		paramsRequest.put("tranOpAccept", tranOpAccept);
		RequestManager.getInstance(this).requestAsyn(
				"business/s9p30_ajax_packMutRelQry.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						try {

							JSONObject jsonObject6 = new JSONObject(result);
							// A value "101;205" is appended as "101;205;", so the accumulated text
							// splits cleanly on ';'.
							StartsetList_yes += jsonObject6.getString("mutexOfferAId") + ";";

						} catch (Exception e) {

						}
					}

					@Override
					public void onReqFailed(String errorMsg) {

						// Flag "1" keeps the screen open.
						showAlertDialog(errorMsg, "1");
					}
				});

	}

	// 获取已选项
	private void getcheckdata(String strid, String strname) {

		// Starts a loading dialog that setids or the failure callback closes.
		mDialog = DialogCust.createLoadingDialog(CardPackageOkActivity.this, "加载中...");
		HashMap<String, String> paramsRequest = new HashMap<String, String>();
		paramsRequest.clear();
		// Copies are final so the callback can pass them to setids.
		final String setid = strid.trim();
		final String setname = strname.trim();
		paramsRequest.put("offeringId", strid.trim());
		paramsRequest.put("tranOpAccept", tranOpAccept);
		RequestManager.getInstance(this).requestAsyn(
				"business/s9p30_ajax_packMutRelQry.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						setids(setid, setname, result);
					}

					@Override
					public void onReqFailed(String errorMsg) {
						DialogCust.closeDialog(mDialog);
						showAlertDialog(errorMsg, "1");
					}
				});

	}

	/**
	 * Applies a mutex reply for the clicked offer. It adds the related offer if any, then drops
	 * and unhighlights every other selected offer listed as mutually exclusive.
	 */
	@SuppressLint("UseSparseArrays")
	private void setids(String setid, String setname, String result) {

		List<Button> rquestList = new ArrayList<Button>();
		rquestList.clear();

		DialogCust.closeDialog(mDialog);

		String onresult = "";
		String[] setList = new String[] { "" };
		// If the reply cannot be read, setList keeps one empty string, which matches no button id.
		try {
			JSONObject jsonObject6 = new JSONObject(result);
			onresult = jsonObject6.getString("mutexOfferAId");
			setList = onresult.split(";");

		} catch (Exception e) {
		}

		// 查询相关联的返回数据
		String setBId0 = "";
		// The related offer is optional; a missing field or bad number is silently ignored.
		try {
			JSONObject jsonObject6 = new JSONObject(result);
			String belongOfferAId = jsonObject6.getString("belongOfferAId");
			String belongOfferAName = jsonObject6.getString("belongOfferAName");
			// The regex escape splits on a literal '|', so "Name|Extra" gives "Name".
			String setName = belongOfferAName.split("\\|")[0];
			setBId0 = setName;
			String[] resultList = belongOfferAId.split(";");
			// Only the first id of the ';' list is added, and only if it is not already a button.
			if (belongOfferAId.length() > 1 && !ifView(Integer.parseInt(resultList[0]))) {
				addItem(setName, Integer.parseInt(resultList[0]), "1");
			}

		} catch (Exception e) {

		}

		int count = mItemContainerAdd.getChildCount();
		String idSetString, nameSetString;
		for (int i = 0; i < count; i++) {
			Button itemButton = (Button) mItemContainerAdd.getChildAt(i);
			idSetString = String.valueOf(itemButton.getId()).trim();
			nameSetString = itemButton.getText().toString().trim();
			// The clicked offer itself is never removed, even if listed.
			if (!setid.equals(idSetString)) {
				if (useSet(setList, idSetString)) {

					Button mutexButton = (Button) findViewById(itemButton.getId());

					rquestList.add(mutexButton);
					// Only the grid last clicked is repainted; labels of that name in other grids
					// keep their look.
					GridView gv = (GridView) Sparent;
					int childCount = gv.getChildCount();
					for (int j = 0; j < childCount; j++) {
						View view1 = gv.getChildAt(j);
						if (view1 instanceof LinearLayout) {
							int count1 = ((LinearLayout) view1).getChildCount();
							for (int k = 0; k < count1; k++) {
								View view2 = ((LinearLayout) view1).getChildAt(k);
								if (view2 instanceof TextView) {
									String sname = ((TextView) view2).getText().toString().trim();
									if (sname.equals(nameSetString)) {
										((TextView) view2).setBackgroundResource(R.drawable.c_ny);
									}
									// The related offer's label is marked selected.
									if (sname.equals(setBId0)) {

										((TextView) view2).setBackgroundResource(R.drawable.c_sy);

									}
								}
							}
						}
					}
				}
			}
		}

		// Removal is deferred until after the scan so child indices stay valid during iteration.
		for (int k = 0; k < rquestList.size(); k++) {
			Button itemButton = rquestList.get(k);
			mItemContainerAdd.removeView(itemButton);
		}

	}

	/**
	 * 添加附属包按钮
	 */

	private void addItem(String name, int id, String type) {

		// Hides the placeholder, then adds a button labeled name whose view id is the offer id.
		// Type "0" uses c_gy, and any other value uses c_sy.
		mContentNoItem.setVisibility(View.GONE);
		Button tv_item = new Button(getApplicationContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		tv_item.setLayoutParams(layoutParams);
		tv_item.setText(name);
		tv_item.setGravity(Gravity.CENTER);
		if (type.equals("0")) {
			tv_item.setBackgroundResource(R.drawable.c_gy);
		} else {
			tv_item.setBackgroundResource(R.drawable.c_sy);
		}
		tv_item.setTextSize(13.f);
		// The id lets ifView, setids and findViewById find this button by offer id.
		tv_item.setId(id);
		tv_item.setTextColor(Color.argb(255, 42, 42, 42));

		mItemContainerAdd.addView(tv_item);
	}

	/**
	 * Linear scan of the selection container by view id; every child is cast to Button.
	 */
	public boolean ifView(int selectid) {
		boolean iftrue = false;
		int count = mItemContainerAdd.getChildCount();
		for (int i = 0; i < count; i++) {
			Button itemButton = (Button) mItemContainerAdd.getChildAt(i);
			if (itemButton.getId() == selectid) {
				iftrue = true;
				break;
			}
		}
		return iftrue;
	}

	// 根据主套餐获取该套餐下的所有功能产品
	private void getMainFun() {

		// Sends offeringId and tranOpAccept to the function-product query and stores the raw reply
		// in strFun without parsing it.
		HashMap<String, String> paramsRequest = new HashMap<String, String>();
		paramsRequest.clear();
		paramsRequest.put("offeringId", offeringId);
		paramsRequest.put("tranOpAccept", tranOpAccept);
		RequestManager.getInstance(this).requestAsyn(
				"business/s9p30_ajax_queryFuncProduct.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						try {
							strFun = result;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onReqFailed(String errorMsg) {
						showAlertDialog(errorMsg + "请稍后再试！", "1");
					}
				});
		paramsRequest.clear();

	}

	// 提交前先校验规则
	private void savedata() {

		// Builds ydFun and the offer lists from the current selection, checks them against the
		// rules service and, on success, calls saveorder.
		mDialog = DialogCust.createLoadingDialog(CardPackageOkActivity.this, "加载中...");

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Map fctionMap = new HashMap();
		fctionMap.clear();
		try {

			// ismpQryOutList rows map product_id to "product_id|role_cd".
			JSONArray jqlist = new JSONArray(ismpQryOutList);
			// , 拼接 | 分开
			for (int j = 0; j < jqlist.length(); j++) {
				JSONObject fc_jsonObj = jqlist.getJSONObject(j);
				String fc_product_id = fc_jsonObj.getString("product_id");
				String fc_role_cd = fc_jsonObj.getString("role_cd");
				fctionMap.put(fc_product_id, fc_product_id + "|" + fc_role_cd);
			}

			// A failure anywhere in this try, such as strFun still null, shows a toast and skips
			// the rest of it, while the submission continues.
			JSONArray jsonArray = new JSONArray(strFun);
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				String funcPordId = jsonObject2.getString("funcPordId");
				if (fctionMap.get(funcPordId) == null) {
					continue; // not in ismpQryOutList: no product|role to send
				}
				// Products already in ydFun are not added again.
				if (ydFun == "") {
					ydFun = (String) fctionMap.get(funcPordId);
				} else if (!ydFun.contains((CharSequence) fctionMap.get(funcPordId))) {
					ydFun += "," + fctionMap.get(funcPordId);
				}

			}

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}

		// Rebuilt from the buttons on each save, so earlier attempts leave nothing behind.
		prodOfferIdStr = "";
		prodOfferIdStr_S = "";
		pageNameSelect = "";
		int count = mItemContainerAdd.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mItemContainerAdd.getChildAt(i);
			if (view instanceof Button) {
				String haveSetid = String.valueOf(((Button) view).getId());
				// Buttons 101 and 205 give "101,205," with the trailing comma kept.
				prodOfferIdStr_S += haveSetid + ",";
				if (!haveSetid.equals("600053")) {
					// Id 600053 is left out of the spromids list but kept in the plain id list.
					prodOfferIdStr += spromidsMap.get(haveSetid) + ",";
				}

				String havesetname = ((Button) view).getText().toString().trim();
				// Names are joined with '#', later sent as dinnerPageShow2.
				pageNameSelect += havesetname + "#";
			}
		}
		// Normalizes ",7|1,,8|2" to "7|1,8|2" before it is sent.
		ydFun = ydFun.replace(",,", ",");
		if (ydFun.startsWith(",")) {
			ydFun = ydFun.substring(1);
		}
		if (prodOfferIdStr.startsWith(",")) {
			prodOfferIdStr = prodOfferIdStr.substring(1);
		}
		if (y_y_m.startsWith(",")) {
			y_y_m = y_y_m.substring(1);
		}

		// 校验所所有套餐和功能产品提交前的检验
		HashMap<String, String> paramsRequest = new HashMap<String, String>();
		paramsRequest.clear();
		paramsRequest.put("phoneType", phoneType);
		paramsRequest.put("ismpids", ydFun);
		paramsRequest.put("offeringId", offeringId);
		// The check sends the plain id list, while spromids carries the spromidsMap form.
		paramsRequest.put("prodOfferIdStr", prodOfferIdStr_S);
		RequestManager.getInstance(this).requestAsyn(
				"app/business/s9p32_check40Rules.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String responseifon = jsonObject.getString("retCode").trim();
							// On "000000" the cleaned values are stored in publichm, and saveorder
							// then posts that map.
							if (responseifon.equals("000000")) {
								publichm.put("ismpids", ydFun);
								publichm.put("spromids", prodOfferIdStr);
								// y_y_m is URL-encoded as UTF-8 before it goes into the request
								// map.
								publichm.put("offerAttachProd1", URLEncoder.encode(y_y_m.trim(), "UTF-8"));
								// saveorder throws into the catch below, which closes the dialog
								// and shows the error.
								saveorder((HashMap<String, String>) publichm);
							} else {
								String msgnew = jsonObject.getString("msg");
								DialogCust.closeDialog(mDialog);
								showAlertDialog(msgnew, "1");
							}

						} catch (Exception e1) {
							DialogCust.closeDialog(mDialog);
							showAlertDialog(e1.toString() + "请重新再试！", "1");
							return;
						}
					}

					// 请求失败执行的方法
					@Override
					public void onReqFailed(String errorMsg) {
						DialogCust.closeDialog(mDialog);
						showAlertDialog(errorMsg + "请重新再试！", "1");

					}
				});
	}

	// 生成订单
	@SuppressWarnings("unused")
	private void saveorder(HashMap<String, String> paramsRequest) throws Exception {
		// Adds fixed and empty order fields to the same publichm map and posts it; a missing
		// offerDesc throws to the caller.
		paramsRequest.put("acceptFlag", "app");
		// The password comes from the setting_user_pwd string resource.
		paramsRequest.put("user_pwd", getString(R.string.setting_user_pwd));
		// The offer name and the '#'-joined selection are URL-encoded as UTF-8.
		paramsRequest.put("offeringName", URLEncoder.encode(paramsRequest.get("offerDesc").trim(), "UTF-8"));
		paramsRequest.put("money", "0");
		paramsRequest.put("deviceType", "");
		paramsRequest.put("expDate", "");
		paramsRequest.put("dinnerPageShow2", URLEncoder.encode(pageNameSelect.trim(), "UTF-8"));
		paramsRequest.put("ismpQryPageShow", "");
		paramsRequest.put("opCode", "9p9a");

		paramsRequest.put("eleProdOfferIdN", "");
		paramsRequest.put("face_img", "");
		paramsRequest.put("back_img", "");
		paramsRequest.put("hand_idCard_img", "");

		paramsRequest.put("idCard", "");
		paramsRequest.put("cust_name", "");
		paramsRequest.put("regAddr", "");
		paramsRequest.put("end_time", "");

		paramsRequest.put("contactName", "");
		paramsRequest.put("mobile_phone", "");
		paramsRequest.put("contactAddress", "");
		paramsRequest.put("channel_subtype_cd", "");
		paramsRequest.put("idCardImg", "");

		// The raw ismpQryOutList JSON is not sent with the order.
		paramsRequest.remove("ismpQryOutList");
		RequestManager.getInstance(this).requestAsyn(
				"app/business/s9p9a_saveUnRealNameOrder.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String responseifon = jsonObject.getString("retCode").trim();

							if (responseifon.equals("000000")) {
								String jdata = jsonObject.getString("data");
								JSONObject jsonOrderID = new JSONObject(jdata);
								String s_orderId2 = jsonOrderID.getString("orderId");
								// Storing the id enables orderRelease and the back-key
								// confirmation.
								s_orderId = s_orderId2;
								publichm.put("orderId", s_orderId2);
								publichm.put("dinnerPageShow2", pageNameSelect.trim());
								Intent mIntent = new Intent(CardPackageOkActivity.this,
										CardReadWriteSelectActivity.class);
								// offerAttachProd1 is sent with the order but not forwarded to the
								// next screen.
								publichm.remove("offerAttachProd1");
								mIntent.putExtra("dinnerService", (Serializable) publichm);
								// Request code 1500 is the one onActivityResult checks.
								startActivityForResult(mIntent, 1500);
								DialogCust.closeDialog(mDialog);
							} else {
								DialogCust.closeDialog(mDialog);
								String retmsg = jsonObject.getString("msg");
								showAlertDialog(retmsg, "1");
							}
						} catch (Exception e) {
							// An unreadable reply is logged without an alert.
							sendDataToled(myApp, "确认套餐5", "提交订单异常：" + e.toString());
							DialogCust.closeDialog(mDialog);

						}
					}

					@Override
					public void onReqFailed(String errorMsg) {
						DialogCust.closeDialog(mDialog);
						showAlertDialog(errorMsg, "0");
					}

				});
	}

	// *******************错误处理****************************************
	private void sendDataToled(GlobalApplication myApps2, String text, String error) {

		// Two JSON-shaped texts are built by concatenation: device build fields with the owner
		// number from the application, then the app version, module code, operation label and
		// error text.
		String strParams1 = "{\n" + "\t\"品牌\": \"" + android.os.Build.BRAND + "\",\n" + "\t\"型号\": \""
				+ android.os.Build.MODEL + "\",\n" + "\t\"andriod系统版本\": \"" + android.os.Build.VERSION.RELEASE + "\",\n"
				+ "\t\"手机生产厂商\": \"" + android.os.Build.MANUFACTURER + "\",\n" + "\t\"手机唯一标示\": \""
				+ android.os.Build.SERIAL + "\",\n" + "\t\"API版本\": \"" + android.os.Build.VERSION.SDK_INT + "\",\n"
				+ "\t\"机主号码\": \"" + myApps2.getMytel() + "\"\n" + "}";

		String strParams2 = "{\n" + "\t\"app版本号\": \"" + myApps2.getVersioncode() + "\",\n"
				+ "\t\"模块代码\": \"9p9a\",\n" + "\t\"操作功能模块\": \"" + text + "\",\n" + "\t\"异常信息\": \"" + error
				+ "\"\n" + "}";

		// Both texts and an empty remark are URL-encoded as UTF-8; an encoding failure only prints
		// a trace.
		HashMap<String, String> paramsRequest = new HashMap<String, String>();
		paramsRequest.clear();
		try {
			paramsRequest.put("phone_owner", URLEncoder.encode(strParams1, "UTF-8"));
			paramsRequest.put("op_action_info", URLEncoder.encode(strParams2, "UTF-8"));
			String remarkstr = "";
			paramsRequest.put("remark", URLEncoder.encode(remarkstr, "UTF-8"));
		} catch (UnsupportedEncodingException e2) {

			e2.printStackTrace();
		}

		// Results only reach the log; the user never sees a logging failure.
		RequestManager.getInstance(this).requestAsyn(
				"/app/business/s9p9a_saveAppOpTrace.jspa", strCookie, 1, paramsRequest, new ReqCallBack<String>() {
					@Override
					public void onReqSuccess(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String responseifon = jsonObject.getString("retCode").trim();
							if (!responseifon.equals("000000")) {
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

	/**
	 * Non-cancelable alert. closeFlag "1" only dismisses, while any other value also finishes the
	 * screen; exceptions while building or showing it are ignored.
	 */
	public void showAlertDialog(String msg, final String closeFlag) {
		try {
			android.app.AlertDialog alert = new android.app.AlertDialog.Builder(CardPackageOkActivity.this)
					.setIcon(R.drawable.c_show).setTitle("消息提醒").setMessage(msg)
					.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (closeFlag.equals("1")) {
								dialog.dismiss();
							} else {
								dialog.dismiss();
								CardPackageOkActivity.this.finish();
							}
						}
					}).create();
			alert.setCancelable(false);
			alert.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Confirming calls orderRelease, which closes the screen once the server confirms the release;
	 * cancelling only dismisses.
	 */
	public void showAlertDialogSelect(String msg) {
		try {
			android.app.AlertDialog alert = new android.app.AlertDialog.Builder(CardPackageOkActivity.this)
					.setIcon(R.drawable.c_show).setTitle("消息提醒").setMessage(msg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							orderRelease();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			alert.setCancelable(false);
			alert.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Consumes these keys on key down; BACK is handled in onKeyUp instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_CALL:
			return true;
		case KeyEvent.KEYCODE_STAR:
			return true;

		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_SYM:
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Exits only on a second back release within 2000 ms. A release at t shows a toast and records
	 * t; one at t+1500 proceeds, while one at t+2500 shows the toast again.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2000) { // 如果两次按键时间间隔大于2秒，则不退出
				Toast.makeText(this, "再按一次", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;// 更新firstTime
				return true;
			} else {// 两次按键小于2秒时，退出应用
				// With an order already saved, the user must confirm, and confirming releases the
				// order.
				if (s_orderId.length() > 1) {
					showAlertDialogSelect("是否\"确定\"返回？\n若\"确定\"将重新扫描iccid选套餐；\n(30分钟不做任何操作将回收订单)");
				} else {
					this.finish();
				}
			}
		}
		// Also reached after the exit branch, handing the event to the superclass.
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Dismisses only the dialog mDialog refers to last.
	 */
	@Override
	protected void onDestroy() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
}
