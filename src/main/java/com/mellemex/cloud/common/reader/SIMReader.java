/*
 * Drives an external card reader over serial port, Bluetooth or OTG and steps a SIM card through
 * chains of hex commands to read or write its ICCID, the records the code tags as SMS and phone,
 * and the IMSI. connect builds the helper and, on a new thread, connects, fetches device info,
 * then doWork starts the read thread and sends the first command chosen by type. Each command
 * carries a one-character tag that is not transmitted; the tagged string stays in mWriteMessage,
 * and handleMessage matches every reply against it to send the next step or resend the same one.
 * type, and for writes SetWriteInfo, must be set before connect, and mWriteMessage, type,
 * mErrorCount and isConnected are shared between the caller and the read thread.
 */
package com.mellemex.cloud.common.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellemex.cloud.common.ByteUtil;
import com.mellemex.cloud.common.Helper;
import com.mellemex.cloud.common.buffer.SimBuffer;
import com.mellemex.cloud.common.enumerate.ConnectType;
import com.mellemex.cloud.common.enumerate.OperateType;
import com.mellemex.cloud.common.helper.BTHelper;
import com.mellemex.cloud.common.helper.OTGHelper;
import com.mellemex.cloud.common.helper.SerialPortHelper;

import java.util.Date;

public class SIMReader extends IReader {
	/**
	 * With the value 1, a non-blank IMSI read during WriteCard is resent once, and a second
	 * non-blank result posts MESSAGE_NOT_BLANK_CARD.
	 */
	public static int CHECK_ERROR_COUNT = 1; // 允许读取的imsi不是空的最大次数
	/**
	 * Compared with == at the start of readMessage, so after the third counted error the next
	 * incoming frame reports failure instead of being parsed.
	 */
	public static int ERROR_COUNT = 3; // 允许发错误指令的最大次数
	
	// Message What 
	public static final int MESSAGE_VOLTAGE_LOW = 1000;
	/**
	 * For MESSAGE_READCARD_SUCCESS, arg1 tells which value obj holds: 1 from the ICCID chain, 2
	 * from the SMS chain, 3 from the phone chain, 4 from the IMSI chain.
	 */
	public static final int MESSAGE_INPUT_SIM = 1001;
	public static final int MESSAGE_NOT_BLANK_CARD = 1002;
	public static final int MESSAGE_READCARD_SUCCESS = 1003;
	public static final int MESSAGE_WRITECARD_SUCCESS = 1004;
	public static final int MESSAGE_READCARD_FAILED = 100;
	public static final int MESSAGE_WRITECARD_FAILED = 101;
	
	public static final int MESSAGE_CONNECT_FAILED = 10;
	public static final int MESSAGE_CONNECT_SUCCESS = 11;
	
	// Control Instructions
	public static String CONTROL_LED_NAME = "f";
	
	public static String INSTRUCTION_LED_BLUE = "91";
	public static String INSTRUCTION_LED_GREEN = "92";
	public static String INSTRUCTION_LED_RED = "93";
	
	// Check the card whether empty 
	public static String EMPTY_CARD = "FFFFFFFFFFFFFFFFFF";

	/**
	 * Tags prefixed to every command; the same command such as COMMAND_READ_3F00 is sent under
	 * several tags, so the tag is what lets handleMessage tell the chains apart, e.g. "a" plus
	 * 3F00 continues to 2FE2 while "c" plus 3F00 continues to 7F10.
	 */
	public static String READ_ICCID_NAME = "a";
	
	public static String WRITE_IMSI_NAME = "b";
	public static String WRITE_SMS_NAME = "c";
	public static String WRITE_PHONE_NAME = "d";
	public static String READ_VOLTAGE_NAME = "e";
	
	public static String COMMAND_CONTROL_LED = "1d1206%1$s%2$s%3$s00";
	public static String COMMAND_READ_VOLTAGE = "1d120694000000";
	public static String COMMAND_POWER_ON_RESET = "1d1205999200";
	
