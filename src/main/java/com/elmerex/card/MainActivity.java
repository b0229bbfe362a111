/*
 * Runs the screen that starts either a barcode scan or a manual opening flow, and lets either
 * start only after a location check. onCreate wires the buttons and reads the cookie and the gps
 * flag from the application object. When the flag is "1" it asks for one location fix; it also
 * requests camera permission and posts an operation-trace record. The listener writes each fix
 * into the longitude and latitude fields and into the application object, and checkgpsData reads
 * those fields later. A button press before the first fix arrives is therefore refused. The
 * location client is stopped in onDestroy.
 */
package com.elmerex.card;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.velrara.unicomclient.R;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;
import com.elmerex.card.net.ReqCallBack;
import com.elmerex.card.net.RequestManager;
import com.elmerex.card.other.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主界面，扫描条形码开户
 */

public class MainActivity extends AppCompatActivity {

    /**
     * Time in milliseconds of the last back key release that showed the toast. Starting at 0 makes
     * the first release always show the toast, because the current time minus 0 is far above 2000.
     */
    private long firstTime = 0;
    //定位所需数据
    private String longitude="";
    /**
     * Both fields start empty, so checkItude rejects them until MyLocationListenner stores a fix.
     */
    private String latitude="";
    BaiduMap mBaiduMap;
    LocationClient mLocClient;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    /**
     * Created with the activity and registered with the client in baiduMap; its callback writes
     * the fields above.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    GlobalApplication myApp;
    /**
     * Cookei holds the cookie string read in onCreate and is passed with the trace request.
     */
    String Cookei ,app_url;

    private double jingdu ;
    private double weidu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        /**-------------------------状态栏颜色修改-----------------------------**/
        colorset();
        /**-------------------------------------------------------------------------**/

        setContentView(R.layout.activity_main);
        // Creating a client here means onDestroy always has a client to stop, even when baiduMap
        // never runs; baiduMap replaces it with a new one.
        mLocClient = new LocationClient(getApplicationContext());



        /**------------------  返回键-------------------**/
        ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title_TextView = (TextView) findViewById(R.id.title_TextView);
        title_TextView.setText("扫描条形码");
        /**----------------------------------------------------**/

        myApp=(GlobalApplication)getApplication();
        Cookei=myApp.getStrCookie();

