/*
 * Records a short video through the device camera app, uploads it Base64-encoded to the business
 * server, and then opens the signing screen. A tap on the button runs startVideoCapture, which
 * creates an empty .mp4 file and hands it to the camera app through EXTRA_OUTPUT. When the camera
 * returns, onActivityResult opens a loading dialog and calls uploadVideo on that same file. The
 * steps share state: videoFile must survive a recreated activity, progressDialog is closed when
 * the read fails and in each request callback, and service arrives as the "dinnerService" extra
 * and leaves for CardSign_sc with the uploaded file URL added under "net_video".
 */
package com.elmerex.card;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import com.elmerex.card.other.Utils;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;

public class Cardvideo_activity extends AppCompatActivity {

    /**
     * Output file for the camera app, created in startVideoCapture and read back in
     * onActivityResult; it is saved and restored across recreation so the result can still find
     * it.
     */
    private File videoFile;
    /**
     * Time in milliseconds of the last back press that showed the "press again" toast; 0 makes the
     * first press always show it.
     */
    private long exitTime = 0;
    private Button btnvideo;
    private GlobalApplication globApp;
    private String username;
    /**
     * Quality setting from the application object; "1" selects the camera's low-quality mode, any
     * other value high quality.
     */
    private String recordQuality;

    /**
     * Loading dialog created in onActivityResult just before uploadVideo runs; uploadVideo's paths
     * close it.
     */
    private Dialog progressDialog;

    public void showMessageDialog(String content) {
        // Each call builds a new dialog; because it cannot be cancelled, it only goes away through
        // its close button.
        AlertDialog alertDialog = new AlertDialog.Builder(Cardvideo_activity.this).setIcon(R.drawable.warning)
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

    //上传视频
    private void uploadVideo(String filePath) {
        File vido_file = new File(filePath);
        String vido_base64 = "";

        //视频转换成文件流
        try (FileInputStream inputStream = new FileInputStream(vido_file)) {
            // The whole file is read into one array sized by available(). With the 80 MB capture
            // limit the Base64 text can reach about 112 million characters, because every 3 bytes
            // become 4 characters.
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            // NO_WRAP keeps the Base64 text on a single line, with no line breaks, so it goes into
            // the form field as one value.
            vido_base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The string is still empty when the read above threw or the file is empty; then nothing
        // is sent, the loading dialog is closed and the user is asked to record again.
        if (vido_base64.length() < 2) {
            DialogCust.closeDialog(progressDialog);
            showMessageDialog("视频文件读取失败，请重新录制！");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.clear();
        // The service map must hold idCard and phoneNo; a missing key gives null here and
        // trim() throws.
        params.put("idCard", service.get("idCard").trim());
        // The flag is sent as the fixed value "5" with every video upload.
        params.put("idCardFlag", "5");
        params.put("imageStr", vido_base64);
        params.put("phoneNum", service.get("phoneNo").trim());

        // The request runs asynchronously, and its callbacks update dialogs and the button, so the
        // upload result is handled later and not within this method.
        RequestManager.getInstance(Cardvideo_activity.this).requestAsyn("app/business/s9p35_saveImageFromReader.jspa",
                username, 1, params, new ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            DialogCust.closeDialog(progressDialog);
                            JSONObject jsonObject = new JSONObject(result);
                            // Only a retCode of exactly "000000" after trimming counts as success.
                            // A missing key makes getString throw, which lands in the catch below.
                            String retcode = jsonObject.getString("retCode");
                            if (retcode.trim().equals("000000")) {
                                // "data" holds a nested JSON object, which is read as a string and
                                // then parsed a second time to reach fileUrl.
                                String data = jsonObject.getString("data");
                                JSONObject jsonobjectdata = new JSONObject(data);
                                String fileUrl = jsonobjectdata.getString("fileUrl");
                                service.remove("net_video");
                                service.put("net_video", fileUrl);
                                Intent intent = new Intent(Cardvideo_activity.this, CardSign_sc.class);
                                // The whole map, now holding net_video, is passed on under the
                                // same extra name it came in with.
                                intent.putExtra("dinnerService", service);
                                startActivity(intent);

                            } else {
                                showMessageDialog("身份证照片保存失败，请调整拍照距离重新再试！");
                            }

                        } catch (Exception e) {
                            // On a parse failure the button label is reset to its start text, and
                            // the error text is shown ahead of the retry message.
                            btnvideo.setText("开始录像");
                            DialogCust.closeDialog(progressDialog);
                            showMessageDialog(e.toString() + "证件上传失败，请重新再试！");
                        }

                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        DialogCust.closeDialog(progressDialog);
                        showMessageDialog(errorMsg + "\n请稍后再试！");
                        btnvideo.setText("开始录像");
                    }
                });
    }