	public static String COMMAND_READ_3F00 = "1d120c02a0a4000002003f0000";
	public static String COMMAND_READ_2FE2 = "1d120c02a0a4000002002fe200";
	public static String COMMAND_READ_ICCID = "1d120a12a0b00000000a00";
	public static String COMMAND_READ_7F20 = "1d120c02a0a4000002007f2000";
	public static String COMMAND_READ_6F07 = "1d120c02a0a4000002006f0700";
	public static String COMMAND_READ_IMSI = "1d120a12a0b00000000900";
	
	public static String COMMAND_READ_7F10 = "1d120c02a0a4000002007f1000"; //sms
	public static String COMMAND_READ_6F42 = "1d120c02a0a4000002006f4200"; // sms
	public static String COMMAND_READ_SMS = "1d120a14a0b20000002800"; // sms
	/**
	 * String.format fills %1$s with Helper.reverse applied to the value plus an appended "f"; the
	 * same pattern builds the phone and IMSI write commands below.
	 */
	public static String COMMAND_WRITE_SMS = "1d123224a0dc01042800fffffffffffffffffffffffffdffffffffffffffffffffffff089168%1$sffffffffffff0000";
	
	public static String COMMAND_READ_6F40 = "1d120c02a0a4000002006f4000";
	public static String COMMAND_READ_PHONE = "1d120a14a0b20000001c00";
	public static String COMMAND_WRITE_PHONE = "1d122624a0dc01041c00ffffffffffffffffffffffffffff089168%1$sffffffffff0000";
	
	public static String COMMAND_POWER_ERASE_IMSI = "1d121201a0d6000009ffffffffffffffffff00";
	public static String COMMAND_WRITE_IMSI = "1d121c22a0f400001200%1$sffffffffffffffffff00";
	
	/**
	 * Begins with a tag character like every other message; sendMessage compares the whole string
	 * with this constant, so only this exact text skips storing the pending command.
	 */
	public static String COMMAND_BUZZER = "z1d12089C1015050200";
	
	/**
	 * Reply layout in hex chars: 0-3 must be "1D12", 4-5 give the frame length in bytes, 8-11 hold
	 * the status code, data starts at 12, and 2 check chars follow the frame.
	 */
	public static String RSP_CODE_9F = "9F";
	public static String RSP_CODE_9000 = "9000";
	public static String RSP_CODE_MESSAGE_BEGIN = "1D12";
	public static int RSP_CODE_BEGIN_INDEX = 8;
	public static int RSP_INFO_BEGIN_INDEX = 12;
	public static int RSP_CHECK_CODE_LENGTH = 2;
	
	/**
	 * Compared as a string with the 4-char status field; this orders like the numbers only because
	 * both are 4 upper-case hex digits, which the read thread ensures by upper-casing replies.
	 */
	public static String VOLTAGE_LOWEST = "0E42";
	/**
	 * Last tagged command sent; null makes readMessage drop replies, and each non-null value
	 * routes the next reply inside handleMessage.
	 */
	public String mWriteICCID;
	public String mWriteSMS;
	public String mWritePhone;
	public String mWriteIMSI;
	public OperateType type;
	public String mWriteMessage;
	
	/**
	 * Write commands are formatted just before sending and kept here so handleMessage can rebuild
	 * tag plus command and recognise their replies.
	 */
	public String mCommandWriteIMSI;
	public String mCommandWriteSms;
	public String mCommandWritePhone;
	public final String TAG = "SIMReader";
	public int mErrorCount = 0;  // 发错误指令的个数
	public int mCheckErrorCount = 0;
	
	/**
	 * The frame buffer is created here, so it exists before any read thread uses it.
	 */
	public SIMReader(Context context, Handler handler) {
		super(context, handler);
		simBuffer = new SimBuffer();
	}
	
