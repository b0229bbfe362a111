package com.elmerex.card;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;

import java.util.HashMap;

import com.elmerex.card.other.Utils;

public class OrderActivity extends AppCompatActivity{
    private HashMap<String, String> dinnerService;
    private String prodOffername;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity);
		MyApplication.getInstance().addActivity(this);
		
		dinnerService = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
		// dinnerService must be present, and it must hold "prod_offer_name", because
		// prodOffername.equals is called below. Missing phone or idcard values only leave their
		// fields empty.
		String phone = dinnerService.get("phone");
		String idcard = dinnerService.get("idcard");
		prodOffername = dinnerService.get("prod_offer_name");
		TextView text_phone = (TextView) findViewById(R.id.id_phone_number);
		TextView text_idcard = (TextView) findViewById(R.id.id_id_card_number);
		TextView text_prodname = (TextView) findViewById(R.id.id_prod_offer_name);
		text_phone.setText(phone);
		text_idcard.setText(idcard);
		text_prodname.setText(prodOffername);
		TextView text_bus_title = (TextView) findViewById(R.id.id_title_text);
		text_bus_title.setText("营销计划受理");
        ImageView imageView = (ImageView) this.findViewById(R.id.id_im_back);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	OrderActivity.this.finish();
            }
        });
        
        Button next_button = (Button) findViewById(R.id.id_button_confirm);
        next_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (! Utils.isClickAllowed()){
                    return;
                }
				// The same map is forwarded unchanged to the signing screen under the key it
				// arrived with.
				Bundle bundle = new Bundle();
				bundle.putSerializable("dinnerService",dinnerService);
				Intent intent =  new Intent(OrderActivity.this,CardSign_sc_gh.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
        
		TextView plan_remark = (TextView) findViewById(R.id.id_plan_remark);
		// Only this exact product name replaces the agreement text; other products keep the
		// layout's text, which is still styled as a blue underlined link.
		if (prodOffername.equals("定制终端购机送费（499/190）")) {
			plan_remark.setText("我已阅读并同意《购机送费合约协议》");
		}
		plan_remark.setTextColor(Color.BLUE);
		plan_remark.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		plan_remark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAgreementDialog();
			}
		});
		
	}

	private void showAgreementDialog() {
		// Title and body are filled only for that same product name; for any other product the
		// dialog shows the layout's own content.
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.protocol_dialog, null);
		TextView protoTitle = (TextView) view.findViewById(R.id.id_protocol_title);
		TextView protoBody = (TextView) view.findViewById(R.id.id_protocol_body);
		if (prodOffername.equals("定制终端购机送费（499/190）")) {
			String prototitle = getResources().getString(R.string.prototitle_3_99_sc);
			String protobody = getResources().getString(R.string.protocolbody_3_99_sc);
			protoTitle.setText(prototitle);
			protoBody.setText(protobody);
		}	
		builder.setView(view);
		// show() both displays the dialog and returns it, so the inner button can dismiss it.
		final AlertDialog dialog = builder.show();
		view.findViewById(R.id.id_button_protocol).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
