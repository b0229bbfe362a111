/*
 * Drives one step of a card-opening flow: the user takes a photo with the camera, checks the
 * edited address, then submits the photo and the updated customer map. The map arrives in the
 * "dinnerService" extra and is held in hm for the whole screen. Tapping the image opens the
 * camera, and onActivityResult decodes the captured file into the ImageView. Submission then sends
 * an operation-trace log and uploads the displayed bitmap as Base64, both asynchronously. A
 * successful upload adds the returned file URL to hm and passes it on to CardCompleteActivity.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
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
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class CardImageActivity_H extends AppCompatActivity {

    /**
     * Cookie captured once in onCreate from the application object; upFaleview sends this cached
     * value, while sendDataTole reads the cookie again from the application.
     */
    String Cookei;
    /**
     * Customer data shared with the previous and next screens; initView fills it, the submit
     * button edits it, and the upload callback adds the photo URL before forwarding it.
     */
    HashMap<String, String> hm;
    GlobalApplication myApp;
    ImageView hand_ImageView;
    ProgressBar prg;
    EditText txt_id, txt_name, txt_address;
    private Uri imageUri;
    Button btnnext;
    /**
     * Time of the last back-key release that showed the exit hint; starting at 0 means the first
     * press always shows the hint.
     */
    private long firstTime = 0;

    /**
     * Capture target created by opencame and cleared by setViewImg, so each decode needs a fresh
     * capture first.
     */
    File outputImage;
    private Dialog mDialog;
    /**
     * Request code passed to the camera and matched again in onActivityResult.
     */
    public static final int TAKE_PHOTO_H = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the window flags and status bar colour are in place before
        // the layout is shown.
        colorset();
        setContentView(R.layout.card_activity_image_h);
        MyApplication.getInstance().addActivity(CardImageActivity_H.this);

        hand_ImageView = (ImageView) this.findViewById(R.id.hand_ImageView);

        hand_ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSdcard()) {
                    // The external cache directory used for the capture file depends on mounted
                    // external storage, so the camera opens only when storage is mounted.
                    opencame(TAKE_PHOTO_H);
                } else {
                    ToastUtils.showShort(CardImageActivity_H.this, "设备没有SD卡！");
                }
            }
        });


        //确认并提交
        btnnext = (Button) CardImageActivity_H.this.findViewById(R.id.start_next_button);
        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The submission runs only when Utils.isClickAllowed() returns true.
                if (Utils.isClickAllowed()) {
                    // The tag changes to "select_yes" only after a capture has been decoded; while
                    // it still reads "select_no" the user is asked to take the photo first.
                    if (hand_ImageView.getTag().equals("select_no")) {
                        showAlertDialog("请上传手持身份证正面和SIM卡照！");
                    } else {
                        hm.remove("auth_address");
                        hm.remove("");
                        // The address may have been edited on this screen, so the trimmed text
                        // replaces the incoming value and is also copied to regAddrN.
                        hm.put("auth_address", txt_address.getText().toString().trim());
                        hm.put("regAddrN", txt_address.getText().toString().trim());
                        hm.put("open_type", "2");

                        // The trace log and the upload are separate requests; a failed log shows
                        // its own dialog but does not stop the upload.
                        sendDataTole(myApp);
                        upFaleview();
                    }
                }

            }
        });


        TextView jiaose_text = (TextView) CardImageActivity_H.this.findViewById(R.id.jiaoseSJ_service);
        jiaose_text.setTextColor(Color.BLUE);
        jiaose_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        jiaose_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showdetial();
            }
        });

        ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CardImageActivity_H.this.finish();
            }
        });

        TextView title_TextView = (TextView) this.findViewById(R.id.title_TextView);
        title_TextView.setText("上传手持照片");
        // myApp and Cookei are set here, before any button can be tapped, because the click
        // handlers read them.
        myApp = (GlobalApplication) getApplication();
        Cookei = myApp.getStrCookie();
        //界面显示数据
        initView();
    }

    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        // Any other state, including a read-only mount, returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    public void opencame(int code) {
        // The same file name is reused for every capture; deleting and recreating it gives the
        // camera an empty file to write.
        outputImage = new File(getExternalCacheDir(), "output_image.jpg");
        try {
            if (outputImage.exists()) {
                outputImage.delete();
            }
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= 24) {

            imageUri = FileProvider.getUriForFile(CardImageActivity_H.this, "com.velrara.unicomclient.fileprovider", outputImage);
        } else {
            imageUri = Uri.fromFile(outputImage);
        }
        PhotoUtils.takePicture(CardImageActivity_H.this, imageUri, code);
    }

    /*
     点击操作日志记录
     */
    private void sendDataTole(GlobalApplication app) {

        // Both JSON payloads are built by string concatenation, so the values are inserted exactly
        // as the Build and application getters return them.
        String phoneInfo =  "{\n" +
                "\t\"品牌\": \"" + android.os.Build.BRAND + "\",\n" +
                "\t\"型号\": \"" + android.os.Build.MODEL + "\",\n" +
                "\t\"andriod系统版本\": \"" + android.os.Build.VERSION.RELEASE + "\",\n" +
                "\t\"手机生产厂商\": \"" + android.os.Build.MANUFACTURER + "\",\n" +
                "\t\"手机唯一标示\": \"" + android.os.Build.SERIAL + "\",\n" +
                "\t\"API版本\": \"" + android.os.Build.VERSION.SDK_INT + "\",\n" +
                "\t\"机主号码\": \"" + app.getMytel() + "\"\n" +
                "}";

        String actionInfo = "{\n" +
                "\t\"app版本号\": \"" + app.getVersioncode() + "\",\n" +
                "\t\"经度\": " + app.getLongitude() + ",\n" +
                "\t\"纬度\": " + app.getLatitude() + ",\n" +
                "\t\"模块代码\": \"9p9a\",\n" +
                "\t\"状态标示\": \"1\",\n" +
                "\t\"开户方式\": \"2\",\n" +
                "\t\"操作功能模块\": \"新版简装-上传身份证手持\",\n" +
                "\t\"操作说明\": \"照片识别开户-上传身份证手持CardImageActivity_H。\"\n" +
                "}";
        HashMap<String, String> map = new HashMap<String, String>();
        map.clear();

        try {
            // Each payload is URL-encoded as UTF-8 before it is put in the request map; the remark
            // is an encoded empty string.
            String encodePhone = URLEncoder.encode(phoneInfo, "UTF-8");
            String encodeAction = URLEncoder.encode(actionInfo, "UTF-8");
            String encoderemerk = URLEncoder.encode("", "UTF-8");

            map.put("phone_owner", encodePhone);
            map.put("op_action_info", encodeAction);
            map.put("remark", encoderemerk);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        RequestManager.getInstance(this).requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa", app.getStrCookie(), 1, map, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {

                try {
                    JSONObject js = new JSONObject(result);
                    String retcode = js.getString("retCode");
                    // Any retCode other than "000000", or a body that does not parse as JSON, is
                    // reported as a logging failure.
                    if (!retcode.trim().equals("000000")) {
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


    //设置状态栏颜色和使用状态栏自带管理系统
    public void colorset() {
        try {
            Window window = this.getWindow();
            //添加Flag把状态栏设为可绘制模式
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(getResources().getColor(R.color.main_f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //初始化页面数据
    public void initView() {
        // Every field below reads from the "dinnerService" extra.
        hm = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");

        txt_id = (EditText) this.findViewById(R.id.txt_id);
        // hm is dereferenced right away, so the starting intent must carry the map, or this line
        // throws.
        txt_id.setText(hm.get("idCard"));
        txt_name = (EditText) this.findViewById(R.id.txt_name);
        txt_name.setText(hm.get("cust_name"));
        txt_address = (EditText) this.findViewById(R.id.txt_address);
        txt_address.setText(hm.get("auth_address"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture skips decoding and only re-enables the next button.
        if (requestCode == TAKE_PHOTO_H && resultCode == RESULT_OK) {
            try {

                setViewImg();
                // The tag is set after setViewImg returns, so a decode that throws leaves the
                // image unselected and shows the error dialog instead.
                hand_ImageView.setTag("select_yes");
            } catch (Exception e) {
                e.printStackTrace();
                showAlertDialog(e.toString() + "照片读取失败，请重新拍照！");
            }
        } else {
            btnnext.setEnabled(true);
        }
    }

    //设置本地照片显示
    public void setViewImg() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, so the sample size can be chosen without
        // loading the full bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(outputImage.getAbsolutePath(), options);
        int minSize = Math.min(options.outHeight, options.outWidth);
        int inSampleSize = 2;
        // The shorter side is scaled toward about 600 px: 3000x4000 gives 3000 / 600 = 5, while
        // any side of 500 or less uses 2. Values from 501 to 599 truncate to 0, which
        // BitmapFactory treats as 1.
        if (minSize > 500) {
            inSampleSize = (int) (minSize / 600f);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(outputImage.getAbsolutePath(), options);
        Log.w("TAG照片信息22222222", "size: " + bitmap.getByteCount() + " width: " + bitmap.getWidth() + " heigth:" + bitmap.getHeight());

        hand_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        hand_ImageView.setImageBitmap(bitmap);
        // The reference is cleared once the bitmap is shown, so only the ImageView keeps the
        // photo, and it is from there that upFaleview uploads it.
        outputImage = null;
    }

    //inputStream转Byte
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        // Copies the stream in chunks of up to 4096 bytes until read returns -1; the input stream
        // is not closed here.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    //开户说明
    private void showdetial() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CardImageActivity_H.this);
        View view = LayoutInflater.from(CardImageActivity_H.this).inflate(R.layout.card_enternetsever_view,
                null);
        builder.setView(view);
        // show() both builds and displays the dialog; the reference is kept so the layout's cancel
        // button can dismiss it.
        final AlertDialog dialog = builder.show();
        view.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

    }

    //处理图片上传
    private void upFaleview() {

        mDialog = DialogCust.createLoadingDialog(CardImageActivity_H.this, "加载中...");

        // The uploaded image is the downsampled bitmap from the view, not the camera file, and it
        // is re-encoded as JPEG at quality 90.
        Bitmap loadedImage = ((BitmapDrawable) hand_ImageView.getDrawable()).getBitmap();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        loadedImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        byte[] bytes = outputStream.toByteArray();
        // NO_WRAP keeps the Base64 text on a single line with no line breaks.
        String imgstr = Base64.encodeToString(bytes, Base64.NO_WRAP);   //转换出base64编码

        HashMap<String, String> map = new HashMap<String, String>();
        map.clear();
        // Both hm lookups are trimmed directly, so the map must contain idCard and phoneNo.
        map.put("idCard", hm.get("idCard").trim());
        map.put("idCardFlag", "3");
        map.put("imageStr", imgstr);
        map.put("phoneNum", hm.get("phoneNo").trim());

        RequestManager.getInstance(CardImageActivity_H.this).requestAsyn("app/business/s9p35_saveImageFromReader.jspa", Cookei, 1, map, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject js = new JSONObject(result);
                    String retcode = js.getString("retCode");
                    if (retcode.trim().equals("000000")) {
                        String str_data = js.getString("data");
                        JSONObject jsData = new JSONObject(str_data);
                        // The photo URL is nested in a "data" field that holds a JSON string,
                        // which is parsed a second time.
                        final String fileUrl = jsData.getString("fileUrl");
                        hm.put("hand_idCard_img", fileUrl);
                        // The loading dialog is closed on every path: success, a non-success code,
                        // a parse error and a failed request.
                        DialogCust.closeDialog(mDialog);
                        Intent mIntent3 = new Intent(CardImageActivity_H.this, CardCompleteActivity.class);
                        mIntent3.putExtra("dinnerService", hm);
                        startActivity(mIntent3);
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
                showAlertDialog(errorMsg + "\n" + "请稍后再试！");
            }
        });

    }

    //提示
    public void showAlertDialog(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.c_show)
                .setTitle("消息提醒").setMessage(msg).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int arg1) {
                        d.dismiss();
                    }
                }).create();
        // Not cancelable, so only the close button dismisses the message.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so their default handling is skipped; back is
        // handled on release in onKeyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:// 屏蔽Home按键
                return true;
            case KeyEvent.KEYCODE_BACK:// 屏蔽返回键
                return true;
            case KeyEvent.KEYCODE_CALL:// 屏蔽拨号键
                return true;
            case KeyEvent.KEYCODE_STAR:// 屏蔽星号键
                return true;
            case KeyEvent.KEYCODE_SYM:// 屏蔽符号键
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:// 屏蔽音量键
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // The first back release shows a hint and records the time; a second within 2000 ms
            // finishes the screen. For example, releases at 10000 and 11500 ms show the hint, then
            // finish.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                return true;
            } else {
                // 关闭当前页面
                finish();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

}
