/*
 * Base class for card readers, holding the device link helper, the result Handler and the device
 * details that getInfo reads from the device's reply (ID, firmware and module versions, two server
 * addresses) for subclasses. Every command reuses the one guardMessage, setting Cmd, Len and
 * Parameter[0] before toBytes. startDevice and stopDevice bracket a read session, and outcomes
 * reach the caller through mHandler messages plus strErrorMsg.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mellemex.cloud.common.ByteUtil;
import com.mellemex.cloud.common.buffer.GuardBuffer;
import com.mellemex.cloud.common.entity.GuardMessage;
import com.mellemex.cloud.common.helper.IHelper;

public class IReader {
	protected String TAG = "IReader";
	protected String ip1;
	protected String ip2;
	protected String deviceId;
	protected String deviceVersion;
	protected String moduleVersion;
	protected GuardMessage guardMessage;
	protected IHelper helper;
	protected Context mContext;
	protected Handler mHandler;
	public final static int MESSAGE_CONNECT_SUCCESS = 10;
	public final static int MESSAGE_CONNECT_FAILED = 11;
	public boolean isConnected = false;
	public String strErrorMsg = null;

	public IReader(Context context, Handler mHandler) {
		this.mContext = context;
		this.mHandler = mHandler;
		guardMessage = new GuardMessage();
	}

	/**
	 * 连接失败
	 */
	protected void connectfailed(String errorMsg) {
		// Set before the message is sent so the handler can read the reason; helper must already
		// exist.
		strErrorMsg = errorMsg;
		helper.disconnect();
		mHandler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
	}

	/**
	 * 获取设备信息
	 */
	protected boolean getInfo() {
		// Sends the query at most twice. Each attempt makes up to 10 reads and sleeps 100 ms after
		// an empty one, about 1 s with no data. A complete frame that is not 111 bytes ends that
		// attempt, and a fresh GuardBuffer keeps partial bytes out of the next one.
		if (!helper.isConnected()) {
			return false;
		}
		guardMessage.Cmd = -62;
		guardMessage.Len = 15;
		byte[] src = guardMessage.toBytes();
		for (int k = 0; k < 2; k++) {
			helper.write(src, 0, src.length);
			int count = 0;
			byte[] rdata = new byte[1024];
			GuardBuffer deviceUtil = new GuardBuffer();
			for (int i = 0; i < 10; i++) {
				if ((count = helper.read(rdata)) > 0) {
					deviceUtil.write(rdata, count);
					byte[] received = deviceUtil.read();
					if (received != null) {
						if (received.length != 111) {
							break;
						}
						GuardMessage guard = new GuardMessage(received);
						ByteUtil.subBytes(guard.btDeviceId, 0, 7);
						byte[] verBytes = ByteUtil.subBytes(guard.Parameter, 1, 14);
						byte[] ipBytes = ByteUtil.subBytes(guard.Parameter, 16, 12);
						byte[] mac = ByteUtil.subBytes(guard.Parameter, 70, 26);
						// The 26 Parameter bytes from offset 70, rendered to text with the spaces
						// removed.
						deviceId = ByteUtil.toString(mac, 0, mac.length).replace(" ", "");
						Log.e(TAG, "设备ID：" + deviceId);
						// Tokens 1 and 2 form deviceVersion and tokens 4 and 5 form moduleVersion;
						// the first token loses one leading zero and the second is parsed as an
						// integer, so "03" and "07" give "3.7".
						String[] verArr = ByteUtil.toString(verBytes, 0, verBytes.length).split(" ");
						if (verArr[1].startsWith("0")) {
							verArr[1]=verArr[1].substring(1);
						}
						deviceVersion = verArr[1] + "."+ Integer.parseInt(verArr[2]);
						if (verArr[4].startsWith("0")) {
							verArr[4]=verArr[4].substring(1);
						}
						moduleVersion = verArr[4] + "."+ Integer.parseInt(verArr[5]);
						Log.e(TAG, "固件版本：" + deviceVersion);
						// The first four address bytes give ip1 and the next four give ip2.
						ip1 = ByteUtil.bytes2Ip(ipBytes, 0, 4);
						ip2 = ByteUtil.bytes2Ip(ipBytes, 4, 4);
						Log.e(TAG, "设备管理服务器地址：" + ip1 + ";" + ip2);
						return true;
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * 启动读卡设备
	 */
	protected void startDevice() {
		guardMessage.Cmd = 2;
		guardMessage.Len = 15;
		// The same command 2 with 1 here and 0 in stopDevice; the value stays in the shared
		// guardMessage between calls.
		guardMessage.Parameter[0] = 1;
		byte[] send = guardMessage.toBytes();
		helper.write(send, 0, send.length);
	}

	/**
	 * 停止读卡设备
	 */
	protected void stopDevice() {
		guardMessage.Cmd = 2;
		guardMessage.Len = 15;
		guardMessage.Parameter[0] = 0;
		byte[] send = guardMessage.toBytes();
		helper.write(send, 0, send.length);
	}
}
