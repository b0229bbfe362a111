/*
 * Captures one photo of an ID card next to a SIM card board, shows a downsampled preview, and on
 * "Next" logs a trace record and stores the photo as Base64 in the application object before
 * moving on. Tapping the preview runs startImageCapture with request code 3; onActivityResult then
 * decodes the photo through showScaledPreview and marks the view's tag "select_yes". The Next
 * button checks that tag, sends uploadTrace asynchronously and calls submitImage straight away,
 * without waiting for the trace response. submitImage picks the next screen from permiss_type,
 * which onCreate derives from the read-card config string.
 */
package com.elmerex.card;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import com.elmerex.card.other.Utils;
import com.elmerex.card.camera.PhotoUtils;
import com.elmerex.card.camera.ToastUtils;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;

public class IccidAndCardImageActivity extends AppCompatActivity {
    /**
     * Shows the preview and doubles as the record of whether a photo was taken, through its tag.
     */
    private ImageView ivImage;

    private Button btn_Next;
    /**
     * Camera output file; showScaledPreview sets it to null after decoding, so each preview needs
     * a fresh startImageCapture.
     */
    private File mImageFile;

    private GlobalApplication globApp;

    private HashMap<String, String> service;

    private String config;
    /**
     * Decides the next screen: "1" opens CardImageActivity_H, any other value opens
     * CardReadWriteSelectActivity.
     */
    private String permiss_type;

    private Dialog loadingDialog;

    private long exitTime = 0;


    public static boolean isSdCardMounted() {
        // Only checks the shared external storage state; the photo itself goes to the app's
        // external cache directory.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    //沉浸式
    public void setTransparentStatusBar() {
        try {
            Window window = getWindow();
            // Together with a transparent status bar color on API 21 and later, this lets the
            // layout show behind the status bar. It is called before setContentView.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(getResources().getColor(R.color.transparent));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 取Intent中的父类参数
    public void loadIntentParams() {
        // Stays null if the extra is missing; the map is only forwarded, never read here.
        service = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
    }


    private Uri mImageUri;

    public void startImageCapture(int mRequestCode) {
        String mImageName = "output_image.jpg";
        // The fixed name means every capture reuses the same cache file.
        mImageFile = new File(getExternalCacheDir(), mImageName);
        try {
            // Deleting and recreating the file leaves it empty before capture, so an old picture
            // cannot be decoded if the camera writes nothing. An IOException is only printed.
            if (mImageFile.exists()) {
                mImageFile.delete();
            }
            mImageFile.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= 24) {
            // API 24 and later need a content Uri, and the authority must match a FileProvider
            // declared for the app; older versions take a plain file Uri.
            mImageUri = FileProvider.getUriForFile(IccidAndCardImageActivity.this,
                    "com.velrara.unicomclient.fileprovider", mImageFile);
        } else {
            mImageUri = Uri.fromFile(mImageFile);
        }
        // The result comes back to onActivityResult with the same request code, which only accepts
        // 3.
        PhotoUtils.takePicture(IccidAndCardImageActivity.this, mImageUri, mRequestCode);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTransparentStatusBar();

        setContentView(R.layout.activity_id_iccid_image);
        MyApplication.getInstance().addActivity(this);
        ivImage = (ImageView) findViewById(R.id.iccid_card_image_preview);
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSdCardMounted()) { // 设备有SD卡
                    startImageCapture(3);
                } else {
                    ToastUtils.showShort(IccidAndCardImageActivity.this, "设备没有SD卡！");
                }


            }
        });

