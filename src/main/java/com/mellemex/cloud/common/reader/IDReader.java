/*
 * Reads an identity card through a local reader device (OTG, Bluetooth or serial port) while
 * relaying the device's traffic to a remote decoding server over TCP. connect builds the helper,
 * then on a background thread connects the device, loads its details with getInfo, picks a server
 * (the cached mServer first, then each entry of servers in order) and calls ReadCard. ReadCard
 * starts TcpReadThread, which moves framed packets between the device and the server until a card
 * is parsed, a timeout or retry limit is hit, or an I/O error occurs. The thread then stops the
 * device, closes both links and posts MESSAGE_READCARD_COMPLETED with the parsed User or null.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellemex.cloud.common.AnyaData;
import com.mellemex.cloud.common.ByteUtil;
import com.mellemex.cloud.common.Common;
import com.mellemex.cloud.common.IAsiaInfoEncoder;
import com.mellemex.cloud.common.NetUtil;
import com.mellemex.cloud.common.QueryUtil;
import com.mellemex.cloud.common.User;
import com.mellemex.cloud.common.buffer.IDBuffer;
import com.mellemex.cloud.common.entity.Response;
import com.mellemex.cloud.common.entity.Server;
import com.mellemex.cloud.common.enumerate.ConnectType;
import com.mellemex.cloud.common.enumerate.NetType;
import com.mellemex.cloud.common.helper.BTHelper;
import com.mellemex.cloud.common.helper.OTGHelper;
import com.mellemex.cloud.common.helper.SerialPortHelper;
import com.mellemex.handset.Rfid;
import com.renrazo.android.IDCReader.BitmapDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IDReader extends IReader {
	/**
	 * Fixed frame written to the device in place of a long server packet once ParseUser has
	 * consumed that packet.
	 */
	private byte[] bytes0902 = new byte[] { (byte) 0xff, 0x09, 0x02, 0x01,
			0x00, 0x0b, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96,
			0x69, 0x00, 0x04, 0x00, 0x00, 0x41, 0x45, (byte) 0x9d,
			(byte) 0xaa };
	private Socket tcpSocket = null;
	private InputStream tcpInputStream = null;
	private OutputStream tcpOutputStream = null;
	/**
	 * Each buffer collects raw bytes from one side until read returns a complete frame; ReadCard
	 * resets both so a new session starts without leftover bytes.
	 */
	private IDBuffer deviceBufferUtil = new IDBuffer();
	private IDBuffer tcpBufferUtil = new IDBuffer();
	private User user = new User();// 用户信息
	/**
	 * Server that last accepted a connection; connect tries it first and clears it if that attempt
	 * fails.
	 */
	private Server mServer = null;// 解码服务器
	private NetType mNetType = NetType.publicNetwork;// 默认公网
	/**
	 * Device whose server list is held in servers; starts empty, so the first public-network
	 * connect always fetches a list.
	 */
	private String mDeviceID = "";
	private IAsiaInfoEncoder mAsiaInfoEncoder = null;
	public List<Server> servers = new ArrayList<Server>();
	public final static int MESSAGE_READCARD_COMPLETED = 101;

	public IDReader(Context context, Handler mHandler) {
		super(context, mHandler);
	}

	public void SetEncoder(IAsiaInfoEncoder AsiaInfoEncoder) {
		this.mAsiaInfoEncoder = AsiaInfoEncoder;
	}

	/**
	 * For privateNetwork the arguments are appended to servers, and each must be a Server or the
	 * cast throws; entries from earlier calls are kept. For publicNetwork the arguments are
	 * ignored and UpdateDecoderServer fills the list later.
	 */
	public void SetNetType(NetType type, Object... servers) {
		mNetType = type;
		if (type == NetType.privateNetwork) {
			for (int i = 0; i < servers.length; i++) {
				this.servers.add((Server) servers[i]);
			}
		}
	}

	/**
	 * 公网获取解码服务器
	 */
	private void UpdateDecoderServer() {
		NetUtil.getLocalHostIp();
		// Clearing first means a null or non-zero-status response leaves the list empty, which
		// makes the next connect query again.
		servers.clear();
		String versionCode = String.valueOf(Common.getVerCode(mContext));
		// Queries the two management addresses read by getInfo, sending the device ID, firmware
		// version and this app's version code.
		Response response = QueryUtil.GetDecoderIP(new String[] { ip1, ip2 },
				deviceId, deviceVersion, versionCode);
		if (response != null && response.getStatus() == 0) {
			for (Server server : response.getServers()) {
				Log.i(TAG, "server:" + server.getIp());
				servers.add(server);
			}
		}
	}

	/**
	 * 连接设备
	 * 
	 * @param type
	 *            连接方式
	 * @param mParameter
	 *            蓝牙：0为蓝牙地址；串口：0为串口号，1为波特率
	 */
	public void connect(final ConnectType type,final Object... mParameter) {
		// A fresh User, so no field from an earlier read is reported for this session.
		user = new User();
		user.readFlag = false;
		strErrorMsg = null;
		// Bluetooth takes index 0 as the address; serial port takes index 0 as the port and index
		// 1 as the baud rate, parsed from its text. Any other type returns without starting the
		// thread or sending a message.
		switch (type) {
		case OTG:
			helper = new OTGHelper(mContext);
			break;
		case BLUETOOTH:
			helper = new BTHelper(mContext, mParameter[0].toString());
			break;
		case SERIALPORT:
			helper = new SerialPortHelper(mContext, String.valueOf(mParameter[0]),
					Integer.valueOf(mParameter[1].toString()));
			break;
		default:
			return;
		}
		// Connecting a socket can wait up to 2000 ms, so this work runs off the caller's thread
		// and reports back only through mHandler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!helper.connect()) {
					connectfailed("设备连接失败");
				} else if (!getInfo()) {
					connectfailed("设备信息获取失败");
				} else {
					// Servers are fetched again when the device ID changes or the last lookup
					// left the list empty, so the same device reuses the list and the cached
					// mServer.
					if (mNetType == NetType.publicNetwork
							&& (!mDeviceID.equals(deviceId) || servers.isEmpty())) {
						mDeviceID = deviceId;
						/** 公网获取解码服务器 */
						UpdateDecoderServer();
					}
					// If the cached server fails it is cleared and the loop below tries the whole
					// list, which may include that same server again.
					if (mServer != null) {
						tcpSocket = new Socket();
						try {
							tcpSocket.connect(new InetSocketAddress(
									mServer.getIp(), mServer.getPort()), 2000);
							tcpInputStream = tcpSocket.getInputStream();
							tcpOutputStream = tcpSocket.getOutputStream();
							Log.e(TAG, "解码服务器：" + mServer.getIp() + ":"
									+ mServer.getPort());
							ReadCard();
							return;
						} catch (Exception e) {
							e.printStackTrace();
							mServer = null;
						}
					}
					// The first server that accepts within 2 s becomes mServer; if the list is
					// empty or every attempt fails, the connection is reported as failed.
					for (Server server : servers) {
						tcpSocket = new Socket();
						try {
							tcpSocket.connect(new InetSocketAddress(
									server.getIp(), server.getPort()), 2000);
							tcpInputStream = tcpSocket.getInputStream();
							tcpOutputStream = tcpSocket.getOutputStream();
							mServer = server;
							Log.e(TAG, "解码服务器：" + mServer.getIp() + ":"
									+ mServer.getPort());
							ReadCard();
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					connectfailed("连接解码服务器失败");
				}
			}
		}).start();
	}

	/**
	 * 停止所有通信
	 */
	private void disconnect() {
		// Closes the device link, then the TCP streams and socket; an IOException from one close
		// skips the ones after it.
		if (helper != null) {
			helper.disconnect();
		}
		try {
			if (tcpOutputStream != null) {
				tcpOutputStream.close();
			}
			if (tcpInputStream != null) {
				tcpInputStream.close();
			}
			if (tcpSocket != null) {
				tcpSocket.close();
				tcpSocket = null;
			}
			Log.i(TAG, "连接已断开");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 解析用户数据
	 */
	private void ParseUser(byte[] odata) {
		// A frame needs at least 1301 bytes; bytes 6 to 1300 (1295 bytes) are copied out, so every
		// offset below counts from byte 6 of the frame. Shorter input returns with readFlag left
		// false.
		if (odata == null || odata.length < 1301) {
			Log.e(TAG, "-----user data length invalid--------");
			return;
		}
		byte[] data = new byte[1301 - 6];
		for (int i = 6; i < 1301; ++i) {
			data[i - 6] = odata[i];
		}
		user.date = String.valueOf((new Date()).getTime());
		user.deviceId = mDeviceID;

		try {
			// Text fields are fixed-width UTF-16 little-endian: name 30 bytes at 14, sex 2 at 44,
			// nation 4 at 46, birthday 16 at 50, address 70 at 66, ID 36 at 136, issuer 30 at 172,
			// validity start 16 at 202 and end 16 at 218. For example, bytes 136 to 171 decode to
			// the 18-character ID. Nothing trims the padding.
			byte[] buffer = new byte[2 * 15];
			int i;
			// 姓名
			for (i = 14; i <= 43; ++i) {
				buffer[i - 14] = data[i];
			}

			// UnicodeLittleUnmarked is UTF-16 little-endian read without a byte-order mark.
			user.name = new String(buffer, "UnicodeLittleUnmarked");

			// 性别
			buffer = new byte[2 * 1];
			for (i = 44; i <= 45; ++i) {
				buffer[i - 44] = data[i];
			}
			// Sex is a single UTF-16 character parsed as an integer. A non-digit throws, which
			// jumps to the image retry below, so the fields after it stay unset.
			user.sex = Integer.parseInt(new String(buffer, "UnicodeLittleUnmarked"));
			// A code outside the table gives a null label instead of an exception.
			user.sexL = (user.sex >= 0 && user.sex < AnyaData.szSex.length)
					? AnyaData.szSex[user.sex] : null;

			// 民族
			buffer = new byte[2 * 2];
			for (i = 46; i <= 49; ++i) {
				buffer[i - 46] = data[i];
			}
			// Two characters such as "01" parse to 1 and select szNation[1].
			user.nation = Integer.parseInt(new String(buffer, "UnicodeLittleUnmarked"));
			user.nationL = (user.nation >= 0 && user.nation < AnyaData.szNation.length)
					? AnyaData.szNation[user.nation] : null;

			// 生日
			buffer = new byte[16];
			for (i = 50; i <= 65; ++i) {
				buffer[i - 50] = data[i];
			}
			user.brithday = new String(buffer, "UnicodeLittleUnmarked");

			// 地址
			buffer = new byte[2 * 35];
			for (i = 66; i <= 135; ++i) {
				buffer[i - 66] = data[i];
			}
			user.address = new String(buffer, "UnicodeLittleUnmarked");

			// 身份证
			buffer = new byte[2 * 18];
			for (i = 136; i <= 171; ++i) {
				buffer[i - 136] = data[i];
			}

			user.id = new String(buffer, "UnicodeLittleUnmarked");

			// 签发机关
			buffer = new byte[2 * 15];
			for (i = 172; i <= 201; ++i) {
				buffer[i - 172] = data[i];
			}

			user.issue = new String(buffer, "UnicodeLittleUnmarked");
			// 有效时间开始
			buffer = new byte[2 * 8];
			for (i = 202; i <= 217; ++i) {
				buffer[i - 202] = data[i];
			}

			user.exper = new String(buffer, "UnicodeLittleUnmarked");

			// 有效时间结束
			buffer = new byte[2 * 8];
			for (i = 218; i <= 233; ++i) {
				buffer[i - 218] = data[i];
			}

			user.exper2 = new String(buffer, "UnicodeLittleUnmarked");

			// The decoder receives the whole 1295-byte block; PNG is lossless, so the quality of
			// 100 has no effect.
			Bitmap bit = BitmapDecoder.getBitmap(mContext, data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
			user.headImg = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			BitmapDecoder.InitDecoder(mContext);
			try {
				Bitmap bit = BitmapDecoder.getBitmap(mContext, data);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
				user.headImg = baos.toByteArray();
			} catch (Exception ex) {
				ex.printStackTrace();
				user.headImg = null;
			}
		}
		if (user.headImg != null) {
			Log.e(TAG, "-----parse image data success--------");
		} else {
			Log.e(TAG, "-----parse image data failed--------");
		}
		// Set whenever the length check passed, even if the photo or some text fields are missing.
		user.readFlag = true;
	}

	// 读卡工作线程
	private class TcpReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			byte[] buffer = new byte[2048];
			int count;
			int tries = 0;
			// Time of the last bytes from the device; server traffic does not reset it, so 10 s of
			// device silence ends the session.
			long time = (new Date()).getTime();
			startDevice();
			// isConnected is public, and the loop body also clears it to end the session.
			while (!isInterrupted() && isConnected) {
				try {
					if ((new Date()).getTime() - time > 10 * 1000) {
						strErrorMsg = "身份证读卡超时无响应";
						isConnected = false;
						break;
					}
					// 从设备中读取输入流放入deviceBufferUtil中
					if ((count = helper.read(buffer)) > 0) {
						time = (new Date()).getTime();
						deviceBufferUtil.write(buffer, count);
						byte[] data = deviceBufferUtil.read();
						// A device frame of type 0x02 0x07 has bytes 10 to 17 kept as guid and is
						// transformed over length minus 7 bytes from offset 6, leaving the header
						// and the last byte as they are; for a 100-byte frame that covers bytes 6
						// to 98. With an encoder, the encoder's output is forwarded and the return
						// of setFEValue is discarded; without one, the return of setFEValue is
						// forwarded.
						if (data != null) {
							if (data[1] == (byte) 0x02 && data[2] == (byte) 0x07) {
								// 记录GUID
								user.guid = ByteUtil.toString(data, 10, 8);

								// 转加密
								if (mAsiaInfoEncoder != null) {
									Rfid.setFEValue(data.length - 7, 6,
											data);
									data = mAsiaInfoEncoder.encrypt(
											data.length - 7, 6, data);
								} else {
									data = Rfid.setFEValue(data.length - 7,
											6, data);
								}
							}

							// 将数据转发至TCP
							tcpOutputStream.write(data, 0, data.length);
						}
					}

					// 从TCP中读数据放入tcpBufferUtil中
					if (tcpInputStream.available() > 0) {
						count = tcpInputStream.read(buffer);
						tcpBufferUtil.write(buffer, count);
						// Drains every complete frame now buffered before polling again.
						while (true) {
							byte[] data = tcpBufferUtil.read();
							if (data == null) {
								break;
							}
							// 将数据转发至Device
							if (data.length > 1000) {
								// Frames over 1000 bytes are card data: the same region is run
								// through getFEValue, parsed, and replaced by bytes0902 toward the
								// device. Shorter frames go to the device unchanged.
								data = Rfid.getFEValue(data.length - 7, 6, data);
								ParseUser(data);
								helper.write(bytes0902, 0, bytes0902.length);
							} else {
								helper.write(data, 0, data.length);
							}
							// Checks the frame just handled. On a 0x09 0x02 frame the session ends
							// once a card is parsed; otherwise the counter grows, so the third
							// such frame with no parse (tries already 2) ends it with a decode
							// error. The break only leaves the inner loop, and the cleared
							// isConnected ends the outer one.
							if (data[1] == (byte) 0x09 && data[2] == 0x02) {
								if (user.readFlag || tries >= 2) {
									if (tries >= 2) {
										strErrorMsg = ("身份证读卡解码失败");
									}
									isConnected = false;
									break;
								} else {
									tries++;
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					strErrorMsg = ("未知错误");
					isConnected = false;
				}
			}

			// The stop command is written before disconnect closes the helper.
			stopDevice();
			disconnect();
			Message mes = new Message();
			mes.what = MESSAGE_READCARD_COMPLETED;
			// Carries null unless a card was parsed; strErrorMsg holds the reason when one was
			// set.
			mes.obj = user.readFlag ? user : null;
			mHandler.sendMessage(mes);
			Log.i(TAG, "TcpReadThread closed...");
		}
	}

	/**
	 * 读卡工作线程
	 */
	private void ReadCard() {
		// isConnected is set before the thread starts so the loop condition holds on its first
		// check.
		mHandler.sendEmptyMessage(MESSAGE_CONNECT_SUCCESS);
		deviceBufferUtil.reset();
		tcpBufferUtil.reset();
		isConnected = true;
		new TcpReadThread().start();
	}
}
