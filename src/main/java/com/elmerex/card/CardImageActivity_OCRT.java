/*
 * Drives capture of the front side of an identity card for a business order. Tapping the image
 * fetches a signature, logs into the cloud OCR SDK and starts its scanner, then shows the
 * recognised name and number, checks them locally and uploads the Base64 image to the server. The
 * HashMap hm brings order data in from the previous screen, gathers idCard, cust_name,
 * auth_address and fileUrl along the way, and is passed on to CardImageActivity_OCRF. The next
 * button appears only after the server accepts the upload. A progress dialog stays up from the tap
 * until a callback dismisses it through hideLoading.
 */
package com.elmerex.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.ocr.OcrAppHandler;
import com.elmerex.card.cloudface.SignUseCase;
import com.webank.mbank.ocr.WbCloudOcrSDK;
import com.webank.mbank.ocr.net.EXIDCardResult;
import com.webank.mbank.ocr.tools.WbCloudOcrConfig;
import com.webank.normal.tools.WLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class CardImageActivity_OCRT extends Activity  implements View.OnClickListener{
    private static final String TAG = "CardImageActivity_OCRT";
    // 点击次数，退出程序，两次间隔时间
    private long firstTime = 0;
    Button nextButton;
    LinearLayout main_layout1;
    LinearLayout main_layout2;
    GlobalApplication myApp;
    String strCookie;

    /** 业务数据，在页面间传递*/
    HashMap<String , String> hm;
    private String appId = "YOUR_OCR_APP_ID";
    private String openApiAppVersion = "1.0.0";
    /**
     * Nothing in this class changes this value, so onClick always takes the front-side branch; 1
     * and 3 would select the combined and back-side modes.
     */
    private int typeIdCard = 2;// 	1:身份证；2:身份证正面;3:身份证反面
    /**
     * The initial vehicle-licence mode is overwritten in onClick before startOcrDemo passes type
     * to the scanner.
     */
    private WbCloudOcrSDK.WBOCRTYPEMODE type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeVehicleLicenseNormal;
    private SignUseCase signUseCase;
    /**
     * Regenerated on every tap and read again in startOcrDemo, so the signature request and the
     * SDK input data carry the same 32-letter value.
     */
    private String nonce;//随机数
    private String userId;
    private String orderNo;
    private String title;
    private TextView txtname;
    private TextView txtidCard;
    private ImageView positiveImageView;
    /**
     * Holds the most recent SDK result; each successful scan replaces it.
     */
    private EXIDCardResult result;
    private ProgressDialog progressDlg;
    //身份证号通配符
    public String REG_NUMBER = ".*\\d+.*";
    //姓名通配符
    public String REG_UPPERCASE = ".*[A-Z]+.*";
    /**
     * Each pattern matches a string that has at least one lowercase letter, uppercase ASCII letter
     * or listed symbol anywhere in it; REG_NUMBER above likewise matches any string holding a
     * digit.
     */
    public String REG_LOWERCASE = ".*[a-z]+.*";
    public String REG_SYMBOL = ".*[~!@#$%^&*()_+|<>,.·?/:;\'\\[\\]{}\"]+.*";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_image_ocrt);
        MyApplication.getInstance().addActivity(this); // MyApplication管理activity的退出

        myApp = (GlobalApplication) getApplication(); // 获取全局变量
        strCookie = myApp.getStrCookie();
        OcrAppHandler ocrAppHandler = new OcrAppHandler(this);
        signUseCase = new SignUseCase(ocrAppHandler);

        // 获取销售id和号码
        // hm is the intent extra, which must carry "orderId", and later "phoneNo". A missing key
        // throws when trim() is called on it.
        hm = (HashMap<String , String>) getIntent().getSerializableExtra("dinnerService");
        // Trimmed once here; startOcrDemo passes orderNo unchanged as the SDK order number and
        // userId as the SDK user id.
        this.orderNo = hm.get("orderId").trim();
        this.userId = myApp.getUser_id().trim();
        initView();
    }



    private void initView() {

        positiveImageView = (ImageView) findViewById(R.id.yesImageView);
        positiveImageView.setOnClickListener(this);

        nextButton = (Button) findViewById(R.id.start_next_button);
        nextButton.setOnClickListener(this);

        txtname = (TextView) findViewById(R.id.txt_name);
        txtidCard = (TextView) findViewById(R.id.txt_id);

        // 绑定需要动态显示的标题
        TextView titleTextView = (TextView) findViewById(R.id.title_TextView);
        titleTextView.setText("上传证件人像面");
        // 返回按钮绑定单击事件
        ImageView backImageView = (ImageView) findViewById(R.id.imageViewBack);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 初始显示 下一步按钮
        nextButton.setVisibility(View.GONE);

        // 初始显示 身份证信息布局
        main_layout1 = (LinearLayout) findViewById(R.id.ok_view);
        // Both result layouts and the next button stay hidden until upFaleviewT receives a success
        // code from the server.
        main_layout1.setVisibility(View.GONE);//隐藏

        // 初始显示 身份证姓名和ID号布局
        main_layout2 = (LinearLayout) findViewById(R.id.txtOK_view);
        main_layout2.setVisibility(View.GONE);//隐藏

        //加载控件初始化
        initProgress();

    }

    @Override
    public void onClick(View v) {
        // 点击图片就进行身份证识别
        if (v.getId() == R.id.yesImageView) {
            // 判断是身份证正面、反面还是人脸
            if (typeIdCard == 1) {
                type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal;//正面+反面
                title = "身份证识别";
            } else if (typeIdCard == 2) {
                type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeFrontSide;//正面
            } else {
                type = WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBackSide;//反面
            }

            // Shown before the asynchronous signature request; the login-failure,
            // recognition-failure, unreadable-image and upload callbacks below dismiss it through
            // hideLoading.
            progressDlg.show();
            // 接入者自定义生成
            this.nonce = randomAlphabetic(32);
            getSign("data_mode_ocr");
        } else {
            // The back image has its own listener, so the only other view routed here is the next
            // button.
            sendview();
        }
    }

    /**
     * 下一页
     */
    private void sendview() {
        // The trace report is sent asynchronously and the next screen starts immediately, so the
        // report's outcome does not hold back navigation.
        sendDataTole(myApp);
        Bundle bundle = new Bundle();
        bundle.putSerializable("dinnerService", hm);
        Intent intent = new Intent(CardImageActivity_OCRT.this, CardImageActivity_OCRF.class);
        intent.putExtras(bundle);
        // hm travels under the same "dinnerService" key that onCreate reads, with request code 11.
        startActivityForResult(intent, 11);
    }

    public void hideLoading() {
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }

    private void getSign(String fun) {
        // Hands the cookie, user id, current nonce and this activity to the sign use case;
        // "data_mode_ocr" names the function to be signed.
        signUseCase.execute(fun,strCookie,userId,nonce,CardImageActivity_OCRT.this);
    }
    public void startOcrDemo(String resultSign){
        Bundle bundle = new Bundle();
        // InputData combines the order number, app id, app version, the nonce from onClick, the
        // user id and the signature passed in.
        WbCloudOcrSDK.InputData data = new WbCloudOcrSDK.InputData(orderNo, appId,
                openApiAppVersion, nonce, userId, resultSign);
        bundle.putSerializable("inputData", data);
        bundle.putString("title_bar_color", "#ffffff");
        bundle.putString("title_bar_content", title);
        bundle.putString("water_mask_text", "仅供本次业务使用");
        // Scan timeout in milliseconds: 20000 means 20 seconds.
        bundle.putLong("scan_time", 20000);//识别超时时间设置
        bundle.putString("ocr_flag", "1");
        WbCloudOcrConfig.getInstance().setEnableLog(true);
        WbCloudOcrSDK.getInstance().init(CardImageActivity_OCRT.this, bundle, new WbCloudOcrSDK.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                WLogger.d(TAG, "onLoginSuccess()");
                // 登录成功
                WbCloudOcrSDK.getInstance().startActivityForOcr(CardImageActivity_OCRT.this, new WbCloudOcrSDK.IDCardScanResultListener() {
                    @Override
                    public void onFinish(String result, String msg) {
                        WLogger.d(TAG, "onFinish()" + result + " msg:" + msg);
                        // Only the code "0" is treated as success; any other code just logs and
                        // hides the progress dialog.
                        if ("0".equals(result)) { // 识别成功，通过 WbCloudOcrSDK.getInstance().getResultReturn() 获取结果
                            // 获取本次识别的模式
                            WbCloudOcrSDK.WBOCRTYPEMODE type = WbCloudOcrSDK.getInstance().getModeType();
                            if (type.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal)
                                    || type.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeFrontSide)
                                    || type.equals(WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeBackSide)) {
                                // 获取识别结果
                                CardImageActivity_OCRT.this.result = WbCloudOcrSDK.getInstance().getResultReturn();
                                // image2Bytes returns null when the file at frontFullImageSrc
                                // cannot be opened, which the next check turns into an alert.
                                byte[] faleviewT = image2Bytes(CardImageActivity_OCRT.this.result.frontFullImageSrc);
                                if (faleviewT == null) {
                                    hideLoading();
                                    showAlertDialog("身份证照片读取失败，请重新再试！");
                                    return;
                                }
                                Bitmap bitmap1 = BitmapFactory.decodeByteArray(faleviewT, 0,
                                        faleviewT.length);
                                positiveImageView.setImageBitmap(bitmap1);
                                txtname.setText(CardImageActivity_OCRT.this.result.name);
                                txtidCard.setText(CardImageActivity_OCRT.this.result.cardNum);

                                // Stored before validation, so hm holds whatever the SDK read;
                                // sendDataTole and later pages read these keys.
                                hm.put("idCard",CardImageActivity_OCRT.this.result.cardNum);
                                hm.put("cust_name",CardImageActivity_OCRT.this.result.name);
                                hm.put("auth_address",CardImageActivity_OCRT.this.result.address);

                                // 校验证件号码的合法性
                                if(!checkIdwordRule(CardImageActivity_OCRT.this.result.cardNum.trim())){
                                    showAlertDialog("识别出的身份证号码格式不正确，请重新上传照片");
                                }
                                //校验姓名的合法性，是否包括英文、数字、符号
                                if(!checkNamewordRule(CardImageActivity_OCRT.this.result.name.trim())){
                                    showAlertDialog("识别出的姓名格式不正确，核对与照片是否一致，如不一致请重新上传照片");
                                }

                                upFaleviewT(CardImageActivity_OCRT.this.result.cardNum, faleviewT);
                            }
                        } else {
                            //本次识别失败
                            WLogger.d(TAG, "识别失败");
                            hideLoading();
                        }
                    }
                }, type);
            }
            @Override
            public void onLoginFailed(String errorCode, String msg) {
                // 登录失败
                WLogger.d(TAG, "onLoginFailed()");
                hideLoading();
                // The code "-20000" gets a parameter-error toast; every other code shows its code
                // and message.
                if (errorCode.equals("-20000")) {
                    Toast.makeText(CardImageActivity_OCRT.this, "传入参数有误！" + msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CardImageActivity_OCRT.this, "登录OCR sdk失败！errorCode= " + errorCode
                            +" ;errorMsg=" +msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    private void upFaleviewT(final String idCard, byte[] faleview) {
        // NO_WRAP keeps the Base64 text on one line with no newline characters inside the request
        // field.
        String imgStr = Base64.encodeToString(faleview, Base64.NO_WRAP);
        Log.w("TAG上传身份证正面11111", "size: " + imgStr.length() + " bytes: " + faleview.length);
        HashMap<String, String> ehm = new HashMap<String, String>();
        ehm.clear();
        ehm.put("idCard", idCard.trim());
        ehm.put("idCardFlag", "1");
        ehm.put("imageStr", imgStr);
        // Requires "phoneNo" in hm; a missing key throws when trim() is called.
        ehm.put("phoneNum", hm.get("phoneNo").trim());
        RequestManager.getInstance(CardImageActivity_OCRT.this).requestAsyn(
                "app/business/s9p35_saveImageFromReader.jspa",
                strCookie, 1, ehm, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject jb = new JSONObject(result);
                            // "000000" marks success. The "data" field is itself a JSON string
                            // that is parsed a second time to reach fileUrl, e.g. data =
                            // "{\"fileUrl\":\"...\"}".
                            if (jb.getString("retCode").trim().equals("000000")) {
                                String fileUrl = jb.getString("data"); // 取出data数据
                                // 取出fileUrl，HashMap存值
                                JSONObject data = new JSONObject(fileUrl);
                                fileUrl = data.getString("fileUrl");
                                hm.put("fileUrl", fileUrl);
                                hideLoading();
                                // 识别到信息才显示下一步
                                main_layout2.setVisibility(View.VISIBLE);
                                main_layout1.setVisibility(View.VISIBLE);
                                nextButton.setVisibility(View.VISIBLE);
                            } else {
                                hideLoading();
                                showAlertDialog("身份证照片保存失败，请调整拍照距离重新再试！");
                            }
                        } catch (Exception e) {
                            hideLoading();
                            showAlertDialog(e.toString()+"证件上传失败，请重新再试！");
                        }

                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        hideLoading();
                        showAlertDialog(errorMsg + "\n请稍后再试！");

                    }
                });
    }


    //文件转Byte
    public byte[] image2Bytes(String fileName) {
        // Stays null if opening or reading throws, which the OCR callback treats as a failed read.
        byte[] buffer = null;
        try {
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read call.
            buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    //校验 身份证号是否合法
    public boolean checkIdwordRule(String idCardNum){
        boolean isValidata = false;
        // All four rules must pass: exactly 18 characters, at least one digit, characters 6 to 13
        // form a strict yyyyMMdd date, and the first two characters contain an entry of adCardID.
        // A number whose characters 6 to 13 read 19900230 fails because February 30 does not
        // parse. Because || stops at the first failure, substring is only reached once the length
        // is known to be 18.
        if(idCardNum.length() != 18 || !idCardNum.matches(REG_NUMBER) ||
                !isValidDate(idCardNum.substring(6,14)) || !hasAd(CardImageActivity_OCRT.this,idCardNum.substring(0, 2))) { // 只要其中一个不匹配，校验都不通过,身份证号码错误
            isValidata = false;
        }else{
            isValidata = true;
        }
        return isValidata;
    }

    /**
     * 验证身份证地区码是否合法
     * @param str
     * @return
     */
    public  boolean hasAd(Context context,String str){
        // The area codes come from the string-array resource adCardID.
        String[] cards = context.getResources()
                .getStringArray(R.array.adCardID);
        for(String card:cards){
            // Uses contains, not equals: returns true at the first array entry found inside the
            // two-character prefix, false if none is found.
            if(str.contains(card)){
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否是日期格式
     * @param date
     * @return
     */
    public boolean isValidDate(String date) {
        boolean convertSuccess = true;
        // 指定日期格式为四位年/两位月份/两位日期，注意yyyyMMdd区分大小写；
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            // 设置lenient为false. 否则SimpleDateFormat会比较宽松地验证日期，比如2007/02/29会被接受，并转换成2007/03/01
            format.setLenient(false);
            // Only ParseException turns the result false; the caller always passes an 8-character
            // substring.
            format.parse(date);
        } catch (ParseException e) {
            // 如果throw java.text.ParseException，就说明格式不对
            convertSuccess = false;
        }
        return convertSuccess;
    }



    public boolean checkNamewordRule(String realName){
        boolean flag = false;
        // Names must be 2 or 3 characters long; null or any other length returns false before any
        // pattern runs.
        if(realName == null || (realName.length() < 2) || (realName.length() > 3)){
            return flag;
        }
        //特殊字符标识变量
        int returnFlag = 0;
        // Each matching pattern increments returnFlag, and the method returns true only when none
        // matched. For example "张三" passes, "Li" fails on the uppercase pattern, and "王2" fails on
        // the digit pattern.
        if(realName.matches(REG_NUMBER)){
            returnFlag++;
        }
        if(realName.matches(REG_LOWERCASE)){
            returnFlag++;
        }
        if(realName.matches(REG_UPPERCASE)){
            returnFlag++;
        }
        if(realName.matches(REG_SYMBOL)){
            returnFlag++;
        }
        return (returnFlag > 0) ? false : true;
    }


    /**
     *   转圈圈
     */
    private void initProgress() {
        if(progressDlg != null){
            progressDlg.dismiss();
        }
        // Both branches create the same dialog; only below Ice Cream Sandwich is the inverse
        // background also forced.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            progressDlg = new ProgressDialog(this);
        }else {
            progressDlg = new ProgressDialog(this);
            progressDlg.setInverseBackgroundForced(true);
        }
        progressDlg.setMessage("加载中...");
        progressDlg.setIndeterminate(true);
        progressDlg.setCanceledOnTouchOutside(false);
        progressDlg.setCancelable(true);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // This later call overrides the earlier setCancelable(true), so the back key cannot cancel
        // the dialog and only hideLoading closes it.
        progressDlg.setCancelable(false);
    }

    // 生成随机报文
    private static String randomAlphabetic(int NumberOfAlpha) {
        StringBuilder sb = new StringBuilder();
        try {
            SecureRandom rd = SecureRandom.getInstance("SHA1PRNG");
            for (int i = 0; i < NumberOfAlpha; i++) {
                // nextInt() % 52 lies in -51..51, and abs maps it to 0..51. Values 26 to 51 become
                // a to z, and 0 to 25 become A to Z. For example -30 gives 30, then 4, which is
                // 'e'.
                int rnd = Math.abs(rd.nextInt() % 52);
                if (rnd >= 26) {
                    rnd = rnd - 26;
                    sb.append((char) (rnd + 'a'));
                } else {
                    sb.append((char) (rnd + 'A'));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // If the SHA1PRNG algorithm cannot be obtained, the nonce becomes an empty string.
            return "";
        }
        return sb.toString();
    }

    /**
     * 消息提醒 Dialog
     * */
    public void showAlertDialog(String msg) { // 消息提示
        AlertDialog showDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.c_show).setTitle("消息提醒")
                .setMessage(msg)
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // Not cancelable, so the dialog closes only through its 关闭 button.
        showDialog.setCancelable(false);
        showDialog.show();
    }

    /**
     * 拍照 数据打点参数
     * @param globalApp
     */
    private void sendDataTole(GlobalApplication globalApp) {
        // Collects brand, model, release, manufacturer, serial, SDK level and the owner number
        // from the global application into JSON-shaped text built by concatenation.
        String phone_owner_information = "{\n" +
                "\t\"品牌\": \""+ Build.BRAND +"\",\n"+
                "\t\"型号\": \""+Build.MODEL+"\",\n"+
                "\t\"andriod系统版本\": \""+Build.VERSION.RELEASE+"\",\n"+
                "\t\"手机生产厂商\": \""+Build.MANUFACTURER+"\",\n"+
                "\t\"手机唯一标示\": \""+Build.SERIAL+"\",\n"+
                "\t\"API版本\": \""+Build.VERSION.SDK_INT+"\",\n"+
                "\t\"机主号码\": \""+globalApp.getMytel()+"\"\n"+
                "}";

        String op_action_info = "{\n" +
                "\t\"app版本号\": \""+globalApp.getVersioncode()+"\",\n"+
                "\t\"手机号码\": "+hm.get("phoneNo").trim()+",\n"+
                "\t\"模块代码\": \"9p9a\",\n"+
                "\t\"状态标示\": \"1\",\n"+
                "\t\"开户方式\": \"2\",\n"+
                "\t\"证件号码\": \""+hm.get("idCard").trim() +"\",\n"+
                "\t\"姓名\": \""+hm.get("cust_name").trim()+"\",\n"+
                "\t\"操作功能模块\": \"新版简装-上传身份证正面\",\n"+
                "\t\"操作说明\": \"照片识别开户-上传身份证正面CardImageActivity_T。\"\n"+
                "}";



        HashMap<String, String> ehm = new HashMap<String, String>();
        ehm.clear();

        try {
            ehm.put("phone_owner", URLEncoder.encode(phone_owner_information, "UTF-8"));
            ehm.put("op_action_info", URLEncoder.encode(op_action_info, "UTF-8"));
            ehm.put("remark", URLEncoder.encode("", "UTF-8"));
            // encode的原因是：请求报文有+号，转换回来之后,变为空格，如果想表示+号，那么应该编码,/,@,$,&,?,:等符号不能直接放到url的参数里面
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A non-"000000" code, an unparsable reply or a failed request each only shows a dialog;
        // none of them stop the navigation started in sendview.
        RequestManager.getInstance(CardImageActivity_OCRT.this).requestAsyn(
                "/app/business/s9p9a_saveAppOpTrace.jspa",
                globalApp.getStrCookie(), 1, ehm, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject jb = new JSONObject(result);
                            if(jb.getString("retCode").trim().equals("000000")){
                            }else{
                                showAlertDialog("日志记录失败！");
                            }
                        }catch (Exception e){
                            showAlertDialog("日志记录失败！！");
                        }
                    }
                    @Override
                    public void onReqFailed(String errorMsg) {
                        showAlertDialog(errorMsg);
                    }
                });
    }


    /**
     * 对物理返回键\HOME键等按键的拦截
     */
    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // The listed keys are consumed by returning true without any action; every other key goes
        // to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_CALL:
                break;
            case KeyEvent.KEYCODE_STAR:
                break;
            case KeyEvent.KEYCODE_SYM:
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    //点击手机返回键，必须按两下才退出
    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // firstTime starts at 0, so the first back press always shows the toast. A press at
            // 10000 ms followed by one at 11500 ms gives a gap of 1500, which is not over 2000, so
            // the activity finishes.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次",
                        Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return true;
            } else {
                // After finish, control falls through to super.onKeyUp.
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

}