        // 下一步按钮
        btn_Next = (Button) findViewById(R.id.next_button);
        btn_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!Utils.isClickAllowed()) {
                    return;
                }

                // getTag() must return non-null here; it stays at whatever the layout sets until a
                // successful capture sets "select_yes".
                String tag = ivImage.getTag().toString();
                if (tag.equals("select_no")) {
                    showMessageDialog("请上传手持身份证人像面和ICCID卡版面照片！");

                } else {

                    // The trace request runs asynchronously; submitImage proceeds at once and its
                    // result does not depend on the trace.
                    uploadTrace(globApp);
                    submitImage();
                }

            }

        });


        ImageView imageview_back = (ImageView) findViewById(R.id.id_im_back);
        imageview_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IccidAndCardImageActivity.this.finish();
            }
        });
        TextView text_title = (TextView) findViewById(R.id.id_title_text);
        text_title.setText("上传证件卡板照");

        globApp = (GlobalApplication) this.getApplication();

        config = globApp.getReadCardConfig();
        try {
            // A missing config uses a five-field default and permiss_type "1".
            if (config == null || "".equals(config)) {
                config = "0|0|1|1|1";
                permiss_type = "1";
            } else {
                // The regex "[|]" splits on a literal pipe, and String.split drops trailing empty
                // fields. For example "a|b|c|0|e|f" gives six fields and permiss_type "0", while
                // "0|0|1|0||" gives only four fields and so falls back to "1".
                String[] configs = config.split("[|]");
                if (configs.length == 6) {
                    permiss_type = configs[3];
                } else {
                    permiss_type = "1";
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            // If anything here throws, loadIntentParams is skipped and service stays null.
            return;
        }

        loadIntentParams();

    }


    private void uploadTrace(GlobalApplication globApp) {
        // Device details are joined into a JSON-shaped text by string concatenation; the values
        // are inserted as they are, without escaping.
        String phone_owner = "{\n\t" + "\"品牌\": \"" + Build.BRAND + "\",\n\t" + "\"型号\": " + "\"" + Build.MODEL + "\",\n\t" + "\"andriod系统版本\": " + "\"" + Build.VERSION.RELEASE + "\",\n\t" + "\"手机生产厂商\": " + "\"" + Build.MANUFACTURER + "\",\n\t" + "\"手机唯一标示\": " + "\"" +
                Build.SERIAL + "\",\n\t" + "\"API版本\": " + "\"" + Build.VERSION.SDK_INT + "\",\n\t" + "\"机主号码\": " + "\"" + globApp.getMytel() + "\"" + "\n}";

        // Longitude and latitude are written without quotes, so they appear as JSON numbers when
        // the getters return numeric text.
        String op_action_info = "{\n\t" + "\"app版本号\": " + "\"" + globApp.getVersioncode() + "\",\n\t" + "\"经度\": " + globApp.getLongitude() + ",\n\t" + "\"纬度\": " + globApp.getLatitude() + ",\n\t" + "\"模块代码\": " + "\"9p9a\",\n\t" + "\"状态标示\": " + "\"1\",\n\t" + "\"开户方式\": " + "\"2\",\n\t"

                + "\"操作功能模块\": " + "\"新版简装-上传人像面及卡板ICCID面照片\",\n\t" + "\"操作说明\": " + "\"照片识别开户-上传身份证人像面及卡板ICCID面照片IccidAndCardImageActivity。\"\n" +

                "}";

        HashMap<String, String> p = new HashMap<>();
        p.clear();
        try {
            // Each field is URL-encoded as UTF-8 before being handed to RequestManager. If
            // encoding failed, the map would be sent without the fields that were not yet added.
            p.put("phone_owner", URLEncoder.encode(phone_owner, "UTF-8"));
            p.put("op_action_info", URLEncoder.encode(op_action_info, "UTF-8"));
            p.put("remark", URLEncoder.encode("", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        RequestManager.getInstance(this).requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa",
                globApp.getUserName(), 1, p,
                new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String retcode = jsonObject.getString("retCode");
                            // Only a retCode other than "000000" after trimming shows a failure
                            // dialog; success shows nothing.
                            if (!retcode.trim().equals("000000")) {
                                showMessageDialog("日志记录失败！");
                            }
                        } catch (Exception e) {
                            showMessageDialog("日志记录失败！！");
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        showMessageDialog(errorMsg);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true on key down consumes these keys so that their default actions do not run.
        // Back is still handled on key up by onKeyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_CALL:
                return true;
            case KeyEvent.KEYCODE_SYM:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back releases within 2000 ms close the screen; the first only shows the toast
            // and stores its time.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(this, "再按一次返回", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public void showMessageDialog(String content) {
        AlertDialog alertDialog = new AlertDialog.Builder(IccidAndCardImageActivity.this).setIcon(R.drawable.warning)
                .setTitle("消息提醒")
                .setMessage(content)
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create();
        alertDialog.setCancelable(false);// 设置是否可被取消,false为不能被取消
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,
                data);
        // Only a successful result for request 3 updates the preview and tag. Any other result
        // leaves the previous preview and tag as they were.
        if (requestCode == 3 && resultCode ==
                RESULT_OK) {
            try {
                // If decoding fails, the exception is caught here and the tag keeps its previous
                // value, so Next still refuses when no earlier photo succeeded.
                showScaledPreview();
                ivImage.setTag("select_yes");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Any other result, such as a cancelled capture, enables the Next button.
            btn_Next.setEnabled(true);
        }
    }

    //压缩图片
    public void showScaledPreview() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels, so the sample
        // size can be chosen first.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), opt);
        // Scale preview
        int size = Math.min(opt.outHeight, opt.outWidth);
        // For a 3000x4000 photo the smaller side is 3000, giving 3000/600 = 5, which the decoder
        // rounds down to a power of two, 4, so the image decodes at 750x1000. A smaller side of
        // 550 gives 0, which the decoder treats as 1; a side of 500 or less uses 2.
        int sample = size > 500 ? (int) ((float) size / 600) : 2;

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample;

        Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), opt);
        String tipText = "size: " + bitmap.getByteCount() + " width: " + bitmap.getWidth() + " heigth:" + bitmap.getHeight();
        ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The displayed bitmap is the only copy kept; submitImage later re-encodes this
        // downsampled image, not the camera file.
        ivImage.setImageBitmap(bitmap);

        // Dropping the reference means a second call without a new capture throws on
        // getAbsolutePath.
        mImageFile = null;

    }


    private void submitImage() {
        // 提交保存图片
        loadingDialog = DialogCust.createLoadingDialog(IccidAndCardImageActivity.this, "加载中...");
        // 保存卡板照
        BitmapDrawable mbitmap = (BitmapDrawable) ivImage.getDrawable();
        // This assumes ivImage holds a BitmapDrawable, which setImageBitmap in showScaledPreview
        // provides.
        Bitmap bitmap = mbitmap.getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encoding uses JPEG at quality 90, so the stored image is a lossy copy of the preview
        // at its sampled size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] imageByteArray = baos.toByteArray();
        String imageBase64Str = Base64.encodeToString(imageByteArray, Base64.NO_WRAP);
        // The Base64 text is kept in the application object instead of being sent through the
        // Intent, and a later screen reads it from there.
        globApp.setCardImageBase64(imageBase64Str);
        // The dialog opens and closes within the same main-thread call, so it is barely visible.
        DialogCust.closeDialog(loadingDialog);

        if (permiss_type.equals("1") == true) {
            Intent intent = new Intent(IccidAndCardImageActivity.this, CardImageActivity_H.class);
            intent.putExtra("dinnerService", service);
            startActivity(intent);
        } else {
            Intent intent = new Intent(IccidAndCardImageActivity.this, CardReadWriteSelectActivity.class);
            intent.putExtra("dinnerService", service);
            startActivity(intent);
        }
    }
}