	/**
	 * For SERIALPORT args[0] is taken as a string and args[1] parsed as an integer; BLUETOOTH uses
	 * args[0]; any other type returns without creating a helper or starting a thread.
	 */
	public void connect(ConnectType connectType, Object... args) {
		strErrorMsg = null;

		switch (connectType) {
			case SERIALPORT:
				helper = new SerialPortHelper(mContext, String.valueOf(args[0]), Integer.valueOf(args[1].toString()));
				break;
			case BLUETOOTH:
				helper = new BTHelper(mContext, args[0].toString());
				break;
			case OTG:
				helper = new OTGHelper(mContext);
				break;
			default:
				return;
		}

		new Thread((new Runnable() {
			@Override
			public void run() {
				if(!helper.connect()){
					connectfailed("设备连接失败");
					return;
				}

				// Short-circuit evaluation calls getInfo a second time only when the first call
				// fails, so device info is tried at most twice.
				if ((!getInfo()) && (!getInfo())) {
					connectfailed("设备信息获取失败");
					return;
				}

				doWork();
			}
		})).start();
	}
	
	public void disconnect() {
		if (helper != null) {
			helper.disconnect();
		}
	}
	
	private void doWork() {
		// Must be set before the read thread starts, since its loop exits when isConnected is
		// false and sendMessage refuses to send while it is false.
		isConnected = true;

		new TcpReadThread().start(); 
		
		// ReadCardNo starts the ICCID chain with a power-on reset under tag "a"; ReadCardInfo and
		// WriteCard both start at the SMS chain under tag "c"; other types send nothing here, and
		// a null type throws on this switch.
		switch (type) {
			case ReadCardNo:
				sendMessage(READ_ICCID_NAME + COMMAND_POWER_ON_RESET);
				break;
			case ReadCardInfo:
			case WriteCard:
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
				break;
			default:
				break;
		}
	}
	
	public void SetWriteInfo(String iccid, String sms, String phone, String imsi) {
		mWriteICCID = iccid;
		mWriteSMS = sms;
		mWritePhone = phone;
		mWriteIMSI = imsi;
	}
	
	/* ==========================通讯部分============================ */


	public String sendMessage(String message) {
		// Always returns null; failures are reported through strErrorMsg or handler messages, and
		// an empty message sends nothing and leaves mWriteMessage as it was.
		if(!isConnected) { // 设备未连接
			strErrorMsg = "设备未连接";
			return null;
		}

		if (message.length() > 0) {
			// 第一个字符是指令类型标识，不发送
			byte[] sendData = ByteUtil.hexStringToBytes(message.substring(1));

			// Replies to LED and buzzer commands are then ignored, because readMessage returns at
			// once while mWriteMessage is null.
			if (message.startsWith(CONTROL_LED_NAME) || message.equals(COMMAND_BUZZER)) { // 发送控制指令、或者蜂鸣器指令时，不需要存储
				this.mWriteMessage = null;
			} else {
				this.mWriteMessage = message;
			}

			helper.write(sendData, 0, sendData.length);
			Log.d("sendMessage", "发送的信息：" + message);
		}
		return null;
	}

