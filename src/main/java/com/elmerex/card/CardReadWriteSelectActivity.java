/*
 * Collects a customer's ID-card details from a reader screen, takes three ID photos, uploads them
 * one after another and then opens the completion screen. A reader is picked in a dialog and
 * launched for a result; its JSON reply fills the name, number, validity and address views. Each
 * photo goes into one shared cache file, which is decoded at reduced size into its ImageView and
 * tagged as taken. On submit the fields are checked and copied into the map passed in from the
 * previous screen. The front, back and handheld images are then posted in a fixed chain, each
 * started only from the previous success callback, and an operation trace is sent last.
 */
package com.elmerex.card;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.activity.Blutoothreader;
import com.ralreno.prm.hn.unicomclient.activity.JYreader;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.activity.SrReaderCard;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.camera.PhotoUtils;
import com.elmerex.card.camera.ToastUtils;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.other.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardReadWriteSelectActivity extends AppCompatActivity {
    /**
     * End date of the ID validity, cut from the validity view in OrderHandle, for example
     * "20350101", or "20991231" when the card reads "长期"; sent as expDate.
     */
    String txt_timelimit_tv = "";
    /**
     * Order id from the incoming map; when it is longer than one character, leaving by the back
     * icon first asks whether to release the order.
     */
    String s_orderId = "";
    private ImageView imgT, imgF, imgH;
    /**
     * Camera request codes; each is passed to the camera, then matched in onActivityResult to one
     * ImageView and to setViewImg index 1, 2 or 3.
     */
    public static final int TAKE_PHOTO_T = 10, TAKE_PHOTO_F = 20, TAKE_PHOTO_H = 30;
    private Uri imageUri;
    /**
     * The one file the camera writes to for whichever photo is in progress; opencame recreates it
     * and setViewImg reads it and then clears this field.
     */
    File outputImage;
    private Dialog mDialog;
    private TextView user_name_tv, user_card_tv, user_timelimit_tv, user_addr_tv, user_phone_tv;
    private Button btncomplete;//提交按钮
    /**
     * Map received under the "dinnerService" extra; it gains the customer fields and the uploaded
     * image URLs, then is forwarded whole to the next screen.
     */
    HashMap<String, String> hm;
    /**
     * Session cookie used by the three image uploads; it comes from the same getter as strCookie,
     * which the order release uses.
     */
    String Cookei;
    String is_idcard_device, is_idcard_imageRec, strCookie, is_alive_check;
    GlobalApplication myApp;
    /**
     * Label of the last reader entry tapped; it stays set between openings of the dialog and is
     * also written into the operation trace.
     */
    String readerType;
    LinearLayout main_layout1, main_layout2, main_layout3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the status bar styling before the layout is inflated.
        colorset();
        setContentView(R.layout.card_readwrite_activity);
        MyApplication.getInstance().addActivity(this);
        TextView title_TextView = (TextView) findViewById(R.id.title_TextView);
        title_TextView.setText("选择读卡方式");
        user_phone_tv = (TextView) findViewById(R.id.txt_phone);
        //读卡
        Button startQueryButton = (Button) findViewById(R.id.start_CardRead_button);
        startQueryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelect();
            }
        });
        user_name_tv = (TextView) findViewById(R.id.txt_name);
        user_card_tv = (TextView) findViewById(R.id.txt_id);
        user_timelimit_tv = (TextView) findViewById(R.id.txt_cardDate);
        user_addr_tv = (TextView) findViewById(R.id.txt_address);
        imgT = (ImageView) findViewById(R.id.img_Tface);
        imgT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasSdcard()) {
                    // 拍照
                    opencame(TAKE_PHOTO_T);
                } else {
                    ToastUtils.showShort(CardReadWriteSelectActivity.this, "设备没有SD卡！");
                    return;
                }
            }
        });

        imgF = (ImageView) findViewById(R.id.img_Fface);
        imgF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasSdcard()) {
                    // 拍照
                    opencame(TAKE_PHOTO_F);
                } else {
                    ToastUtils.showShort(CardReadWriteSelectActivity.this, "设备没有SD卡！");
                    return;
                }
            }
        });
        imgH = (ImageView) findViewById(R.id.img_Hface);
        imgH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasSdcard()) {
                    // 拍照
                    opencame(TAKE_PHOTO_H);
                } else {
                    ToastUtils.showShort(CardReadWriteSelectActivity.this, "设备没有SD卡！");
                    return;
                }
            }
        });
        ImageView imgBack = (ImageView) findViewById(R.id.imageViewBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (s_orderId.length() > 1) {
                    showAlertDialogSelect("是否\"确定\"返回？\n若\"确定\"将重新扫描iccid选套餐；\n(30分钟不做任何操作将回收订单)");
                } else {
                    finish();
                }
            }
        });
        //STEP2:获取Layout控件
        btncomplete = (Button) findViewById(R.id.start_sign_in_button);
        btncomplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isClickAllowed()) {// 防重复点击
                    OrderHandle();
                }
            }
        });
        TextView txtsever = (TextView) findViewById(R.id.jiaoseSJ_service);
        txtsever.setTextColor(Color.BLUE);
        txtsever.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtsever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showdetial();
            }
        });
        //获取STEP1上送的数据
        myApp = (GlobalApplication) getApplication();
        Cookei = myApp.getStrCookie();
        is_idcard_device = myApp.getIs_idcard_device();
        is_idcard_imageRec = myApp.getIs_idcard_imageRec();
        strCookie = myApp.getStrCookie();
        is_alive_check = myApp.getIs_alive_check();
        // Precondition: the intent must carry a HashMap with an "orderId" entry; later steps also
        // read its "phoneNo" and "tranOpAccept" entries.
        hm = (HashMap<String, String>) this.getIntent().getSerializableExtra("dinnerService");
        s_orderId = hm.get("orderId").trim();
        this.main_layout1 = (LinearLayout) findViewById(R.id.linear_tf);
        this.main_layout2 = (LinearLayout) findViewById(R.id.linear_h);
        this.main_layout3 = (LinearLayout) findViewById(R.id.linearlayout_aton_null);
        // With the check flag "1" the two photo layouts are hidden and the alternative layout is
        // shown instead.
        if (is_alive_check.equals("1")) {//活体检测 无拍照
            main_layout1.setVisibility(View.GONE);
            main_layout2.setVisibility(View.GONE);
            main_layout3.setVisibility(View.VISIBLE);
        }
    }

    private void showdetial() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); //先得到构造器
        View convertView = LayoutInflater.from(this).inflate(R.layout.card_enternetsever_view, null);
        builder.setView(convertView);
        // show() both creates and displays the dialog, and the returned instance is kept so the
        // cancel button can dismiss it.
        final AlertDialog dialog = builder.show(); //直接显示出对话框
        // 取消按钮
        convertView.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // 沉浸式状态栏代码..............................
    public void colorset() {
        try {
            Window window = getWindow();
            // Setting this flag lets the window draw the system bar background, which
            // setStatusBarColor needs; that method exists only from API 21, and any failure here
            // is printed and ignored.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(getResources().getColor(R.color.main_f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断sdcard是否被挂载
    public static boolean hasSdcard() {
        // Only a state of exactly MEDIA_MOUNTED counts, so storage mounted read-only gives false
        // and the camera is not opened.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * All three photos share one file name, so the file is deleted and recreated empty before each
     * shot and the previous photo's file is gone; an IOException here is only printed.
     */
    public void opencame(int flage) {
        // 创建File对象，用于存储拍照后的图片
        outputImage = new File(getExternalCacheDir(),
                "output_image.jpg");
        try {
            if (outputImage.exists()) {
                outputImage.delete();
            }
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 24) {
            imageUri = FileProvider.getUriForFile(
                    CardReadWriteSelectActivity.this,
                    "com.velrara.unicomclient.fileprovider", outputImage);// file转为Uri
        } else {
            imageUri = Uri.fromFile(outputImage);
        }
        // 启动相机程序
        PhotoUtils.takePicture(CardReadWriteSelectActivity.this, imageUri, flage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //读卡器返回的证件信息
        if (requestCode == 180 && resultCode == 11) {
            if (data != null) {
                String result = data.getStringExtra("data");
                try {
                    // The reply must hold Name, CardNo, Activity and Address; all four are read
                    // before any view is set, so a missing key throws JSONException, which is
                    // printed, and the views keep their old text.
                    JSONObject obj = new JSONObject(result);
                    String Name = obj.getString("Name");
                    String CardNo = obj.getString("CardNo");
                    String Activity = obj.getString("Activity");
                    String Address = obj.getString("Address");
                    user_name_tv.setText(Name);
                    user_card_tv.setText(CardNo);
                    // The validity is split after its first eight characters, so
                    // "2015010120350101" becomes "20150101-20350101"; OrderHandle depends on the
                    // dash sitting at index 8.
                    user_timelimit_tv.setText(Activity.substring(0, 8) + "-" + Activity.substring(8, Activity.length()));
                    user_addr_tv.setText(Address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (requestCode == 180 && resultCode == 112) {
            if (data != null) {
                String result = data.getStringExtra("data");
                try {
                    JSONObject obj = new JSONObject(result);
                    String Name = obj.getString("Name");
                    String CardNo = obj.getString("CardNo");
                    String Activity = obj.getString("Activity");
                    String Address = obj.getString("Address");

                    user_name_tv.setText(Name);
                    user_card_tv.setText(CardNo);
                    user_timelimit_tv.setText(Activity.substring(0, 8) + "-" + Activity.substring(8, Activity.length()));
                    user_addr_tv.setText(Address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only RESULT_OK is handled; the tag is set after the decode succeeds, so a failed decode
        // shows an alert and leaves the photo counted as not taken.
        if (requestCode == TAKE_PHOTO_T) {
            if (resultCode == RESULT_OK) {
                try {
                    setViewImg(1);
                    imgT.setTag("select_yes");
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialog(e.toString() + "照片读取失败，请重新拍照！");
                }
            }
        }
        if (requestCode == TAKE_PHOTO_F) {
            if (resultCode == RESULT_OK) {
                try {
                    setViewImg(2);
                    imgF.setTag("select_yes");
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialog(e.toString() + "照片读取失败，请重新拍照！");
                }
            }
        }
        if (requestCode == TAKE_PHOTO_H) {
            if (resultCode == RESULT_OK) {
                try {
                    setViewImg(3);
                    imgH.setTag("select_yes");
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialog(e.toString() + "照片读取失败，请重新拍照！");
                }
            }
        }
    }

    /**
     * Decodes in two passes: first only the bounds, to pick a sample size, then the actual pixels,
     * which then fill the ImageView chosen by k (1 front, 2 back, anything else handheld).
     */
    public void setViewImg(int k) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outputImage.getAbsolutePath(),
                options);// 只读取图片尺寸
        //计算缩放比
        int min = Math.min(options.outHeight, options.outWidth);
        // Sample factor from the shorter side: 3000 gives (int)(3000/600) = 5, 550 gives 0, which
        // the decoder treats as 1, and 500 or less gives 2; the decoder may round the factor down
        // to a power of two.
        int be = min > 500 ? (int) (min / 600.0F) : 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = be;
        // decodeFile returns null when the file cannot be decoded; the following call then throws,
        // and the caller reports it as a failed photo read.
        Bitmap bt = BitmapFactory.decodeFile(outputImage.getAbsolutePath(),
                options);
        int size = bt.getByteCount();
        Log.w("TAG照片信息22222222", "size: " + size + " width: " + bt.getWidth() + " heigth:" + bt.getHeight());
        if (k == 1) {
            imgT.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgT.setImageBitmap(bt);
        } else if (k == 2) {
            imgF.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgF.setImageBitmap(bt);
        } else {
            imgH.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgH.setImageBitmap(bt);
        }
        // Clearing the file reference means each decode matches exactly one opencame call.
        outputImage = null;
    }

    private void setSelect() {
        String[] items;
        // The fourth, image-recognition entry is offered only when that flag is "1".
        if (is_idcard_imageRec.equals("1")) {
            items = new String[]{"信通读取", "森锐读取", "军一读取", "其他"};
        } else {
            items = new String[]{"信通读取", "森锐读取", "军一读取"};
        }
        final String[] finalItems = items;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.c_show)
                .setTitle("请选择读卡器")
                .setSingleChoiceItems(finalItems, 6,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping an entry only records it; the screen is launched on
                                // confirm.
                                readerType = finalItems[which].trim();//记住方式
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 未选择读卡器
                        if (readerType == null) {
                            return;
                        }
                        Intent intent = new Intent();
                        // The three reader entries are started for result code 180, and two of
                        // them also get the map's tranOpAccept as loginTicket; "其他" starts the OCR
                        // screen with the whole map and expects no result.
                        switch (readerType) {
                            case "信通读取":
                                intent.setClass(CardReadWriteSelectActivity.this, Blutoothreader.class);
                                startActivityForResult(intent, 180);
                                break;
                            case "森锐读取":
                                intent.putExtra("loginTicket", hm.get("tranOpAccept"));
                                intent.setClass(CardReadWriteSelectActivity.this, SrReaderCard.class);
                                startActivityForResult(intent, 180);
                                break;
                            case "军一读取":
                                intent.putExtra("loginTicket", hm.get("tranOpAccept"));
                                intent.setClass(CardReadWriteSelectActivity.this, JYreader.class);
                                startActivityForResult(intent, 180);
                                break;
                            case "其他":
                                intent.putExtra("dinnerService", hm);
                                intent.setClass(CardReadWriteSelectActivity.this, CardImageActivity_OCRT.class);
                                startActivity(intent);
                                break;
                        }
                    }
                }).create();
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Checks run in order, and the first empty field or missing photo shows an alert and stops;
     * only if every check passes is the loading dialog created and the upload chain started.
     */
    private void OrderHandle() {
        //确认参数信息
        if (user_name_tv.getText().toString().trim().length() < 1) {
            showAlertDialog("客户姓名不能为空，请选读卡器读取数据！");
            return;
        }
        if (user_card_tv.getText().toString().trim().length() < 1) {
            showAlertDialog("证件号码不能为空，请选读卡器读取数据！");
            return;
        }
        if (user_timelimit_tv.getText().toString().trim().length() < 1) {
            showAlertDialog("有效期限不能为空，请选读卡器读取数据！");
            return;
        }
        // 日期转换
        String s = user_timelimit_tv.getText().toString().trim();
        // Drops the "yyyyMMdd-" prefix: "20150101-20350101" gives "20350101", and "20150101-长期"
        // gives "长期", which is then replaced by a fixed far date.
        txt_timelimit_tv = s.substring(9, s.length());
        if (txt_timelimit_tv.trim().equals("长期")) {
            txt_timelimit_tv = "20991231";
        }
        if (user_addr_tv.getText().toString().trim().length() < 1) {
            showAlertDialog("证件地址不能为空，请选读卡器读取数据！");
            return;
        }
        // A photo view whose tag still equals "select_no" blocks the submit; onActivityResult
        // switches the tag to "select_yes" after a successful decode.
        if (imgT.getTag().equals("select_no")) {
            showAlertDialog("请上传身份证正面照！");
            return;
        }
        if (imgF.getTag().equals("select_no")) {
            showAlertDialog("请上传身份证反面！");
            return;
        }
        if (imgH.getTag().equals("select_no")) {
            showAlertDialog("请上传手持身份证照！");
            return;
        }
        // The loading dialog stays open through the whole chain and is closed by whichever upload
        // step fails, or by the final one on success.
        mDialog = DialogCust.createLoadingDialog(this, "加载中...");
        //初始化参数
        JYinitdata();
    }

    /**
     * Copies the checked screen values into the shared map before any upload; the address goes in
     * under two keys, and cust_id is sent as an empty string.
     */
    public void JYinitdata() {
        hm.put("user_pwd", getString(R.string.setting_user_pwd));// timp set user_pwd
        hm.put("cust_name", user_name_tv.getText().toString().trim());
        hm.put("regAddrN", user_addr_tv.getText().toString().trim());
        hm.put("cust_id", "");
        hm.put("idCard", user_card_tv.getText().toString().trim());// 身份证id
        hm.put("auth_address", user_addr_tv.getText().toString().trim());
        hm.put("expDate", txt_timelimit_tv);
        upFaleviewT();
    }

    // STEP8 上传证件照和证件（正面 反面 手持 三张照片）
    private void upFaleviewT() {
        // Re-encodes the bitmap shown in the view, which is the downsampled one, as JPEG at
        // quality 90; NO_WRAP keeps the Base64 text free of line breaks inside the form value.
        Bitmap bitmap = ((BitmapDrawable) (imgT.getDrawable())).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byte_arr = baos.toByteArray();
        String strURL = "";
        String str_end = Base64.encodeToString(byte_arr, Base64.NO_WRAP);
        Log.w("TAG上传身份证正面11111", "size: " + str_end.length() + " bytes: " + byte_arr.length);
        HashMap<String, String> hashMap = new HashMap();
        hashMap.clear();
        hashMap.put("idCard", user_card_tv.getText().toString().trim());
        // idCardFlag tells the server which image this is: 1 front, 2 back, 3 handheld, matching
        // the three upload methods.
        hashMap.put("idCardFlag", "1");
        hashMap.put("imageStr", str_end);
        hashMap.put("phoneNum", hm.get("phoneNo").trim());
        strURL = "app/business/s9p35_saveImageFromReader.jspa";
        RequestManager.getInstance(CardReadWriteSelectActivity.this)
                .requestAsyn(strURL, Cookei, 1, hashMap, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            String retCode = obj.getString("retCode").trim();
                            // "000000" is the success code every request here checks; "data" holds
                            // a nested JSON string whose fileUrl is the stored image location.
                            if (retCode.equals("000000")) {
                                String data = obj.getString("data");
                                JSONObject date = new JSONObject(data);
                                String fileUrl = date.getString("fileUrl");
                                // The front image URL is kept under "fileUrl", and only then does
                                // the back upload start, so the order front, back, handheld is
                                // fixed.
                                hm.put("fileUrl", fileUrl);
                                upFaleviewF();
                            } else {
                                DialogCust.closeDialog(mDialog);
                                showAlertDialog("身份证照片保存失败，请调整拍照距离重新再试！");
                            }
                        } catch (Exception e) {
                            DialogCust.closeDialog(mDialog);
                            showAlertDialog(e.toString() + "证件上传失败，请重新再试！");
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        DialogCust.closeDialog(mDialog);
                        showAlertDialog(errorMsg + "\n请稍后再试！");
                    }
                });
    }

    private void upFaleviewF() {
        // Same steps as the front upload, but the ID number comes from the map that JYinitdata
        // filled.
        Bitmap bitmap = ((BitmapDrawable) (imgF.getDrawable())).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byte_arr = baos.toByteArray();
        String strURL = "";
        String str_end = Base64.encodeToString(byte_arr, Base64.NO_WRAP);
        Log.w("TAG上传身份证反面照片2222", "size: " + str_end.length() + " bytes: " + byte_arr.length);
        HashMap<String, String> hashMap = new HashMap();
        hashMap.clear();
        hashMap.put("idCard", hm.get("idCard").trim());
        hashMap.put("idCardFlag", "2");
        hashMap.put("imageStr", str_end);
        hashMap.put("phoneNum", hm.get("phoneNo").trim());
        strURL = "app/business/s9p35_saveImageFromReader.jspa";
        RequestManager.getInstance(CardReadWriteSelectActivity.this)
                .requestAsyn(strURL, Cookei, 1, hashMap, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            String retCode = obj.getString("retCode").trim();
                            if (retCode.equals("000000")) {
                                String data = obj.getString("data");
                                JSONObject date = new JSONObject(data);
                                String fileUrl = date.getString("fileUrl");
                                // The back image URL is kept under "back_img" before the handheld
                                // upload starts.
                                hm.put("back_img", fileUrl);
                                upFaleviewH();
                            } else {
                                DialogCust.closeDialog(mDialog);
                                showAlertDialog("身份证反面保存失败，请重新再试！");
                            }
                        } catch (Exception e) {
                            DialogCust.closeDialog(mDialog);
                            showAlertDialog(e.toString() + "身份证反面照上传失败，请重新再试！");
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        DialogCust.closeDialog(mDialog);
                        showAlertDialog(errorMsg + "\n请稍后再试！");
                    }
                });
    }

    private void upFaleviewH() {
        Bitmap bitmap = ((BitmapDrawable) (imgH.getDrawable())).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byte_arr = baos.toByteArray();
        String strURL = "";
        String str_end = Base64.encodeToString(byte_arr, Base64.NO_WRAP);
        Log.w("TAG上传身份证手持照片3333", "size: " + str_end.length() + " bytes: " + byte_arr.length);
        HashMap<String, String> hashMap = new HashMap();
        hashMap.clear();
        hashMap.put("idCard", hm.get("idCard").trim());
        hashMap.put("idCardFlag", "3");
        hashMap.put("imageStr", str_end);
        hashMap.put("phoneNum", hm.get("phoneNo").trim());
        strURL = "app/business/s9p35_saveImageFromReader.jspa";
        RequestManager.getInstance(CardReadWriteSelectActivity.this)
                .requestAsyn(strURL, Cookei, 1, hashMap, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            String retCode = obj.getString("retCode").trim();
                            if (retCode.equals("000000")) {
                                String data = obj.getString("data");
                                JSONObject date = new JSONObject(data);
                                String fileUrl = date.getString("fileUrl");
                                hm.put("hand_idCard_img", fileUrl);
                                // After the last URL is stored, the map is marked with open_type
                                // "1" and passed on to the completion screen.
                                hm.put("open_type", "1");
                                DialogCust.closeDialog(mDialog);
                                // The trace request runs asynchronously, so its callbacks can
                                // arrive after the completion screen has started, and any alert
                                // then opens on this activity.
                                sendDataTole(myApp);
                                Intent intent = new Intent(CardReadWriteSelectActivity.this, CardCompleteActivity.class);
                                intent.putExtra("dinnerService", hm);
                                startActivity(intent);
                            } else {
                                DialogCust.closeDialog(mDialog);
                                showAlertDialog("手持证件照保存失败，请重新再试！");
                            }
                        } catch (Exception e) {
                            DialogCust.closeDialog(mDialog);
                            showAlertDialog(e.toString() + "持证件照上传失败，请重新再试！");
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        DialogCust.closeDialog(mDialog);
                        showAlertDialog(errorMsg + "\n请稍后再试！");
                    }
                });
    }

    private void sendDataTole(GlobalApplication myApp) {
        // Both trace texts are assembled by string concatenation; they carry device build data,
        // the app's phone number, version, coordinates and the chosen reader type.
        String phone_owner = "{\n" + "\t\"品牌\": \"" + Build.BRAND + "\",\n"
                + "\t\"型号\": \"" + Build.MODEL + "\",\n"
                + "\t\"andriod系统版本\": \"" + android.os.Build.VERSION.RELEASE
                + "\",\n" + "\t\"手机生产厂商\": \"" + Build.MANUFACTURER + "\",\n"
                + "\t\"手机唯一标示\": \"" + Build.SERIAL + "\",\n"
                + "\t\"API版本\": \"" + Build.VERSION.SDK_INT + "\",\n"
                + "\t\"机主号码\": \"" + myApp.getMytel() + "\"\n" + "}";
        String op_action_info = "{\n" + "\t\"app版本号\": \""
                + myApp.getVersioncode() + "\",\n" + "\t\"经度\": "
                + myApp.getLongitude() + ",\n" + "\t\"纬度\": "
                + myApp.getLatitude() + ",\n" + "\t\"模块代码\": \"9p9a\",\n"
                + "\t\"状态标示\": \"1\",\n" + "\t\"开户方式\": \"1\",\n"
                + "\t\"读卡器类型\": \"" + readerType + "\",\n"
                + "\t\"操作功能模块\": \"新版简装\",\n" + "\t\"操作说明\": \"点击了新版简装，采用读卡器开户"
                + "CardReadWriteSelectActivity" + "。\"\n" + "}";
        HashMap<String, String> hashMap = new HashMap();
        hashMap.clear();
        try {
            // Each value is URL-encoded as UTF-8, which Java always supports, so the catch is not
            // expected to run.
            hashMap.put("phone_owner", URLEncoder.encode(phone_owner, "UTF-8"));// 机主信息
            hashMap.put("op_action_info",
                    URLEncoder.encode(op_action_info, "UTF-8"));// 操作信息
            hashMap.put("remark", URLEncoder.encode("", "UTF-8")); // 备注
        } catch (UnsupportedEncodingException e1) {// 异常处理
            e1.printStackTrace();
        }
        // The trace result only ever produces an alert on failure; it does not stop or undo the
        // move to the completion screen.
        RequestManager.getInstance(CardReadWriteSelectActivity.this)
                .requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa",
                        myApp.getStrCookie(),
                        1, hashMap,
                        new ReqCallBack<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    String retCode = obj.getString("retCode").trim();
                                    if (retCode.equals("000000")) {
                                    } else {
                                        showAlertDialog("日志记录失败！");
                                    }
                                } catch (Exception e) {
                                    showAlertDialog("日志记录失败！！");
                                }
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                showAlertDialog(errorMsg);
                            }
                        });
    }


    // 消息提示弹框，只有关闭按钮
    public void showAlertDialog(String msg) {
        // Shared alert for validation and network errors; it cannot be cancelled, so only its
        // close button dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.c_show)
                .setTitle("消息提醒")
                .setMessage(msg)
                .setNegativeButton("关闭",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    // 回收订单网络请求
    public void orderRelease() {
        // With no order id of more than one character, nothing is sent and the screen stays open.
        if (s_orderId.length() > 1) {
            //STEP0---------------加载弹框
            mDialog = DialogCust.createLoadingDialog(this, "加载中...");
            HashMap<String, String> mHashMap = new HashMap();
            mHashMap.clear();
            mHashMap.put("orderId", s_orderId.trim());
            RequestManager
                    .getInstance(CardReadWriteSelectActivity.this)
                    .requestAsyn(
                            "app/business/s9p9a_orderRelease.jspa",
                            strCookie,
                            1,
                            mHashMap,
                            new ReqCallBack<String>() {
                                @Override
                                public void onReqSuccess(String result) {
                                    try {
                                        JSONObject obj = new JSONObject(result);
                                        String retCode = obj.getString(
                                                "retCode").trim();
                                        // Success and any other return code both close the screen;
                                        // a parse error only closes the loading dialog and the
                                        // user stays here.
                                        if (retCode.equals("000000")) {
                                            DialogCust.closeDialog(mDialog);
                                            finish();

                                        } else {
                                            DialogCust.closeDialog(mDialog);
                                            mDialog.dismiss();
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        DialogCust.closeDialog(mDialog);
                                    }
                                }

                                @Override
                                public void onReqFailed(String errorMsg) {
                                    DialogCust.closeDialog(mDialog);
                                    // On a network failure the screen stays open so the release
                                    // can be tried again from the back icon.
                                    showAlertDialog(errorMsg + "请重新再试！");
                                }
                            });
        }
    }

    public void showAlertDialogSelect(String msg) {
        try {
            // Confirm releases the order, which closes the screen when it gets a readable reply;
            // cancel only closes the dialog, and any exception while building it is swallowed, so
            // then nothing is shown.
            AlertDialog dialog = new AlertDialog.Builder(
                    this)
                    .setIcon(R.drawable.c_show)
                    .setTitle("消息提醒")
                    .setMessage(msg)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    orderRelease();// 订单回收
                                }
                            })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {

        }

    }

    // 2s之内双击返回键退出该Activity
    private long firstTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Example: a press at time t sets firstTime; a press at t+1500 closes the screen,
            // while one at t+2500 shows the toast again and resets firstTime.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return true;
            } else {
                finish();
            }
        }
        // Reached for keys other than back, and after finish() on a second back press.
        return super.onKeyUp(keyCode, event);
    }
}
