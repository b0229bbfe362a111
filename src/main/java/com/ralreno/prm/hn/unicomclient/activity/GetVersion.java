/*
 * Fetches a single Baidu location fix and returns it to the caller with the app's version name.
 * onCreate configures and starts the LocationClient, and the listener handles the one callback.
 * The first fix with non-zero latitude, while indexSQL is 0, is copied into GlobalApplication as
 * strings together with the version. Every callback then packs code, latitude and longitude into a
 * JSON string in the "data" extra and finishes the activity.
 */
package com.ralreno.prm.hn.unicomclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

public class GetVersion extends Activity {
    public double latitude;
    public double longitude;

    private MyLocationConfiguration.LocationMode mCurrentMode;
    LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();
    boolean isFirstLoc = true;
    /**
     * Set to 1 after the first fix is stored, so GlobalApplication is written at most once.
     */
    private int indexSQL =0 ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
        mLocClient = new LocationClient(this.getApplicationContext());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");// 设置定位结果类型
        option.setIsNeedAddress(true);// 返回地址信息
        // A scan span of 0 asks the SDK for one fix rather than periodic updates.
        option.setScanSpan(0);
        option.setNeedDeviceDirect(true);
        mLocClient.setLocOption(option);
        mLocClient.start();// 开启定位
    }
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Intent intent = new Intent();
            // The version is read on every callback because both the stored values and the JSON
            // need it.
            String code = getVersion();
            // A latitude of exactly 0 counts as no fix: GlobalApplication is left unchanged, but
            // the JSON still carries 0.0.
            if(latitude != 0 ){
                if(indexSQL==0){
                    GlobalApplication myagent = (GlobalApplication) GetVersion.this
                            .getApplication();
                    myagent.setLatitude(String.valueOf(latitude));
                    myagent.setLongitude(String.valueOf(longitude));
                    myagent.setVersioncode(code);
                    indexSQL = 1;
                    mLocClient.stop();// 首次定位成功后停止定位
                }
            }
            JSONObject object = new JSONObject();
            object.put("code",code);
            object.put("latitude", latitude);
            object.put("longitude", longitude);
            intent.putExtra("data",object.toString());
            // Every callback ends the activity with result code 12 and a JSON "data" extra, so the
            // caller gets exactly one result, even when latitude is 0; location stops with it.
            mLocClient.stop();
            GetVersion.this.setResult(12, intent);
            GetVersion.this.finish();
        }
        /**
         * Empty handler; no POI results are used.
         */
        public void onReceivePoi(BDLocation location) {
        }

    }
    private String getVersion() {
        PackageInfo packInfo = null;
        PackageManager packageManager = this.getPackageManager();
        try {
            // Looks up this app's own package with flags 0, so only the basic PackageInfo fields
            // such as versionName are filled.
            packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;

    }
}