	public void readMessage(String message, int length) {
		// Runs on the read thread for each complete frame from SimBuffer.
		if (mWriteMessage == null || "".equals(mWriteMessage)) {
			return;
		}

		// 连续发错误指令的次数达到 ERROR_COUNT，停止发送指令
		if (mErrorCount == ERROR_COUNT) {
			// After too many errors the ICCID chain reports a read failure, while the other chains
			// report a read failure in ReadCardInfo and a write failure otherwise; clearing
			// mWriteMessage stops further replies from being handled.
			if (mWriteMessage.startsWith(READ_ICCID_NAME)) {
				mHandler.sendEmptyMessage(MESSAGE_READCARD_FAILED);
			} else if (mWriteMessage.startsWith(WRITE_IMSI_NAME) || mWriteMessage.startsWith(WRITE_PHONE_NAME)
					|| mWriteMessage.startsWith(WRITE_SMS_NAME)) {
				mHandler.sendEmptyMessage(type == OperateType.ReadCardInfo ? MESSAGE_READCARD_FAILED : MESSAGE_WRITECARD_FAILED);
			}

			mErrorCount = 0;
			mCheckErrorCount = 0;
			mWriteMessage = null;

			Log.d("Error count", "error count");
			return;
		}
		Log.e("READ MESSAGE", "--- 接收的信息:" + message);
		// Six chars is the least that holds the prefix and the length byte parsed next.
		if (message.length() < 6) {
			return;
		}

		if (message.startsWith(RSP_CODE_MESSAGE_BEGIN)) { // 返回的信息以“1D12”开头
			int responseLen = 0;
			int totalLen = 0;

			try {
				// Reads hex chars 4-5; for a frame starting "1D120C", responseLen is 12, totalLen
				// is 24, and at least 26 chars must be present before handling.
				responseLen = Integer.parseInt(message.substring(RSP_CODE_BEGIN_INDEX - 4,RSP_CODE_BEGIN_INDEX - 2), 16);
			} catch (Exception e) {
				if (mWriteMessage.startsWith(READ_ICCID_NAME)) {
					mHandler.sendEmptyMessage(MESSAGE_READCARD_FAILED);
				} else if (mWriteMessage.startsWith(WRITE_IMSI_NAME)
						|| mWriteMessage.startsWith(WRITE_PHONE_NAME)
						|| mWriteMessage.startsWith(WRITE_SMS_NAME)) {
					mHandler.sendEmptyMessage(MESSAGE_WRITECARD_FAILED);
				}
				mWriteMessage = null;
				Log.e("frame length error", "frame length error");
				return;
			}

			totalLen = responseLen * 2;

			// A shorter frame is left unhandled here and no command is resent for it.
			if (message.length() >= totalLen + RSP_CHECK_CODE_LENGTH) {
				Log.e("READ MESSAGE", "接收的总信息:" + message);
				// The 2 trailing check chars are cut off before handleMessage sees the frame.
				handleMessage(message.substring(0, totalLen));
			}
		} else { // 返回的信息不以“1D12”开头，发错误指令
			// A frame without the "1D12" prefix counts as an error and the pending command is
			// resent unchanged.
			mErrorCount++;
			sendMessage(mWriteMessage);
		}
	}
	
