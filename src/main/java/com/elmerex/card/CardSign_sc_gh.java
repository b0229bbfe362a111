/*
 * Collects a handwritten signature for a package order, then runs a chain of asynchronous
 * requests, each started from the previous one's success callback. The raw signature PNG is
 * uploaded first; on success it is rotated, shrunk and drawn onto one of two bundled agreement
 * images chosen by offer name, and that composite is uploaded. Then payFlag from the
 * "dinnerService" map decides: "A" sends a channel-account entry with a negative amount and orders
 * the optional package, ending in an alert whose close button calls finishAllActivities; "B" works
 * out a fee and opens the QRCode screen.
 */
package com.elmerex.card;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import com.elmerex.card.other.Utils;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.custom.DialogCust;
import unnamed.RandomUtil;
import com.elmerex.card.net.ReqCallBack;

public class CardSign_sc_gh extends AppCompatActivity {
    public Dialog mLoadingDialog; public String session; public GlobalApplication app; public SignatureView signatureView;// 手写画板控件
    public HashMap<String, String> m_Params;public long exitTime = 0;
    /**
     * Copied from the order map in onCreate and read by later steps; payFlag and offerName must be
     * present because equals is called on them, and marketMoney must parse as an integer on the
     * "B" path.
     */
    public String tokenMsg,offerIds,channelId,custId,loginNo,mainOfferId,payFlag,marketMoney,offerName,phone;
    @Override
    public void onCreate(final Bundle savedInstanceState) {super.onCreate(savedInstanceState);setContentView(R.layout.card_sign);MyApplication.getInstance().addActivity(CardSign_sc_gh.this);
        app = (GlobalApplication) getApplication();
        // The intent must carry this map, since get is called on it at once; a missing key just
        // leaves its field null.
        m_Params = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
        payFlag=m_Params.get("payFlag");
        custId=m_Params.get("cust_id");
        marketMoney=m_Params.get("marketMoney");
        mainOfferId=m_Params.get("prod_offer_id_mian");
        offerIds=m_Params.get("offerIds");
        tokenMsg=m_Params.get("token");
        channelId=m_Params.get("channel_id");
        phone=m_Params.get("phone");
        loginNo=m_Params.get("login_no");
        offerName=m_Params.get("prod_offer_name");
        initStatusBar();
        //标题及标题栏按钮
        TextView title = (TextView) findViewById(R.id.id_title);
        title.setText("手写签名");
        ImageView back = (ImageView) findViewById(R.id.top_left_icon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
        }});
        /*
         *  画板部分
         */
        signatureView = (SignatureView) findViewById(R.id.signatureView);  // 从布局文件中获取画板组件
        signatureView.setPaintColor(Color.BLACK);  // 设置初始画笔颜色为黑色
        signatureView.setPaintWidth(10);  // 设置初始画笔宽度为10
        signatureView.setBackground(getResources().getColor(R.color.white));  // 设置画板背景颜色

        Button clear = (Button)findViewById(R.id.bt_clear);clear.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {if (Utils.isClickAllowed()) {signatureView.clear();signatureView.setPaintColor(Color.BLACK);signatureView.setPaintWidth(10);}}});
        // The loading dialog is created before uploadSignature, since that method and the
        // callbacks of both uploads close it.
        Button save = (Button)findViewById(R.id.bt_save);save.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {if (Utils.isClickAllowed()) {try {
            //添加等待
            mLoadingDialog = DialogCust.createLoadingDialog(CardSign_sc_gh.this, "上传中...");
            // 提交图片
            uploadSignature(signatureView.getBitmap());
        } catch (Exception e) {e.printStackTrace();}}}});
        session = app.getStrCookie();
        m_Params = (HashMap<String, String>) getIntent().getSerializableExtra(
                "dinnerService");
        showAlert("办理业务需本人手写签名！");
    }


    //键盘监听
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back needs a second press within 2000 ms of the one that showed the toast: presses at T
        // and T+1500 finish, presses at T and T+2500 show the toast twice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - exitTime > 2000) {// 如果两次按键时间间隔大于2秒，则不退出
                Toast.makeText(CardSign_sc_gh.this, "再按一次返回", Toast.LENGTH_SHORT).show();
                // 将系统当前的时间赋值给exitTime
                exitTime = System.currentTimeMillis();
                return true;
            }
            CardSign_sc_gh.this.finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 设置状态栏颜色
     */
    public void initStatusBar() {
        try {Window window = getWindow();window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {window.setStatusBarColor(getResources().getColor(R.color.common_blue_color));
        }} catch (Exception e) {e.printStackTrace();}}

    /**
     * setCancelable(false) keeps back presses and outside taps from dismissing the notice, leaving
     * only the close button.
     */
    public void showAlert(String content){AlertDialog.Builder builder = new AlertDialog.Builder(CardSign_sc_gh.this);AlertDialog alert = builder.setIcon(R.drawable.icon_notice_25)
            .setTitle("消息提醒").setMessage(content)
            .setNegativeButton("关闭",new DialogInterface.OnClickListener() {@Override
            public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.dismiss();
            }}).create();alert.setCancelable(false);alert.show();
    }

    /**
     * Same notice, but closing it also calls MyApplication's finishAllActivities; it is used only
     * for the final outcome of orderOptionalPackage.
     */
    public void showAlertAndLogout(String content){AlertDialog.Builder builder = new AlertDialog.Builder(CardSign_sc_gh.this);AlertDialog alert = builder.setIcon(R.drawable.icon_notice_25)
            .setTitle("消息提醒").setMessage(content)
            .setNegativeButton("关闭",new DialogInterface.OnClickListener() {@Override
            public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.dismiss();MyApplication.getInstance().finishAllActivities();
            }}).create();alert.setCancelable(false);alert.show();
    }


    /**
     * Uploads the pad image unchanged, as the first of two uploads to the same endpoint, with
     * idCardFlag "4"; the map must hold "idcard" and "phone", as trim() on a missing value throws.
     * bitmapOrg is final so the anonymous success callback can pass it on to uploadSignedTemplate.
     */
    public final void uploadSignature(final Bitmap bitmapOrg){
        byte[] data = null;
        try {ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapOrg.compress(Bitmap.CompressFormat.PNG, 100, baos);data = baos.toByteArray();
        } catch (Exception e) {e.printStackTrace();}
        String imageBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
        boolean signFlag = signatureView.getSigstatus();
        // An empty pad dismisses the loading dialog and shows a reminder without sending anything.
        if(!signFlag){mLoadingDialog.dismiss();showAlert("请手写签名并提交！");return;}
        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("idCard", m_Params.get("idcard").trim());
        params.put("idCardFlag", "4");
        params.put("imageStr", imageBase64);
        params.put("phoneNum", m_Params.get("phone").trim());
        RequestManager.getInstance(this).requestAsyn("app/business/s9p35_saveImageFromReader.jspa",session,1,params,new ReqCallBack<String>() {
            @Override
            public void onReqFailed(String errorMsg) {
                DialogCust.closeDialog(mLoadingDialog);
                showAlert(errorMsg+"\n请稍后再试！");
            }

            @Override
            public void onReqSuccess(String result) {
                try {
                    DialogCust.closeDialog(mLoadingDialog);JSONObject json = new JSONObject(result);String retCode = json.getString("retCode").trim();
                    if(retCode.equals("000000")){
                        // The agreement image is built only after the raw upload returns "000000",
                        // and from the same unrotated pad bitmap.
                        uploadSignedTemplate(bitmapOrg);
                    }else{showAlert("签名照片保存失败，请重新再试！");}
                }catch (Exception e){
                    showAlert(e.toString()+"签名上传失败，请重新再试！");
                }
            }
        });

    }

    /**生成电子协议单
     ***/
    @SuppressLint("ResourceType")
    public final void uploadSignedTemplate(final Bitmap bitmapOrg){
        // The signature is turned a quarter turn counter-clockwise, so its width and height swap,
        // and then shrunk to a tenth on each side before being placed on the template.
        Bitmap bitmap=rotateBitmap(bitmapOrg,100,40);
        bitmap=scaleBitmap(bitmap,100,40);
        InputStream is;
        // Only one exact offer name selects proc_gh_60; every other name gets proc_gh_19.
        // openRawResource reads the drawable file's bytes, which the ResourceType suppression
        // allows for a drawable id.
        if(offerName.equals("定制终端购机送费（499/190）")){
            is = CardSign_sc_gh.this.getResources().openRawResource(R.drawable.proc_gh_60);
        }else{
            is = CardSign_sc_gh.this.getResources().openRawResource(R.drawable.proc_gh_19);
        }

        // decodeStream usually returns an immutable bitmap, which overlaySignature copies before
        // drawing; the stream is closed once decoded and a close failure is only printed.
        Bitmap src = BitmapFactory.decodeStream(is);
        try {is.close();} catch (Exception e) {e.printStackTrace();}
        Drawable drawable= overlaySignature(src, bitmap,CardSign_sc_gh.this);
        // The composite drawable is drawn back into a fresh bitmap so it can be PNG-compressed and
        // Base64-encoded like the raw upload.
        Bitmap bitmapNew=drawableToBitmap(drawable);
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapNew.compress(Bitmap.CompressFormat.PNG, 100, baos);data = baos.toByteArray();
        } catch (Exception e) {e.printStackTrace();
        }
        String imageBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
        boolean signFlag = signatureView.getSigstatus();
        if(!signFlag){mLoadingDialog.dismiss();showAlert("请手写签名并提交！");return;}
        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("idCard", m_Params.get("idcard").trim());
        // Same endpoint, idcard and phone as the raw upload; only idCardFlag "agreementsign" and
        // the composite image differ.
        params.put("idCardFlag", "agreementsign");
        params.put("imageStr", imageBase64);
        params.put("phoneNum", m_Params.get("phone").trim());
        RequestManager.getInstance(this).requestAsyn("app/business/s9p35_saveImageFromReader.jspa",session,1,params,new ReqCallBack<String>() {
            @Override
            public void onReqFailed(String errorMsg) {
                showAlert(errorMsg+"\n请稍后再试！");
            }
            @Override
            public void onReqSuccess(String result) {
                try {
                    DialogCust.closeDialog(mLoadingDialog);JSONObject json = new JSONObject(result);String retCode = json.getString("retCode").trim();
                    if(retCode.equals("000000")){
                        // Only payFlag "A" or "B" leads further; any other value leaves the dialog
                        // closed and the screen as it is, with no message.
                        if(payFlag.equals("A")){
                            // 生成流水
                            saveChannelAccount();
                        }else if(payFlag.equals("B")){
                            // 转至二维码页面
                            StringBuilder strBuilder=new StringBuilder();
                            // The server's marketMoney is read as an integer count of hundredths: "1" gives
                            // payFee "0.01". A non-integer string throws and is reported by the
                            // catch below.
                            Float payFeeF=Integer.valueOf(marketMoney)/100.0F;
                            // Float.toString gives no fixed decimals: marketMoney "150" becomes
                            // 1.5 and payFee "1.5", while "19900" gives "199.0".
                            strBuilder.append(payFeeF);
                            // payFee is added to the shared order map and the whole map goes to
                            // QRCode; this screen is not finished.
                            m_Params.put("payFee",strBuilder.toString());
                            Bundle bundle1 = new Bundle();
                            bundle1.putSerializable("dinnerService", m_Params);
                            final Intent intent1 = new Intent(CardSign_sc_gh.this,
                                    QRCode.class);
                            intent1.putExtras(bundle1);
                            startActivity(intent1);
                        }

                    }else{showAlert("签名照片保存失败，请重新再试！");}
                }catch (Exception e){
                    showAlert(e.toString()+"签名上传失败，请重新再试！");
                }
            }
        });

    }

    /**
     * 生成流水
     */
    public final void saveChannelAccount() {
        //生成流程编号
        String busi_accept="";
        // busi_accept starts with a 12-digit local timestamp, two digits each for year, month,
        // day, hour, minute and second, followed by "/" and a suffix.
        SimpleDateFormat sdf1=new SimpleDateFormat("yyMMddHHmmss");
        busi_accept=sdf1.format(new Date());
        // The suffix is built by RandomUtil from the current thread's hash code, passed to
        // fitLength with 3, followed by randomString with 7.
        String uniqueStr= RandomUtil.fitLength(String.valueOf(Thread.currentThread().hashCode()),3)+RandomUtil.randomString(7);
        busi_accept=busi_accept+"/"+uniqueStr;
        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("channel_id", channelId);// 渠道编号
        params.put("acct_type_cd", "16");// 消费类型定值16
        params.put("busi_scene", "2");//场景减
        params.put("busi_accept", busi_accept);//  流水
        params.put("parent_accept", "");// parent_accept为空(目前空)
        // op_money is marketMoney with a minus sign and no division: "150" is sent as "-150",
        // whereas the "B" path shows the same value as payFee "1.5".
        params.put("op_money", "-" + marketMoney);
        params.put("op_type", "O");
        params.put("op_code", "9p53");
        params.put("op_login", loginNo);
        params.put("op_note", "");
        params.put("busi_key", phone);// 手机号码
        RequestManager.getInstance(this).requestAsyn("app/channelAccount/saveDchnAccdetail.jspa", session, 1, params,
                new ReqCallBack<String>() {
                    @Override
                    public void onReqFailed(String errorMsg) {
                        //失败：显示提示框
                        showAlert(errorMsg + "\n请稍后再试！");
                    }
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String msg = json.getString("msg").trim();
                            // Only retCode "000000" moves on to orderOptionalPackage; msg is read
                            // first, so a reply lacking msg lands in the catch even with a success
                            // code.
                            if (json.getString("retCode").trim().equals("000000")) {
                                orderOptionalPackage();
                            } else {
                                // 显示操作失败信息
                                showAlert(msg);
                            }
                        } catch (Exception e) {
                            showAlert(e.toString() + "请稍后重新再试！");
                        }

                    }
                });
    }

    /**
     * 统一订购可选包
     */
        public final void orderOptionalPackage() {
        // Last request of the "A" path: orders the optional package with the offer ids, token,
        // main offer id and customer id copied in onCreate.
        HashMap<String, String> params = new HashMap<String, String>();
            params.clear();
            params.put("acceptFlag","app");
            params.put("offerIds", offerIds);// 产品offerId
            params.put("tokenMsg", tokenMsg);
            params.put("mainOfferingId", mainOfferId);// 主套餐offerId
            params.put("custId", custId);// 客户标识
        RequestManager.getInstance(this).requestAsyn("business/optionalPackage/s9p96_optProdOrder.jspa",session,1,params,new ReqCallBack<String>() {
            @Override
            public void onReqFailed(String errorMsg) {
                // 显示结果
                showAlert(errorMsg+"\n请稍后再试！");
            }

            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject json= new JSONObject(result);
                    String msg = json.getString("msg").trim();
                    // Both a success and a server error end in showAlertAndLogout, so closing the
                    // alert ends the flow either way; only parse failures use the plain alert and
                    // leave the screen open.
                    if(json.getString("retCode").trim().equals("000000")){
                        showAlertAndLogout("您的"+offerName+"可选包已订购成功");
                    }else{
                        showAlertAndLogout(msg+",请联系管理员处理");
                    }
                }catch (Exception e){

                    showAlert(e.toString()+"网络错误，请联系管理员处理！");
                }

            }
        });
    }


    /**
     * 水印加到背景图
     */
    public static Drawable overlaySignature(Bitmap src, Bitmap signature,Context context){
        // Canvas needs a mutable bitmap, so an immutable source is replaced by a mutable ARGB_8888
        // copy; a mutable one is drawn on in place, changing the caller's bitmap.
        if(!src.isMutable()) {
        src = src.copy(Bitmap.Config.ARGB_8888, true);
    }
        Paint mPaint=new Paint();
        Canvas mCanvas=new Canvas(src);
        // The signature's top-left corner goes at x 150, y 446 in template pixels; any part past
        // the template's edges is clipped.
        mCanvas.drawBitmap(signature,150,446,mPaint);
        mCanvas.save();
        mCanvas.restore();
        Drawable drawable=new BitmapDrawable(context.getResources(), src);
        return drawable;
    }

    /**
     * Draws a drawable into a new bitmap at its intrinsic width and height; a drawable with no
     * intrinsic size reports -1, which createBitmap rejects.
     */
    public final Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();   // 取drawable的长宽
        int height = drawable.getIntrinsicHeight();
        // Anything not fully opaque gets ARGB_8888 to keep alpha; an opaque drawable gets 16-bit
        // RGB_565.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);        // 建立对应bitmap
        Canvas canvas = new Canvas(bitmap);         // 建立对应bitmap的画布
        // Without these bounds the drawable would draw into its default empty rectangle and the
        // bitmap would stay blank.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);      // 把drawable内容画到画布中
        return bitmap;
    }
    public static Bitmap rotateBitmap(Bitmap bitmap,int width, int height){
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Negative degrees turn counter-clockwise on Android's y-down canvas; a 1000×500 bitmap
        // comes out 500×1000, and filter true smooths the resampling.
        matrix.postRotate(-90);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight,matrix, true);
        return resizedBitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap,int width, int height){
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Both axes shrink to a tenth with filtering: the rotated 500×1000 example comes out about
        // 50×100.
        matrix.postScale(0.1f, 0.1f);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight,matrix, true);
        return resizedBitmap;
    }

}
