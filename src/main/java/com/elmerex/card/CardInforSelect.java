/*
 * Turns the offer list carried in the "mainOfferjson" extra into a column of buttons, one per
 * offer, under the phone number from the "phoneNo" extra. onCreate stores both extras, the button
 * container and a row height in fields before calling binddata_view. binddata_view parses the JSON
 * and calls addItem for each offer. Each button's click listener reads those fields again and
 * opens CardPackageOkActivity with the number, the offer id from the button tag, the button text
 * and the unchanged JSON.
 */
package com.elmerex.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.elmerex.card.camera.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardInforSelect extends Activity {
	LinearLayout mItemContainerAdd;
	/**
	 * Button height in pixels, set to a tenth of the screen height; for example, a 1920-pixel-high
	 * screen gives 192.
	 */
	int heightP = 0;
	String strJson;
	String strNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.colorset();
		this.setContentView(R.layout.card_cardselect_activity);
		// 将activity添加到list里，筛选栏时关闭
		MyApplication.getInstance().addActivity(this);
		// 中间标题
		((TextView) findViewById(R.id.title_TextView)).setText("选择套餐");

		((ImageView) findViewById(R.id.imageViewBack))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CardInforSelect.this.finish();
					}
				});
		mItemContainerAdd = (LinearLayout) findViewById(R.id.item_container_add);
		heightP = getResources().getDisplayMetrics().heightPixels / 10;
		// getSerializableExtra returns null for a missing extra, so either field can be null here.
		strJson = (String) getIntent().getSerializableExtra("mainOfferjson");
		strNo = (String) getIntent().getSerializableExtra("phoneNo");
		((TextView) findViewById(R.id.txtNumber)).setText(strNo);
		// This call must stay after mItemContainerAdd and heightP are assigned, because addItem
		// uses both.
		binddata_view();

	}

	// 设置状态栏颜色
	public void colorset() {
		Window window = null;
		try {
			window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.setStatusBarColor(getResources().getColor(R.color.main_f));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects the top-level "data" value to hold JSON text with a "mainOfferQryOuts" array, and
	 * adds one button per element in array order. Any missing key or bad JSON stops the loop with
	 * a toast, and the buttons already added stay.
	 */
	public void binddata_view() {
		try {
			JSONObject obj = new JSONObject(strJson);
			String data = obj.getString("data");
			JSONObject objdata = new JSONObject(data);

			JSONArray arr = objdata.getJSONArray("mainOfferQryOuts");

			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj2 = arr.getJSONObject(i);
				String offerID = obj2.getString("offerID");
				String offerName = obj2.getString("offerName");
				addItem(offerID, offerName);
			}

		} catch (Exception e) {
			ToastUtils.showShort(this, "数据获取失败，请重新再试！");
		}

	}

	/**
	 * offerId is kept as the button tag; offerName is shown as its text.
	 */
	private void addItem(String offerId, String offerName) {
		Button tv = new Button(getApplicationContext());
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Only the height is fixed; the width still wraps the text. setMargins takes raw pixels,
		// so the 20-pixel gap does not scale with screen density.
		lp1.height = heightP;
		lp1.setMargins(20, 20, 20, 20);
		tv.setLayoutParams(lp1);

		tv.setText(offerName);
		tv.setTag(offerId);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);// 文字居中
		tv.setBackgroundResource(R.drawable.c_sy);// 用样式来代替文字属性
		tv.setTextSize(13f);// 字体大小
		tv.setTextColor(Color.argb(255, 42, 42, 42));// 颜色
		// 以下是点击事件
		tv.setOnClickListener(new View.OnClickListener() {
			// The listener trims strNo, so the "phoneNo" extra has to be present for a tap to
			// work.
			public void onClick(View v) {
				Intent intent = new Intent(CardInforSelect.this, CardPackageOkActivity.class);
				intent.putExtra("phoneNo", strNo.trim());
				intent.putExtra("offeringId", v.getTag().toString().trim());
				// The button's current text, which is offerName, is sent as the description, and
				// strJson is passed on whole so the next screen gets the full response.
				intent.putExtra("offerDesc", tv.getText());
				intent.putExtra("mainOfferjson", strJson);
				startActivity(intent);
			}
		});
		mItemContainerAdd.addView(tv);
	}

}