	/**
	 * 处理上位机接收到的消息
	 * @param message：上位机接收到的消息
	 */
	public void handleMessage(String message) {
		// Tries each tagged command in turn and the first match with mWriteMessage handles the
		// reply; select steps expect a status starting with 9F, read and write steps expect 9000,
		// success clears mErrorCount and sends the next step, and anything else increments it and
		// resends. message must hold at least 12 chars for the status substring.
		Log.d("handle message", "处理接收信息：" + message);
		
		String statusCode = message.substring(RSP_CODE_BEGIN_INDEX, RSP_CODE_BEGIN_INDEX
				+ RSP_CHECK_CODE_LENGTH * 2);

		String WRITE_VOLTAGE = READ_VOLTAGE_NAME + COMMAND_READ_VOLTAGE;
		// For the voltage command the status field carries the measured value, and a value at or
		// below VOLTAGE_LOWEST posts MESSAGE_VOLTAGE_LOW.
		if (WRITE_VOLTAGE.equals(mWriteMessage)) {
			Log.d("电压值:", "电压值: " + statusCode);
			mWriteMessage = null;
			if (statusCode.compareTo(VOLTAGE_LOWEST) <= 0) {
				mHandler.sendEmptyMessage(MESSAGE_VOLTAGE_LOW);
			}

			return;
		}
	
		// Chars 8-13 equal to "FF00FF" make every chain tagged a to d post MESSAGE_INPUT_SIM and
		// stop.
		if (message.length() >= 14 && (message.substring(RSP_CODE_BEGIN_INDEX, 14)).equals("FF00FF")) {
			if (mWriteMessage.startsWith(READ_ICCID_NAME)) {
				mHandler.sendEmptyMessage(MESSAGE_INPUT_SIM);
			} else if (mWriteMessage.startsWith(WRITE_IMSI_NAME)
					|| mWriteMessage.startsWith(WRITE_PHONE_NAME)
					|| mWriteMessage.startsWith(WRITE_SMS_NAME)) {
				mHandler.sendEmptyMessage(MESSAGE_INPUT_SIM);
			}

			mWriteMessage = null;
			return;
		}
		
		String WRITE_INSTRACTION_RESET = READ_ICCID_NAME + COMMAND_POWER_ON_RESET;
		if (WRITE_INSTRACTION_RESET.equals(mWriteMessage)) {
			// A successful reset leaves mErrorCount as it is, so errors counted here carry into
			// the 3F00 step.
			if (statusCode.startsWith(RSP_CODE_9F)) {
				sendMessage(READ_ICCID_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}


		// ====================== ICCID start ===============================
		String WRITE_INSTRACTION_GET_3F00 = READ_ICCID_NAME + COMMAND_READ_3F00;
		// ICCID chain: reset, select 3F00, select 2FE2, then read.
		if (WRITE_INSTRACTION_GET_3F00.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(READ_ICCID_NAME + COMMAND_READ_2FE2);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_INSTRACTION_GET_2FE2 = READ_ICCID_NAME + COMMAND_READ_2FE2;
		if (WRITE_INSTRACTION_GET_2FE2.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(READ_ICCID_NAME + COMMAND_READ_ICCID);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_INSTRACTION_ICCID = READ_ICCID_NAME + COMMAND_READ_ICCID;
		if (WRITE_INSTRACTION_ICCID.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9000)) {
				// Takes data chars 12-31 (10 bytes) through Helper.reverse; an empty result is
				// treated like a bad status.
				String resultString = Helper.reverse(message.substring(12, 32));
				if ("".equals(resultString)) {
					mErrorCount++;
					sendMessage(mWriteMessage);
					return;
				}

				mErrorCount = 0;

				// For any type other than ReadCardNo a successful ICCID read sends nothing
				// further.
				if (type == OperateType.ReadCardNo) {
					Message msg = new Message();
					msg.what = MESSAGE_READCARD_SUCCESS;
					msg.obj = resultString;
					msg.arg1 = 1;
					mHandler.sendMessage(msg);

					// ReadCardNo reports the ICCID, then switches to ReadCardInfo and sends its first
					// command on this read thread, continuing with the SMS, phone and IMSI reads.
					type = OperateType.ReadCardInfo;
					sendMessage(WRITE_SMS_NAME + COMMAND_READ_3F00);
				}
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}
		// ====================== ICCID end ================================

		// ====================== SMS start =================================
		String WRITE_SMS_3F00 = WRITE_SMS_NAME + COMMAND_READ_3F00;
		// SMS chain: select 3F00, 7F10, 6F42, read the record, then in WriteCard write it before
		// moving to the phone chain.
		if (WRITE_SMS_3F00.equals(mWriteMessage)) {
			Log.d("write sms", "write sms");
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_7F10);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_SMS_7F10 = WRITE_SMS_NAME + COMMAND_READ_7F10;
		if (WRITE_SMS_7F10.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_6F42);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_SMS_6F42 = WRITE_SMS_NAME + COMMAND_READ_6F42;
		if (WRITE_SMS_6F42.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_SMS_NAME + COMMAND_READ_SMS);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_SMS_6F18 = WRITE_SMS_NAME + COMMAND_READ_SMS;
		if (WRITE_SMS_6F18.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;

				if (type == OperateType.ReadCardInfo) {
					// Reports the first 11 chars of the reversed data chars 68-79.
					String resultString = Helper.reverse(message.substring(68, 80)).substring(0, 11);
					Message msg = new Message();
					msg.what = MESSAGE_READCARD_SUCCESS;
					msg.obj = resultString;
					msg.arg1 = 2;
					mHandler.sendMessage(msg);
				}

				if (type == OperateType.WriteCard) {
					mCommandWriteSms = String.format(COMMAND_WRITE_SMS, Helper.reverse(mWriteSMS+"f"));
					Log.d("sms", mCommandWriteSms);
					sendMessage(WRITE_SMS_NAME + mCommandWriteSms);
					return;
				}
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
				return;
			}

			// Reached in every type except WriteCard, which returns after sending its write
			// command.
			sendMessage(WRITE_PHONE_NAME + COMMAND_READ_3F00);
			return;
		}
		
		// While mCommandWriteSms is null this string is "cnull", which matches no sent command, so
		// the branch only fires after the write command was built.
		String WRITE_SMS = WRITE_SMS_NAME + mCommandWriteSms;
		if (WRITE_SMS.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				mWriteMessage = null;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}
		// ====================== SMS end ===================================
		
		// ====================== Phone start ===================================
		String WRITE_PHONE_3F00 = WRITE_PHONE_NAME + COMMAND_READ_3F00;
		// Phone chain: select 3F00, 7F10, 6F40, read the record, then in WriteCard write it before
		// moving to the IMSI chain.
		if (WRITE_PHONE_3F00.equals(mWriteMessage)) {
			Log.d("write phone", "write phone");
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_7F10);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}
		
		String WRITE_PHONE_7F10 = WRITE_PHONE_NAME + COMMAND_READ_7F10;
		if (WRITE_PHONE_7F10.equals(mWriteMessage)) { 
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_6F40);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_PHONE_6F40 = WRITE_PHONE_NAME + COMMAND_READ_6F40;
		if (WRITE_PHONE_6F40.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_PHONE_NAME + COMMAND_READ_PHONE);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_PHONE_6F3C = WRITE_PHONE_NAME + COMMAND_READ_PHONE;
		if (WRITE_PHONE_6F3C.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				
				if (type == OperateType.ReadCardInfo) {
					// Reports the first 11 chars of the reversed data chars 46-59.
					String resultString = Helper.reverse(message.substring(46, 60)).substring(0, 11);
					Message msg = new Message();
					msg.what = MESSAGE_READCARD_SUCCESS;
					msg.obj = resultString;
					msg.arg1 = 3;
					mHandler.sendMessage(msg);
				}

				if (type == OperateType.WriteCard) {
					mCommandWritePhone = String.format(COMMAND_WRITE_PHONE, Helper.reverse(mWritePhone+"f"));
					Log.d("phone", mCommandWritePhone);
					sendMessage(WRITE_PHONE_NAME + mCommandWritePhone);
					return;
				}
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
				return;
			}
			
			sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
			return;
		}

		String WRITE_PHONE = WRITE_PHONE_NAME + mCommandWritePhone;
		if (WRITE_PHONE.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				mWriteMessage = null; 
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_3F00);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}
		// ====================== Phone end ===================================