        /**---------------------------扫描条码--------------------------------**/
        Button go_lightdown_btn = (Button) findViewById(R.id.sign_in_button);
        go_lightdown_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner opens only when Utils.isClickAllowed returns true and checkgpsData
                // passes. It is started for a result with request code 15.
                if(Utils.isClickAllowed()) {
                    if(checkgpsData(myApp.getIs_gps(),myApp.getOriglongitude(),myApp.getOriglatitude(),myApp.getRadiusgps())){
                        Intent intent = new Intent(MainActivity.this, MipcaActivityCapture.class);
                        startActivityForResult(intent, 15);
                    }
                }
            }
        });
        /**---------------------------扫描条码结束--------------------------------**/

        /**---------------------------快速开通--------------------------------**/
        TextView fast_position = (TextView)findViewById(R.id.fast_position);
        fast_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual flow goes through the same two gates, but it is started without
                // waiting for a result.
                if(Utils.isClickAllowed()) {
                    if(checkgpsData(myApp.getIs_gps(),myApp.getOriglongitude(),myApp.getOriglatitude(),myApp.getRadiusgps())){
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, CardManualActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        /**---------------------------快速开通结束--------------------------------**/


        /**检查Gps状态*/
        checkgps(myApp.getIs_gps());

        //申请系统相机权限
        getAppDetailSettingIntent();
        //记录日志
        sendDataTole();
    }
    /**检查Gps状态*/
    public void checkgps(String is_gps) {


        // Only the exact string "1" turns on the location check, and is_gps must be non-null. With
        // any other value no fix is requested; checkgpsData then skips its checks too, so the
        // empty fields never block a button.
        if (is_gps.equals("1")) {
            if (isOPen(this)) {
                 baiduMap();
            } else {
                // showAlertDialog finishes the activity when closed, so a device with both
                // providers off leaves this screen.
                showAlertDialog("请打开手机GPS功能！");

            }

        }
    }

    /**
     * With the flag "1", a press passes only if three things hold: the current fix is valid, the
     * reported reference point is valid, and the distance between them is within errorrage. For
     * example, with errorrage "500" a distance of 620 fails, while 500 exactly passes because the
     * test is strictly greater. errorrage must parse as a double, or Double.valueOf throws
     * NumberFormatException.
     */
    private boolean checkgpsData(String is_gps,String ochOriglongitude,String ochOriglatitude,String errorrage ){
        if (is_gps.equals("1")) {
            if(!checkItude(longitude,latitude)){
                //没有获取到位置信息
                showAlertDialogMG("没有获取到有效定位信息, \n请检查网络和打开GPS重新尝试！");

                // showAlertDialogMG only dismisses, so the user stays here and can press again
                // once a fix arrives.
                return false;
            }//获取当前位置结束

            if(checkItude(ochOriglongitude,ochOriglatitude)){

                // LatLng takes latitude first, so both points swap the longitude-first order of
                // the parameters.
                LatLng ptCenter = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                LatLng ptCenter2 = new LatLng(Double.valueOf(ochOriglatitude.trim()) ,Double.valueOf(ochOriglongitude.trim()) );

                double distance =  DistanceUtil.getDistance(ptCenter,ptCenter2);

                 if(distance>Double.valueOf(errorrage.trim())) {
                     showAlertDialog("当前位置不在配置的开户区域内！");
                     return false;
                 }
            }else{
                //没有获取到渠道上报位置
                showAlertDialogMG("没有获取到上报的定位信息, \n请联系代理商上报定位信息！");

                // A missing or malformed reference point also only dismisses, letting the user
                // stay on the screen.
                return false;
            }

        }
        // Reached when the flag is not "1", or when both points are valid and within range.
        return true;
    }


    /**
     * 判断当前经纬度是否有效
     * @param Longitude 经度
     * @param Latitude  纬度
     * @return 有效则true,否则为false
     */
    public boolean checkItude(String Longitude ,String Latitude){
        boolean returnvalue = false;
        //经度正则
        String jzOLexp ="((?:[0-9]|[1-9][0-9]|1[0-7][0-9])\\.([0-9]*))|((?:180)\\.([0]*))" ;
        //纬度正则
        String wzOLexp = "((?:[0-9]|[1-8][0-9])\\.([0-9]*))|((?:90)\\.([0]*))";
        // Length is checked before trimming, so "  " passes this test, trims to an empty string
        // and then fails the patterns.
        if(Longitude!=null  &&  Latitude !=null   &&  Longitude.length()>=1  && Latitude.length()>=1){
            String Longitudetemp = Longitude.trim();
            String Latitudetemp = Latitude.trim();
            // matches() needs the whole string to fit. A decimal point is required and any number
            // of digits may follow it, as a fix's double text has. Negative values are always
            // rejected. For example, "116.404" and "116.40412345678" pass, "116" fails, "180.000"
            // passes, "180.5" fails, and "90.1" fails as a latitude.
            if(Longitudetemp.matches(jzOLexp)&&Latitudetemp.matches(wzOLexp)){
                returnvalue = true;
            }else{
                returnvalue = false;
            }
        }else{
            returnvalue = false;
        }


        return returnvalue;
    }


    /**
     * 判断gps或网络定位是否打开
     *
     * @param context
     * @return true 表示开启
     */
    public static final boolean isOPen(final Context context) {
        // Either provider being enabled is enough; isOPen says nothing about whether a fix has
        // been obtained.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);


        if (gps || network) {
            return true;
        }


        return false;
    }

    /**
     * 获取经纬度
     */
    private void baiduMap() {
        // The fix arrives in bd09ll coordinates. checkgpsData compares it with the reported point
        // as is, with no conversion.
        mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener); //注册监听函数
        LocationClientOption option = new LocationClientOption();
        // A span of 0 gives a single fix, so the fields are set once per baiduMap call and are not
        // refreshed while the screen stays open.
        option.setScanSpan(0);//设置发起定位请求的间隔时间，0表示只定位一次
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);    //返回的定位结果包含地址信息
        option.setNeedDeviceDirect(true); //返回的定位结果包含手机机头的方向
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    public void colorset() {
        try {
            Window window = this.getWindow();
            // The try block wraps the window calls, so any failure here is only printed and
            // setContentView still runs.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                window.setStatusBarColor(getResources().getColor(R.color.main_f));
            }
        } catch ( Exception e) {
          e.printStackTrace();
        }
    }


    /**
     * 上报手机信息和操作记录
     */
    private void sendDataTole() {
        // Both texts are built by string concatenation and then URL-encoded as UTF-8 before they
        // go into the form map.
        String phoneJson = "{\n" +
                "\t\"品牌\": \""+Build.BRAND+"\",\n" +
                "\t\"型号\": \""+Build.MODEL+"\",\n" +
                "\t\"andriod系统版本\": \""+Build.VERSION.RELEASE+"\",\n" +
                "\t\"手机生产厂商\": \""+Build.MANUFACTURER+"\",\n" +
                "\t\"手机唯一标示\": \""+Build.SERIAL+"\",\n" +
                "\t\"API版本\": \""+Build.VERSION.SDK_INT+"\",\n" +
                "\t\"机主号码\": \""+myApp.getMytel()+"\"\n" +
                "}";
        String OptionalJson = "{\n" +
                "\t\"app版本号\": \""+myApp.getVersioncode()+"\",\n" +
                "\t\"经度\": "+myApp.getLongitude()+",\n" +
                "\t\"纬度\": "+myApp.getLatitude()+",\n" +
                "\t\"模块代码\": \"9p9a\",\n" +
                "\t\"状态标示\": \"1\",\n" +
                "\t\"操作功能模块\": \"新版简装\",\n" +
                "\t\"操作说明\": \"点击了新版简装，到达开户扫描界面，已获得相关硬件权限。MainActivity\"\n" +

                "}";
        Map<String, String> mMap = new HashMap<String, String>();




        mMap.clear();
        try {
            mMap.put("phone_owner", URLEncoder.encode(phoneJson, "UTF-8"));
            mMap.put("op_action_info", URLEncoder.encode(OptionalJson, "UTF-8"));
            mMap.put("remark", URLEncoder.encode("", "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The callback dialogs only dismiss, so a failed trace never blocks the scan screen.
        RequestManager.getInstance(MainActivity.this).requestAsyn("/app/business/s9p9a_saveAppOpTrace.jspa", Cookei, 1, mMap, new ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                try {
                    // result must be JSON with a retCode key, and "000000" is treated as success.
                    // A parse error or a missing key shows the message with two exclamation marks,
                    // which tells it apart from a non-success code.
                    JSONObject jsonObject = new JSONObject(result);
                    String retCode = jsonObject.getString("retCode").trim();
                    if (!retCode.equals("000000")) {
                        // Only reported: closing showAlertDialogMG keeps the scan screen open.
                        showAlertDialogMG("日志记录失败！");
                    }
                } catch (Exception e) { showAlertDialogMG("日志记录失败！！");}


            }

            @Override
            public void onReqFailed(String errorMsg) {
                // A request failure is reported in the same way.
                showAlertDialogMG(errorMsg);
            }
        });


    }


    /**
     * The dialog cannot be cancelled by back or by an outside touch, so its close button is the
     * only way out, and that button also finishes the activity.
     */
    public void showAlertDialog(String msg) {
        AlertDialog build = new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.c_show)
                .setTitle("消息提醒").setMessage(msg).
                        setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
        build.setCancelable(false);
        build.show();
    }

    /**
     * Same non-cancellable dialog, but closing it only dismisses it and keeps the activity.
     */
    public void showAlertDialogMG(String msg) {
        AlertDialog build = new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.c_show)
                .setTitle("消息提醒").setMessage(msg).
                        setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
        build.setCancelable(false);
        build.show();
    }

    /**
     * 实现定位回调监听
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            if (location == null) {
                return;
            }
            // The doubles are turned into text by concatenation, for example 39.915 becomes
            // "39.915". That form has a decimal point, as checkItude requires, but a negative
            // value fails it.
            latitude = location.getLatitude() + "";  //获取纬度
            longitude = location.getLongitude() + ""; //获取经度

            // The application object keeps the latest fix so that other code can read it,
            // including the coordinates in the next trace record.
            myApp.setLatitude(latitude);
            myApp.setLongitude(longitude);
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    private void getAppDetailSettingIntent() {
        // Runtime permission requests apply only from API 23 upward, which is why the test is
        // greater than LOLLIPOP_MR1. The answer returns with request code 1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int k = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            if (k != PackageManager.PERMISSION_GRANTED) {
                // 申请相机权限，并提供用于回调返回的请求码
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The client is stopped before super.onDestroy so no further fixes are delivered once the
        // screen closes.
        mLocClient.stop();// 离开界面时停止定位
        super.onDestroy();
    }

    /** 
     * 舍弃[Home、返回、拨号、星号、符号、音量加、音量减]按键事件 
     */  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Returning true consumes these keys, so the default handling of each listed key on key
        // down is skipped.
        switch (keyCode) {  
            case KeyEvent.KEYCODE_HOME:  
            case KeyEvent.KEYCODE_BACK:  
            case KeyEvent.KEYCODE_CALL:  
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_VOLUME_UP:  
            case KeyEvent.KEYCODE_VOLUME_DOWN:  
                return true;  
        }  
  
        return super.onKeyDown(keyCode, event);  
    }  
  
    /** 
     * 连按两次返回键关闭界面 
     */  
    @Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {  

        // Example: with firstTime 0, a release at time t shows the toast and sets firstTime to t.
        // A release at t+1500 is within 2000 and finishes the screen, while one at t+2500 shows
        // the toast again and resets firstTime.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            //获取本次按键时间

            long secondTime = System.currentTimeMillis();

            //判断两次点击时间间隔是否大于2秒

            if (secondTime - firstTime > 2000){ //大于2秒重新确认
                Toast.makeText(MainActivity.this,"再按一次返回", Toast.LENGTH_SHORT).show();

                firstTime = secondTime;//更新firstTime

                return true;

            }else{                    //两次点击小于2秒，关闭界面

                finish();

            }

        }

        // After finish() the release still goes to the superclass; every other key takes this path
        // unchanged.
        return super.onKeyUp(keyCode, event);


    } 
}
