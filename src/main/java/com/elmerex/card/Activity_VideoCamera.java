/*
 * Records a front-camera video with sound while the customer reads a statement built from the
 * order map, then uploads it as Base64 and passes the returned file URL on to CardSign_sc.
 * onCreate reads the order map, asks for permissions and attaches CameraPreviewView. The record
 * button runs prepareRecorder and startTimer, and a background Timer posts elapsed time to
 * timerHandler on the main thread until 30 seconds. uploadVideoFile sends outputPath; on success
 * it deletes the file, finishes, logs through saveOperationTrace and opens the next screen.
 * camera, mediaRecorder, recording and recordTimer are shared by the UI thread and the Timer
 * thread. onPause releases them and onResume reopens the camera.
 */
package com.elmerex.card;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralreno.prm.hn.unicomclient.activity.MyApplication;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import com.elmerex.card.net.RequestManager;
import com.elmerex.card.custom.DialogCust;
import com.elmerex.card.net.ReqCallBack;

public class Activity_VideoCamera extends Activity {
    public GlobalApplication app;
    public Camera camera;
    /**
     * True from mediaRecorder.start until a stop, made either by the record button or by the timer
     * reaching 30 seconds.
     */
    public boolean recording ;
    public MediaRecorder mediaRecorder;
    /**
     * Set on the first successful start and never cleared; the back image uses it to decide
     * whether a recorder, timer and file need cleanup.
     */
    public boolean hasStarted;
    /**
     * Set by prepareRecorder and null until the first prepare; the upload button sends this path.
     */
    public String outputPath;
    public Button recordButton;
    public Button uploadButton;
    public CameraPreviewView previewView;
    public TextView timerText;
    public Timer recordTimer;
    public Handler timerHandler;
    public long startTime;
    /**
     * Milliseconds of the last back press that showed the toast; starting at 0 makes the first
     * press always show the toast.
     */
    public long lastBackPressTime=0;
    /**
     * Order map from the "dinnerService" extra; net_video is added to it and it is forwarded to
     * the next screen.
     */
    public HashMap<String, String> orderInfo;
    public String phoneNo;//手机号码
    public String custName;//姓名
    public Dialog uploadDialog;
    public String userToken;//用户登录token
    public int year;
    public int month;
    public int day;
    public TextView agreementText;

    /**
     * Opens the camera when the object is built, before onCreate; if that fails, camera stays null
     * and onResume tries again.
     */
    public Activity_VideoCamera() {
        camera = openCamera();//获取系统自带的拍照类
        recording = false;//是否正在录制
        hasStarted = false;//是否已开始过视频录制

    }

    /**
     * Returns null instead of throwing when the camera can't be opened, so every caller checks for
     * null.
     */
    public static Camera openCamera() {
        Camera c = null;
        try {
            c = android.hardware.Camera.open(1);//1：代表前摄像头，0:代表后摄像头
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }
    /**
     * Setting camera to null marks it released, so onResume knows to open a new one and repeat
     * calls do nothing.
     */
    public final void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
    /**
     * Synchronized because both the Timer thread (at 30 seconds) and the UI thread call it;
     * nulling the field makes a second call a no-op.
     */
    public final synchronized void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }


    //保存操作日志
    public final void saveOperationTrace(GlobalApplication app){
        // Both JSON texts are built by string concatenation; the order keys open_type, orderId,
        // tranOpAccept, phoneNo and idCard must exist, or trim throws before any request is sent.
        String deviceInfo="{\n" +
                "\t\"品牌\": \""+android.os.Build.BRAND+"\",\n" +
                "\t\"型号\": \""+android.os.Build.MODEL+"\",\n" +
                "\t\"andriod系统版本\": \""+android.os.Build.VERSION.RELEASE+"\",\n" +
                "\t\"手机生产厂商\": \""+android.os.Build.MANUFACTURER+"\",\n" +
                "\t\"手机唯一标示\": \""+android.os.Build.SERIAL+"\",\n" +
                "\t\"API版本\": \""+android.os.Build.VERSION.SDK_INT+"\",\n" +
                "\t\"机主号码\": \""+app.getMytel()+"\"\n" +
                "}";
        String appInfo="{\n" +
                "\t\"app版本号\": \""+app.getVersioncode()+"\",\n" +
                "\t\"经度\": "+app.getLongitude()+",\n" +
                "\t\"纬度\": "+app.getLatitude()+",\n" +
                "\t\"模块代码\": \"9p9a\",\n" +
                "\t\"状态标示\": \"1\",\n" +
                "\t\"开户方式\": \""+orderInfo.get("open_type").trim()+"\",\n" +
                "\t\"订单ID\": \""+orderInfo.get("orderId").trim()+"\",\n" +
                "\t\"订单流水\": \""+orderInfo.get("tranOpAccept").trim()+"\",\n" +
                "\t\"开户号码\": \""+orderInfo.get("phoneNo").trim()+"\",\n" +
                "\t\"开户身份证\": \""+orderInfo.get("idCard").trim()+"\",\n" +
                "\t\"操作功能模块\": \"视频录制\",\n" +
                "\t\"操作说明\": \"点击了上传视频按钮。\"\n" +
                "}";
        HashMap<String, String> datapacket = new HashMap<String, String>();
        datapacket.clear();
        try {
            // Each text is URL-encoded as UTF-8 before it is put in the packet; the catch only
            // logs.
            datapacket.put("phone_owner", URLEncoder.encode(deviceInfo,"UTF-8"));
            datapacket.put("op_action_info",URLEncoder.encode(appInfo,"UTF-8"));
            datapacket.put("remark", URLEncoder.encode("","UTF-8" ));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Sends the log asynchronously with the app cookie; a retCode other than 000000, an
        // unparsable reply or a transport failure each shows a dialog, and nothing is retried.
        RequestManager.getInstance(this).requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa", app.getStrCookie(), 1, datapacket, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (!jsonObject.getString("retCode").trim().equals("000000")) {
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

    //显示系统消息提示框
    public void showMessageDialog(String message) {
        // Cancelable is false, so only the close button dismisses the dialog.
        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(R.drawable.system_msg)//消息提示框图标
                .setTitle("消息提醒")//消息提示框标题
                .setMessage(message)//消息提示内容
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alert.setCancelable(false);
        alert.show();
    }

    //开始计时
    public void startTimer() {
        // elapsedRealtime is the base, so changing the wall clock does not distort the shown
        // duration.
        startTime = SystemClock.elapsedRealtime();
        recordTimer = new Timer();
        // Runs on the Timer's own thread, first at once and then every 1000 ms.
        recordTimer.scheduleAtFixedRate(new TimerTask() {
            // 每周期执行的任务...
            public void run() {
                // Whole seconds split into hours, minutes and seconds, e.g. 75 s gives 75/3600=0,
                // 75%3600/60=1, 75%60=15, so "00:01:15".
                int theTime = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
                String time1 = new DecimalFormat("00").format(theTime / 3600);
                String time10 = new DecimalFormat("00").format(theTime % 3600 / 60);
                String time100 = new DecimalFormat("00").format(theTime % 60);

                String time_full = time1 + ":" + time10 + ":" + time100;
                // The text goes through timerHandler because views may only be changed on the main
                // thread.
                Message message = new Message();
                message.obj=time_full;
                timerHandler.sendMessage(message);
                // Stops from this thread once 30 s have passed. Button text and upload enabling
                // are left to timerHandler, which reacts to the "00:00:30" string sent just
                // before.
                if (theTime >= 30) {//录制30秒中断
                    releaseRecorder();
                    if (camera != null) {// onPause may have released the camera
                        camera.stopPreview();//停止camera采集传入SurfaceView的数据
                    }
                    recording=false;
                    recordTimer.cancel();
                }
            }
        }, 0, 1000);// 首次立即执行,一秒周期循环执行
    }


    //上传视频
    public final void uploadVideoFile(String path){
        // Reads the whole file into one buffer sized by available(); any failure, such as the
        // empty path finding no file, leaves the string empty.
        File file = new File(path);
        String fileBase64Str = "";
        try {
            FileInputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            fileBase64Str = Base64.encodeToString(buffer, Base64.NO_WRAP);//NO_WRAP不换行处理
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fewer than 2 Base64 characters is taken as no recording: the loading dialog closes and
        // the user is asked to record first.
        if(fileBase64Str.length()<2){
            uploadDialog.dismiss();
            showMessageDialog("请先录制视频再点击上传");
            return;
        }
        // Sent with userToken, the cookie read in onCreate; imageStr carries the whole video as
        // Base64 text.
        HashMap<String, String> datapacket = new HashMap<String, String>();
        datapacket.clear();
        datapacket.put("idCard", orderInfo.get("idCard").trim());//身份证
        datapacket.put("idCardFlag","5");
        datapacket.put("imageStr", fileBase64Str);   //视频文件Base64内容
        datapacket.put("phoneNum", orderInfo.get("phoneNo").trim());

        RequestManager.getInstance(this).requestAsyn("app/business/s9p35_saveImageFromReader.jspa", userToken, 1, datapacket, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                // The recorder and timer are stopped before retCode is read. The local file is
                // deleted and the screen finished only on success, so a rejected upload can be
                // sent again.
                try {
                    // 停止预览
                    camera.stopPreview();
                    releaseRecorder();
                    recordTimer.cancel();
                    //关闭上传提醒框
                    DialogCust.closeDialog(uploadDialog);
                    // Only a retCode of 000000 counts as success.
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("retCode").trim().equals("000000")) {
                        //文件删除
                        File delFile = new File(path);
                        delFile.delete();
                        //关闭当前界面
                        finish();
                        // Logging runs after finish; its result only shows a dialog.
                        saveOperationTrace(app);
                        //成功，获取服务器上的视频地址

                        String data=jsonObject.getString("data");
                        JSONObject jsonObject2 = new JSONObject(data);
                        String video_file_ur=jsonObject2.getString("fileUrl");

                        if(orderInfo.containsKey("net_video")){//若存在把视频地址字段先删除
                            orderInfo.remove("net_video");
                        }
                        // Replaces any earlier video URL in the map before the map is forwarded as
                        // the "dinnerService" extra.
                        orderInfo.put("net_video",video_file_ur);
                        Intent intent = new Intent(Activity_VideoCamera.this, CardSign_sc.class);
                        intent.putExtra("dinnerService", orderInfo);
                        startActivity(intent);

                    } else {
                        // Failure keeps the local file, so the user can press upload again.
                        showMessageDialog("身份证照片保存失败，请调整拍照距离重新再试！");

                    }
                } catch (Exception e) {
                    //上传失败
                    recordButton.setText("录制");
                    // Any exception, such as a missing data or fileUrl field or a null camera,
                    // resets the record label and shows the exception text.
                    DialogCust.closeDialog(uploadDialog);
                    showMessageDialog(e.toString()+"证件上传失败，请重新再试！");
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // Transport failure closes the loading dialog and resets the label; the file is
                // kept for another try.
                DialogCust.closeDialog(uploadDialog);
                showMessageDialog(errorMsg + "\n请稍后再试！");
                recordButton.setText("录制");
            }
        });


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video);
        //把当前界面添加到activity列表中
        MyApplication.getInstance().addActivity(this);

        //标题名字
        TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
        tvTitle.setText("录制视频");

        //左上方返回按钮
        ImageView back_iamge = (ImageView) this.findViewById(R.id.back_image);
        back_iamge.setOnClickListener(new View.OnClickListener() {
            @Override
            //点击返回
            public void onClick(View view) {
                // The file to delete is found by rebuilding the date-based name, so it matches the
                // recorded file when the day has not changed since prepareRecorder.
                if (hasStarted) {

                    camera.stopPreview();//停止camera采集传入SurfaceView的数据
                    releaseRecorder();
                    recordTimer.cancel();
                    //文件删除
                    File delFile = new File(createOutputFilePath(Activity_VideoCamera.this));
                    delFile.delete();
                    //关闭当前界面
                    finish();
                } else {
                    finish();
                }
            }
        });

        // The same cookie is used as userToken for the upload and as the cookie for the log
        // request.
        this.app = (GlobalApplication) this.getApplication();
        userToken = app.getStrCookie();

        // The caller must pass the order map as the "dinnerService" extra. The keys cust_name,
        // phoneNo, idCard, open_type, orderId and tranOpAccept are read with trim(), so a
        // missing key throws.
        orderInfo = (HashMap<String, String>) getIntent().getSerializableExtra("dinnerService");

        // Name and phone number go into the statement text the customer reads aloud.
        custName = orderInfo.get("cust_name").trim();
        phoneNo = orderInfo.get("phoneNo").trim();
        Calendar rightNow = Calendar.getInstance();
        year=rightNow.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to show the calendar month.
        month=rightNow.get(Calendar.MONTH)+1;
        day=rightNow.get(Calendar.DAY_OF_MONTH);
        agreementText=(TextView) findViewById(R.id.agreement_text);
        agreementText.setText("    我是"+custName+"，今天是"+year+"年"+month+"月"+day+"日，手机号码"+phoneNo+"。本人承诺依法合规使用，知晓电话卡涉诈的法律风险。");

        // Returning here skips the preview, the button listeners and timerHandler, so the buttons
        // do nothing on a device without a camera.
        if (!checkCameraFeature(this)){//判断该设备是否有摄像头
            return;
        }
        // The permission request is asynchronous, so camera may still be null just below.
        requestCameraPermissions();//进行摄像头，文件写入读出权限申请
        if (camera != null) {// null until the permission is granted; onResume opens it then
            camera.setDisplayOrientation(90);//设置摄像头方向(竖直模式)
        }
        // The camera argument is not stored by the view; surfaceCreated reads the activity's
        // camera field instead.
        previewView = new CameraPreviewView(this, camera);//将camera数据显示成图片
        FrameLayout preview = (FrameLayout)findViewById(R.id.camera_preview);
        preview.addView(previewView);


        //获取按钮(录制/上传)
        recordButton = (Button)findViewById(R.id.record_video);
        uploadButton = (Button)findViewById(R.id.upload_video);
        timerText = (TextView) findViewById(R.id.timer_text);

        //监听录制/上传按钮的
        bindButtons();
        allowFileUriExposure();

        // Created on the main thread, so its messages from the Timer thread are handled there;
        // "00:00:30" resets the button and enables upload, matching the stop in startTimer.
        timerHandler = new Handler() {
            public void handleMessage(Message message) {
                if (timerText != null) {  //从Message对象获取信息
                    timerText.setText("录制时间："+(String) message.obj);
                    if (((String) message.obj).equals("00:00:30")) {
                        recordButton.setText("录制");
                        uploadButton.setEnabled(true);
                    }
                }
            }
        };
    }