		String WRITE_IMSI_3F00 = WRITE_IMSI_NAME + COMMAND_READ_3F00;
		// IMSI chain: select 3F00, 7F20, 6F07, then read, or erase when type is EraseCard.
		if (WRITE_IMSI_3F00.equals(mWriteMessage)) {
			Log.d("write imsi", "write imsi");
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_7F20);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}
		
		String WRITE_IMSI_7F20 = WRITE_IMSI_NAME + COMMAND_READ_7F20;
		if (WRITE_IMSI_7F20.equals(mWriteMessage)) { 
			if (statusCode.startsWith(RSP_CODE_9F)) {
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_6F07);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}

		String WRITE_IMSI_6F07 = WRITE_IMSI_NAME + COMMAND_READ_6F07;
		if (WRITE_IMSI_6F07.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9F)) {
				// The erase path returns before clearing mErrorCount.
				if (type == OperateType.EraseCard) {
					sendMessage(WRITE_IMSI_NAME + COMMAND_POWER_ERASE_IMSI);
					return;
				}
				mErrorCount = 0;
				sendMessage(WRITE_IMSI_NAME + COMMAND_READ_IMSI);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}

			return;
		}

		String WRITE_IMSI_6F04 = WRITE_IMSI_NAME + COMMAND_READ_IMSI;
		if (WRITE_IMSI_6F04.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9000)) {
				// Data chars 12-29 (9 bytes), compared with EMPTY_CARD before any reversal.
				String resultString = message.substring(RSP_INFO_BEGIN_INDEX ,30);
				
				if (type == OperateType.ReadCardInfo) {
					Message msg = new Message();
					msg.what = MESSAGE_READCARD_SUCCESS;
					// Drops the first 3 chars of the reversed value; clearing isConnected then
					// ends the read thread, which disconnects the helper.
					msg.obj = Helper.reverse(resultString).substring(3);
					msg.arg1 = 4;
					mHandler.sendMessage(msg);
					isConnected = false;
					return;
				}
				
				if (type == OperateType.WriteCard) {
					if (EMPTY_CARD.equals(resultString)) {
						mErrorCount = 0;
						mCheckErrorCount = 0;
						// Prefixes "809" to the requested IMSI before reversing it into the write
						// command.
						mCommandWriteIMSI = String.format(COMMAND_WRITE_IMSI, Helper.reverse("809" + mWriteIMSI));
						Log.d("write imsi", "write ismi:" + mCommandWriteIMSI);
						sendMessage(WRITE_IMSI_NAME + mCommandWriteIMSI);
					} else {
						// Counters are reset here, so a later write attempt starts a fresh check.
						if (mCheckErrorCount == CHECK_ERROR_COUNT) {
							mCheckErrorCount = 0;
							mErrorCount = 0;
							mHandler.sendEmptyMessage(MESSAGE_NOT_BLANK_CARD);
							
							return;
						} else {
							mCheckErrorCount += 1;
							sendMessage(mWriteMessage);
							return;
						}
					}
				}
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}
   
		String WRITE_IMSI = WRITE_IMSI_NAME + mCommandWriteIMSI;
		if (WRITE_IMSI.equals(mWriteMessage)) {
			if (statusCode.startsWith(RSP_CODE_9000)) {
				mErrorCount = 0;
				// The read thread keeps running after a successful write until its 10-second limit
				// ends it.
				mHandler.sendEmptyMessage(MESSAGE_WRITECARD_SUCCESS);
			} else {
				mErrorCount++;
				sendMessage(mWriteMessage);
			}
			return;
		}
	}
	
	
	/**
	 * Polls the helper into a 2048-byte buffer, lets SimBuffer assemble complete frames, and hands
	 * each as a space-free upper-case hex string to readMessage.
	 */
	private class TcpReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			int length = 0;
			byte[] buffer = new byte[2048];
			long time = new Date().getTime();
			while (!isInterrupted() && isConnected) {

				// The limit is counted from the thread's start, not from the last received data,
				// so a whole chain must finish within 10 seconds.
				if((new Date().getTime() - time) > 10 * 1000){
					isConnected = false;
					break;
				}

				if((length = helper.read(buffer)) > 0){
					simBuffer.write(buffer, length);

					byte[] cbuf = simBuffer.read();
					if (cbuf != null) {
						// Upper-casing is needed because the "1D12", "9F", "9000" and "FF00FF"
						// checks and the voltage compare all use upper-case text.
						String message = ByteUtil.toString(cbuf, 0, cbuf.length).replace(" ","").toUpperCase();
						readMessage(message, cbuf.length);
					}
				}
			}

			disconnect();
			Log.e("SIMReader", "TcpReadThread closed...");
		}
	}
	
	/**
	 * Holds received bytes across reads until SimBuffer yields a full frame; written and read on
	 * the read thread.
	 */
	private SimBuffer simBuffer;
}