    /**
     * Business data handed from screen to screen; it must contain idCard and phoneNo before
     * uploadVideo runs.
     */
    private HashMap<String, String> service;

    /**
     * 开始录像返回录像文件
     */
    public void startVideoCapture() {

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //大小限制(80MB，单位为字节)
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 80L * 1024 * 1024);
        // equals is called on recordQuality, so it must not be null. Value "1" gives
        // EXTRA_VIDEO_QUALITY 0 (low) and anything else gives 1 (high).
        if (recordQuality.equals("1")) {
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        } else {
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        }
        //视频时长限制。
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 50);
        // 文件名
        String fileName = Build.SERIAL;
        fileName = fileName == "unknown" ? Build.MODEL : fileName;
        // The millisecond timestamp keeps names distinct between recordings, for example "R58M"
        // becomes "R58M_1712345678901".
        fileName = fileName.trim() + "_" + (System.currentTimeMillis());
        if (fileName.length() < 1) {
            fileName = "KFA80";
        }

        // 输出目录判断，若不存在则生成
        File parentDir = new File(Environment.getExternalStorageDirectory() + File.separator + "telling/video/");

        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        try {
            // createTempFile puts random digits between the prefix and ".mp4" and requires a
            // prefix of at least 3 characters, which the underscore plus timestamp always
            // provides. An IOException shows a message and skips launching the camera.
            videoFile = File.createTempFile(fileName.trim(), ".mp4", parentDir);
        } catch (IOException e) {
            showMessageDialog(e.toString() + "\n请稍后再试！");
            return;
        }

        // The camera app writes into videoFile; the result Intent is not used to locate the
        // recording.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));

        // Request code 0 is not checked on return, so any result reaching onActivityResult is
        // treated as this capture.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 录像成功
        if (data != null && resultCode != RESULT_CANCELED) {
            progressDialog = DialogCust.createLoadingDialog(Cardvideo_activity.this, "上传中...");
            // videoFile may have been restored in onCreate if the activity was recreated while the
            // camera app ran.
            uploadVideo(videoFile.toString());

        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for onActivityResult when the screen is recreated while the camera app records.
        outState.putSerializable("videoFile", videoFile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardvideo_activity);
        // The restore happens before anything else, so onActivityResult, which runs after
        // onCreate, sees the file created before recreation.
        if (savedInstanceState != null) {
            videoFile = (File) savedInstanceState.getSerializable("videoFile");
        }
        MyApplication.getInstance().addActivity(this);

        TextView text_title = (TextView) findViewById(R.id.id_title_text);
        text_title.setText("录制视频");
        ImageView imageview_back = (ImageView) findViewById(R.id.id_im_back);
        imageview_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Cardvideo_activity.this.finish();
            }
        });

        globApp = (GlobalApplication) this.getApplication();
        username = globApp.getUserName();
        recordQuality = globApp.getVideoQuality();
        // If the extra is absent, service is null.
        service = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");
        disableFileUriExposure();
        btnvideo = (Button) findViewById(R.id.id_btn_getvideo);
        btnvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Utils.isClickAllowed stops a quick double tap from launching the camera twice.
                if (!Utils.isClickAllowed()) {
                    return;
                }
                // 启动录像，  结束后返回所生成的文件
                startVideoCapture();

            }
        });
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back releases within 2000 ms close the screen. For example, a press at t shows
            // the toast and stores t; a second press at t+1500 finishes, while one at t+2500 shows
            // the toast again.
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

    private void disableFileUriExposure() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

}
