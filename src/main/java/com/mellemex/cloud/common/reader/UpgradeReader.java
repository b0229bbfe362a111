/*
 * Drives a firmware upgrade over a serial, Bluetooth or OTG link as a small state machine. connect
 * builds the helper and starts a worker thread that connects, reads device info and checks
 * versions before calling Upgrade. Upgrade sends the start command and launches TcpReadThread,
 * which assembles replies in guardBuffer and hands each complete frame to HandleBuffer. The
 * current value of type decides the reaction: send the next firmware package or finish. Progress
 * and completion reach the UI as Handler messages, and a cleared isConnected is what stops the
 * reader.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mellemex.cloud.common.Firmware;
import com.mellemex.cloud.common.buffer.GuardBuffer;
import com.mellemex.cloud.common.entity.GuardMessage;
import com.mellemex.cloud.common.enumerate.ConnectType;
import com.mellemex.cloud.common.enumerate.GuardType;
import com.mellemex.cloud.common.helper.BTHelper;
import com.mellemex.cloud.common.helper.OTGHelper;
import com.mellemex.cloud.common.helper.SerialPortHelper;

public class UpgradeReader extends IReader {
	
    public final String TAG="Reader";
	private GuardBuffer guardBuffer;
	public final static int MESSAGE_UPGRADE=100;
	public final static int MESSAGE_UPGRADE_COMPLETED=101;
	private Firmware firmware;
	private double version;
	//当前要执行的命令
	public GuardType type;
	//总包数
	public long total;
	
	//当前包数
	public int packages;
	
	
	
	public UpgradeReader(Context context,Handler handler,String path,double version){
		super(context,handler);
		this.firmware=new Firmware(path);
		this.version=version;
		total=firmware.getTotal();
		guardBuffer=new GuardBuffer();
	}

	@Override
	public void connect(ConnectType connectType,Object... obj) {
		strErrorMsg=null;
		switch(connectType){
	    case SERIALPORT:
    		helper=new SerialPortHelper(mContext,String.valueOf(obj[0]),Integer.valueOf(obj[1].toString()));
    		break;
	    case BLUETOOTH:
    		helper=new BTHelper(mContext,obj[0].toString());
	    	break;
	    case OTG:
	    	helper=new OTGHelper(mContext);
    		break;
	    default:
	    	return;
		}
		new Thread(new Runnable() {
			public void run() {
				if(!helper.connect()){
					connectfailed("设备连接失败");
					return ;
				}
				// getInfo is tried a second time before the attempt is reported as failed.
				if(!getInfo()){
					if(!getInfo()){
						connectfailed("设备信息获取失败");
						return ;
					}
				}
				// The upgrade continues only when the supplied version is strictly newer. For
				// example, 1.3 against a device reporting "1.2" proceeds, while 1.2 against "1.2"
				// is rejected. A non-numeric deviceVersion throws inside this thread.
				if(version<=Double.parseDouble(deviceVersion)){
					connectfailed("固件版本低于当前版本");
					return ;
				}
				Upgrade();
			}
		}).start();
	}
	

	
	
	@Override
	public void disconnect() {
		isConnected=false;
        if(helper!=null){
			helper.disconnect();
			helper=null;
		}
	}
	
	private void Upgrade(){
		mHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCESS);
		packages=0;
		firmware.reset();
		// isConnected must be true before the reader starts, or its loop condition fails at once
		// and the thread disconnects.
		isConnected=true;
		TcpReadThread tcpReadThread=new TcpReadThread();
        tcpReadThread.start();
		
		type=GuardType.Upgrade;
		guardMessage.Cmd=(byte)0xC5;
		guardMessage.Len=16;
		guardMessage.Parameter[0]=0x01;
		byte[] sendbuf=guardMessage.toBytes();
		helper.write(sendbuf,0,sendbuf.length);
	}
	
	/**
	 * packages counts the packets sent so far, which can be compared with total for progress. The
	 * frame length is the payload length plus 16, so a 512-byte payload gives Len 528. data holds
	 * 512 bytes, so a packageLength above 512 would make the arraycopy throw.
	 */
	private void DownLoadFirmware(){
		packages++;
		type=GuardType.DownLoadFirmware;
        byte[] data=new byte[512];
        byte package_number=firmware.GetData(true,data);
		guardMessage.Cmd=(byte)0xC6;
		guardMessage.Len=firmware.packageLength+16;
        guardMessage.Parameter[0]=package_number;//包编号
        System.arraycopy(data, 0, guardMessage.Parameter, 1, firmware.packageLength);
		byte[] sendbuf=guardMessage.toBytes();
		helper.write(sendbuf,0,sendbuf.length);
	}
	
	private void HandleBuffer(byte[] recvbuf){
		GuardMessage ptc=new GuardMessage(recvbuf);
		switch(type){
		case Upgrade:
			DownLoadFirmware();
			mHandler.sendEmptyMessage(MESSAGE_UPGRADE);
			break;
		case DownLoadFirmware:
			// In the download phase, a reply whose first parameter byte is 0x03 ends with
			// strErrorMsg cleared, and 0x04 ends with an error. Either way, clearing isConnected
			// stops the reader loop, which then calls disconnect. Any other reply triggers the
			// next package.
			if(ptc.Parameter[0]==0x03||ptc.Parameter[0]==0x04){
				isConnected=false;
				if(ptc.Parameter[0]!=0x03){
					strErrorMsg="升级失败";
				}else{
					strErrorMsg=null;
				}
				mHandler.sendEmptyMessage(MESSAGE_UPGRADE_COMPLETED);
			}else{
				mHandler.sendEmptyMessage(MESSAGE_UPGRADE);
				DownLoadFirmware();
			}
			break;
		default:
			break;
		}
	}
	
	
	 private class TcpReadThread extends Thread {
	        @Override
			public void run() {
	        	super.run();
	        	byte[] recvbuf=new byte[2048];
	        	int nRe;
	        	// helper.read is polled until the thread is interrupted or isConnected turns
	        	// false. Bytes are buffered until guardBuffer returns a complete frame, and only
	        	// then does HandleBuffer run.
	        	while(!isInterrupted()&&isConnected){
	        		nRe=helper.read(recvbuf);
	        		if(nRe>0){
	        			guardBuffer.write(recvbuf,nRe);
	        			byte[] bytes=guardBuffer.read();
	        			if(bytes!=null){
	        				HandleBuffer(bytes);
	        			}
	        		}
	        	}
	        	disconnect();
	        	Log.e(TAG, "TcpReadThread closed...");
	        }
	       	
	 }

   
}
