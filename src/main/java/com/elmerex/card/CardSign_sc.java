/*
 * Shows a handwriting pad, uploads the signature as a Base64 PNG and, on a success code, forwards
 * the returned file URL to CardCompleteActivity. The HashMap in the "dinnerService" extra carries
 * the order data between screens: it is read in onCreate, gains a "sign_img" entry here and is
 * passed on whole. The second field of the application config decides where the title-bar back
 * icon leads.
 */
package com.elmerex.card;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.custom.SignatureView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import com.elmerex.card.other.Utils;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.net.ReqCallBack;

public class CardSign_sc extends AppCompatActivity {
    public Dialog mLoadingDialog; public String session; public GlobalApplication app; public SignatureView signatureView;// 手写画板控件
    /**
     * flag holds the second |-separated config field and stays empty when the config is blank;
     * exitTime is the time of the last back press that showed the exit toast.
     */
    public long exitTime = 0;public String config="";public String flag="";public HashMap<String, String> m_Params;
    @Override
    public void onCreate(final Bundle savedInstanceState) {super.onCreate(savedInstanceState);setContentView(R.layout.card_sign);MyApplication.getInstance().addActivity(CardSign_sc.this);app = (GlobalApplication) getApplication();
        config = app.getConfig().trim();m_Params = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
        // split("[|]") puts the pipe in a character class because a bare | is regex alternation;
        // for "0|1|1|1" it gives four parts and flag becomes "1". A blank config is replaced by
        // "0|0|1|1" without setting flag, so the back icon then only finishes. A config with no |
        // has no index 1, which throws, and onCreate then returns before any view is wired.
        try {if(null!=config&&!"".equals(config)){flag =config.split("[|]")[1];}else{config="0|0|1|1";}
    } catch (Exception e) {e.printStackTrace();return;}initStatusBar();
    //标题及标题栏按钮
    TextView title = (TextView) findViewById(R.id.id_title);
    title.setText("手写签名");
    ImageView back = (ImageView) findViewById(R.id.top_left_icon);
    back.setOnClickListener(new View.OnClickListener() {@Override
    public void onClick(View v) {if (flag.equals("1")) {Intent intent = new Intent(CardSign_sc.this, Activity_VideoCamera.class);
        intent.putExtra("dinnerService", m_Params);startActivity(intent);overridePendingTransition(0, 0);finish();
    }else{finish();}}});
        signatureView = (SignatureView) findViewById(R.id.signatureView);
        signatureView.setPaintColor(Color.BLACK);signatureView.setPaintWidth(10);signatureView.setBackground(getResources().getColor(R.color.white));
        Button clear = (Button)findViewById(R.id.bt_clear);clear.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {if (Utils.isClickAllowed()) {signatureView.clear();signatureView.setPaintColor(Color.BLACK);signatureView.setPaintWidth(10);}}});
        // The loading dialog must exist before uploadSignature runs, since that method and its
        // callbacks close it.
        Button save = (Button)findViewById(R.id.bt_save);save.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {if (Utils.isClickAllowed()) {try {
            //添加等待
            mLoadingDialog = DialogCust.createLoadingDialog(CardSign_sc.this, "上传中...");
            // 提交图片
            uploadSignature(signatureView.getBitmap());
        } catch (Exception e) {e.printStackTrace();}}}});
        session = app.getStrCookie();
        m_Params = (HashMap<String, String>) getIntent().getSerializableExtra(
                "dinnerService");
        showAlert("管局要求入网用户需本人手写签名！");
    }


    //键盘监听
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back needs two key presses within 2000 ms: a press at T shows the toast and stores T, a
        // press at T+1500 finishes, a press at T+2500 shows the toast again. This path never opens
        // the camera screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - exitTime > 2000) {// 如果两次按键时间间隔大于2秒，则不退出
                Toast.makeText(CardSign_sc.this, "再按一次返回", Toast.LENGTH_SHORT).show();
                // 将系统当前的时间赋值给exitTime
                exitTime = System.currentTimeMillis();
                return true;
            }
            CardSign_sc.this.finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 设置状态栏颜色
     */
    public void initStatusBar() {
        // The bar-background flag is added on every version, but the colour is set only from
        // Lollipop (API 21), where setStatusBarColor exists.
        try {Window window = getWindow();window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {window.setStatusBarColor(getResources().getColor(R.color.common_blue_color));
        }} catch (Exception e) {e.printStackTrace();}}

    public void showAlert(String content){AlertDialog.Builder builder = new AlertDialog.Builder(CardSign_sc.this);AlertDialog alert = builder.setIcon(R.drawable.icon_notice_25)
            .setTitle("消息提醒").setMessage(content)
            .setNegativeButton("关闭",new DialogInterface.OnClickListener() {@Override
            public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.dismiss();
            }}).create();alert.setCancelable(false);alert.show();
    }


    /**
     * The PNG quality argument has no effect because PNG is lossless. NO_WRAP keeps line breaks
     * out of the form value. m_Params must hold "idCard" and "phoneNo", since trim() on a
     * missing value throws.
     */
    public final void uploadSignature(Bitmap bitmap){
        byte[] data = null;
        try {ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);data = baos.toByteArray();
        } catch (Exception e) {e.printStackTrace();}
        String imageBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
        // The signed state is checked after encoding; an empty pad dismisses the loading dialog
        // and shows a reminder without sending anything.
        boolean signFlag = signatureView.getSigstatus();
        if(!signFlag){mLoadingDialog.dismiss();showAlert("请手写签名并提交！");return;}
        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("idCard", m_Params.get("idCard").trim());
        params.put("idCardFlag", "4");
        params.put("imageStr", imageBase64);
        params.put("phoneNum", m_Params.get("phoneNo").trim());
        RequestManager.getInstance(this).requestAsyn("app/business/s9p35_saveImageFromReader.jspa",session,1,params,new ReqCallBack<String>() {
            @Override
            public void onReqFailed(String errorMsg) {
                DialogCust.closeDialog(mLoadingDialog);
                // 显示结果
                showAlert(errorMsg+"\n请稍后再试！");
            }

            @Override
            public void onReqSuccess(String result) {try {DialogCust.closeDialog(mLoadingDialog);JSONObject json = new JSONObject(result);String retCode = json.getString("retCode").trim();
                    // Only retCode "000000" counts as success; the "data" field is read as a
                    // string and parsed again as its own object to reach fileUrl.
                    if(retCode.equals("000000")){
                        String data =json.getString("data");
                        JSONObject json1=new JSONObject(data);
                        String url=json1.getString("fileUrl");
                        m_Params.remove("sign_img");
                        // sign_img in the shared order map is set to the uploaded file's URL and
                        // the whole map goes to CardCompleteActivity; this screen is not finished,
                        // so it stays on the back stack.
                        m_Params.put("sign_img",url);
                        // 转至下个页面
                        Intent intent=new Intent(CardSign_sc.this,CardCompleteActivity.class);
                        intent.putExtra("dinnerService", m_Params);
                        startActivity(intent);
                    }else{showAlert("身份证照片保存失败，请调整拍照距离重新再试！");}
                }catch (Exception e){
                    // JSON errors, such as a missing retCode, data or fileUrl, end here with the
                    // exception text in front of the message.
                    showAlert(e.toString()+"证件上传失败，请重新再试！");
                }
            }
        });

    }

}