    @Override
    //退出效验
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms finish, e.g. presses 1500 ms apart finish, 2500 ms apart
        // only show the toast again; unlike the back image, no file is deleted.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            long currentBackPressTime = System.currentTimeMillis();
            if (currentBackPressTime - lastBackPressTime > 2000) {
                Toast.makeText(Activity_VideoCamera.this, "再按一次返回", Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentBackPressTime;
                return true;
            }
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recorder is released before the camera because it uses the camera.
        releaseRecorder();
        releaseCamera();

    }
    @Override
    public void onResume() {
        // The camera is opened here only when there is none (onPause released it, or it could not
        // be opened at construction), then rotated.
        if (camera == null) {
            camera = openCamera();
        }
        if (camera != null) {
            // A newly opened camera has no display orientation set, so 90 degrees is applied
            // again.
            camera.setDisplayOrientation(90);
        }
        super.onResume();
    }


    /*********************以下初始化摄像头的*********************
     */




    /**
     * Check if this device has a camera
     */
    public final boolean checkCameraFeature(Context context) {
        // Returns false and shows a dialog when the device reports no camera feature.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            //提醒授权摄像头使用权限
            showMessageDialog("请先授权摄像头使用权限");
            return false;
        }
    }
    /**
     *  Request camera permission
     */
    public final void requestCameraPermissions() {
        // any of the selected permission is not granted
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)){//向用户申请授权
            // All four permissions are requested together when any one is missing; request code 1.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    1);

        }
    }

    /**
     * Create a output video file path, named by the current date
     */
    public final String createOutputFilePath(Context context) {

        // The file name is the day as yyyyMMdd, so each recording on the same day overwrites the
        // same file.
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String foldername = format.format(date.getTime());

        String state = Environment.getExternalStorageState();
        // 如果SD卡不可用,提示用户
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            // Unmounted storage only shows a dialog; the path is still built and returned.
            showMessageDialog("SD卡不可用");
        }
        //视频保存在应用外部存储的Pictures目录下
        File savePath=new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                "telling"+"/"+"video"+"/");

        // Returns null only when the directory is missing and cannot be created.
        if (!savePath.exists() && !savePath.mkdirs()) {
            return null;
        }
        System.out.println("----------------"+ savePath.getPath()+File.separator+foldername+".mp4");



        return  savePath.getPath()+File.separator+foldername+".mp4";

    }
    /**
     * Bind record and upload buttons
     */
    public final void bindButtons(){
        // One button toggles: stop when recording, otherwise prepare and start.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    releaseRecorder();//停止视频拍摄编码
                    recordButton.setText("录制");
                    uploadButton.setEnabled(true);
                    recording = false;
                    recordTimer.cancel();
                    //保存成功后，把拍摄的视频预览清除
                    camera.stopPreview();//停止camera采集传入SurfaceView的数据


                } else if (prepareRecorder()) {//开始写入数据

                    // start is only called after prepare succeeds; upload stays disabled while
                    // recording.
                    mediaRecorder.start();
                    recordButton.setText("完成");
                    uploadButton.setEnabled(false);
                    recording = true;
                    if (!hasStarted) {
                        hasStarted = true;
                    }
                    timerText.setText("录制时间："+"00:00:00");
                    startTimer();
                } else {
                    // 释放mediarecorder对象
                    releaseRecorder();
                    recordButton.setText("录制");
                    uploadButton.setEnabled(true);
                }
            }
        });

       uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is created first because uploadVideoFile and its callbacks
                // close it.
                uploadDialog = DialogCust.createLoadingDialog(
                        Activity_VideoCamera.this, "上传中...");
                // Only the file recorded on this screen (outputPath) is uploaded; with none, the
                // empty path finds no file.
                uploadVideoFile(outputPath != null ? outputPath : "");
            }
        });
    }

    /**
     * 设置新的VmPolicy，不检测文件Uri暴露
     */
    public final void allowFileUriExposure(){
        // The policy is built and installed before detectFileUriExposure is called, so the
        // installed policy does not include that detection.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * Prepare mediaRecorder
     */
    public final boolean prepareRecorder(){
        // MediaRecorder setters must run in this order: camera, sources, output format, encoders
        // and sizes, then output file and prepare. Any exception, including a null camera, returns
        // false and leaves mediaRecorder for the caller to release.
        try {
        //准备拍摄视频
        mediaRecorder = new MediaRecorder();
        // Step 1: Unlock and set camera to mediaRecorder
        camera.unlock();//MediaRecorder需要操作camera那么就需要先解锁
        mediaRecorder.setCamera(camera);

        // Step 2: Set sources(按照这里先后的顺序去设置)
        //设置视频源：摄像头；音源：摄像机方向的麦克风
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

        //设置输出文件的格式为mp4
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        //设置音频编码格式(AAC)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        //设置视频编码格式(h.264)
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        //设置视频分辨率与码率；分辨率是总像素，码率是每秒所显示的数据量
        mediaRecorder.setVideoSize(640,480);//设置视频分辨率
        mediaRecorder.setVideoFrameRate(30);//每秒帧数
        // 3*1024*1024 is 3,145,728 bits per second.
        mediaRecorder.setVideoEncodingBitRate(3*1024*1024);

        // Step 3: Set orientation
        mediaRecorder.setOrientationHint(270);
        // Step 4: 配置拍摄时长(30秒)
        mediaRecorder.setMaxDuration(30000);

        // Step 5: Set the preview output
        mediaRecorder.setPreviewDisplay(previewView.getHolder().getSurface());

        // Step 6: 设置视频文件输出的路径并 Prepare configured mediaRecorder
        outputPath=createOutputFilePath(this);
        // Kept in outputPath so the upload button sends exactly this file.
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.prepare();
        return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }




    /**
     * SurfaceView
     */
    public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
        public SurfaceHolder holder;
        /**
         * Only registers for surface callbacks; the camera is attached when the surface is
         * created.
         */
        public CameraPreviewView(Context context, Camera camera) {
            super(context);
            // 使用getHolder()方法获取SurfaceHolder对象，然后对这个对象进行控制
            holder = getHolder();
            // 添加一个SurfaceHolder.Callback回调接口，并且重写它的三个回调方法
            holder.addCallback(this);
            // 已过时，大于3.0可以不用设置
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        /**
         * Starts the preview on the activity's current camera; when it is null no preview starts
         * here.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // SurfaceView被创建时
            if (camera == null) {// not opened yet: the camera permission is not granted
                return;
            }
            try {
                //通过一个SurfaceHolder参数指定一个预览展示的用来画的组件；
                //否则，Surface配置大小是不用展示的；
                camera.setPreviewDisplay(holder);
                //surfaceCreated回调被完成后，在该方法中启动预览
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * Releasing here, as in onPause, nulls camera, so whichever runs second skips the release
         * and onResume opens a new camera.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            //当Surface被销毁时，停止视频预览
            if (holder.getSurface() == null) {
                // preview surface does not exist
                return;
            }
            try {
                if(camera != null){
                    // Removing the callback stops further surface events reaching this view.
                    holder.removeCallback(this);
                    //预览回调设置为空
                    camera.setPreviewCallback(null);
                    //停止预览
                    camera.stopPreview();
                    //摄像头锁定
                    camera.lock();
                    //摄像头释放
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
