/*
 * Exposes ID card reads, SIM IMSI/ICCID reads and writes, APDU transmission and device queries
 * through a thin facade that forwards each call to its own CommonControl. getInstance caches one
 * CardSDK per Mode in a static map. Repeated calls with the same Mode therefore share one
 * CommonControl and every setting made on it, such as context, server address, key and listeners.
 * Many methods first pass a mode condition to CommonControl.check, so which operations apply
 * depends on the Mode chosen at creation. The nested types carry outcomes and callbacks: Error
 * codes, IDCardResult, DeviceInfo and the listener classes.
 */
package com.ralvivan.readcard.openapi;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import com.ralvivan.readcard.control.CommonControl;

import java.util.HashMap;
import java.util.Map;

/**
 * 读卡功能API库
 * 主要功能说明：
 * 1、通过无线方式、OTG方式、手机NFC进行读身份证、注册、解除注册等业务功能。
 * 2、SIM卡的IMSI、ICCID读取、写卡等相关业务功能。
 * 使用示例：
 * 1、获取CardSDK实例：
 * CardSDK cardSdk = CardSDK.getInstance(Mode.SP);
 * cardSdk.setContext(getApplicationContext());
 * 2、注册通信方式：注册成功之后才可执行后续操作
 * cardSdk.registerSPCard();
 * 3、调用读身份证方法：
 * cardSdk.readCard_Sync();
 * 4、OnReadIDCardResultListener接口实现后，配置给CardSDK。
 * cardSdk.setOnReadIDCardResultListener(listener);
 * 5、调用异步读身份证方法：
 * cardSdk.readCard_Async();
 */
public class CardSDK {
    /**
     * Each constant pairs a numeric code with a user-facing message; several codes share one
     * message, and the code is what Valueof matches on.
     */
    public enum Error {
        success(0, "成功"), err_no_idcard(1, "未放置身份证"), err_read_card_fail(2, "读卡失败"),
        err_network_timeout(3, "网络超时"), err_auth_fail(4, "认证失败"),
        err_decode_img(5, "照片解析失败"), err_network_exception(6, "网络异常"),
        err_sam(7, "网络异常"), err_read_idcardfile(8, "读卡失败"), err_idcard_parse(9, "读卡失败"),
        err_network_bad(10, "网络较差,建议更换网络"), err_server_busy(11, "网络异常"), err_server_die(12, "网络异常"),
        err_connect_device(13, "检查与设备连接状态"),err_rf_return_data(14,"读卡失败"), err_rf_get_data(15,"读卡失败"),
        err_version_consult(16,"读卡失败"),
        /* SDK自定义的错误 */
        err_connect_server(-1, "连接服务器失败"), err_no_result(-2, "无返回结果"), err_notsupport_nfc(-3, "不支持NFC"),
        err_serveraddress_invalid(-4, "服务器地址无效"), err_notsupport_readidcard(-5, "该方式不支持读身份证"),
        /* 读卡任务繁忙 */
        err_read_busy(99, "读卡任务忙碌"),
        /* 读卡中断 */
        err_read_break(98, "读卡中断"),
        err_702_find_card_error(100, "读卡失败"),
        err_702_select_card_error(101, "读卡失败"), err_702_read_card_error(102, "读卡失败"),

        /**
         * err_unknown carries -3, which err_notsupport_nfc also carries; since Valueof scans in
         * declaration order, Valueof(-3) yields err_notsupport_nfc, and err_unknown is reached
         * only as the fallback for unmatched codes.
         */
        err_unknown(-3, "未知错误"),;

        private Error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        private int code;
        private String msg;

        public final int getCode() {
            return code;
        }

        public final String getMsg() {
            return msg;
        }

        /**
         * Linear scan that returns the first constant whose code matches; Valueof(13) gives
         * err_connect_device, while a code no constant carries, such as 50, falls through to
         * err_unknown, so the result is never null.
         */
        public static Error Valueof(int code) {
            for (Error cur : Error.values()) {
                if (cur.code == code) {
                    return cur;
                }
            }
            return err_unknown;
        }
    }

	/* 通信方式 */
	public enum Mode {
		BlueTooth, OTG, NFC, SP,
	}

	private Mode currentMode;

	/**
	 * Static cache keyed by Mode; entries are only added, never removed, so each Mode maps to the
	 * same CardSDK for as long as the class is loaded.
	 */
	private static Map controlMap = new HashMap();

	private CommonControl commonControl;

	/**
	 * Private so instances come only from getInstance; it maps the public Mode one-to-one onto
	 * CommonControl.ConnectionMode, and no current Mode value reaches the default branch.
	 */
	private CardSDK(Mode currentmode) {
		currentMode = currentmode;
		commonControl = new CommonControl();
		switch (currentMode) {
		case BlueTooth:
			commonControl.setMode(CommonControl.ConnectionMode.BlueTooth);
			break;
		case OTG:
			commonControl.setMode(CommonControl.ConnectionMode.OTG);
			break;
		case NFC:
			commonControl.setMode(CommonControl.ConnectionMode.NFC);
			break;
		case SP:
			commonControl.setMode(CommonControl.ConnectionMode.SP);
			break;
		default:
			break;
		}
	}

	/**
	 * 功能说明：初始化CardSDK实例
	 * 参数：Mode，指定当前业务功能选用的通信方式，具体请传入Mode类型中的值。
	 * 返回：CardSDK实例
	 */
	public static CardSDK getInstance(Mode currentmode) {
		// The non-null condition and its message are handed to CommonControl.check before the map
		// lookup and the constructor's switch run.
		CommonControl.check(currentmode != null, "Mode类型不能为空");
		CardSDK cardSdk = (CardSDK) controlMap.get(currentmode);
		// The first call for a Mode builds and stores the instance; later calls return the stored
		// one, so earlier setContext, setServerAddress and similar settings carry over.
		if (cardSdk == null) {
			cardSdk = new CardSDK(currentmode);
			controlMap.put(currentmode, cardSdk);
		}
		return cardSdk;
	}

	/**
	 * 功能说明：判断当前设备是否支持NFC
	 * 参数：无
	 * 返回：true 支持NFC；false 不支持NFC；
	 */
	public static boolean isSupportNFC() {
		return CommonControl.isNfcSupported();
	}

	/**
	 * 功能说明：读取SIM卡上的AID，NFC和SP方式不支持此方法
	 * 参数：无
	 * 返回：AID信息
	 */
	public String getCardAID() {
		// Allowed only for BlueTooth and OTG: the condition is false for NFC and SP. The same
		// BlueTooth/OTG-only guard precedes getDeviceInfo, getSerialNumber, getSimState,
		// getVersion and getVoltage.
		CommonControl.check((currentMode != Mode.NFC) && (currentMode != Mode.SP), "当前通信方式不支持此方法");
		return commonControl.getCardAid();
	}

	/**
	 * 功能说明：获取远端设备的信息，主要包括其SIM卡状态、版本、模块类型、电压信息等。
	 * 参数：无
	 * 返回：DeviceInfo对象实体，具体请参考DeviceInfo实体类。
	 */
	public DeviceInfo getDeviceInfo() {
		CommonControl.check((currentMode != Mode.NFC) && (currentMode != Mode.SP), "当前通信方式不支持此方法");
		return commonControl.getDeviceInfo();
	}

	/**
	 * 功能说明：获取序列号信息
	 * 参数：无
	 * 返回：序列号
	 */
	public String getSerialNumber() {
		CommonControl.check((currentMode != Mode.NFC) && (currentMode != Mode.SP), "当前通信方式不支持此方法");
		return commonControl.readSerialNumber(3);
	}

	/**
	 * 功能说明：获取当前CardSDK读卡时配置的服务器地址信息
	 * 参数：无
	 * 返回：服务器地址信息
	 */
	public String getServerAddress() {
		// Server address and port getters and setters have no mode check, so they behave the same
		// on every instance.
		return commonControl.getServerAddress();
	}

	/**
	 * 功能说明：获取当前CardSDK读卡时配置的服务器端口号
	 * 参数：无
	 * 返回：服务器端口号
	 */
	public int getServerPort() {
		return commonControl.getServerPort();
	}

	/**
	 * 功能说明：获取SIM卡状态信息
	 * 参数：无
	 * 返回：SIM卡状态
	 */
	public int getSimState() {
		CommonControl.check((currentMode != Mode.NFC) && (currentMode != Mode.SP), "当前通信方式不支持此方法");
		return commonControl.getSimState();
	}

	/**
	 * 功能说明：获取远端设备的版本号信息
	 * 参数：无
	 * 返回：版本号
	 */
	public String getVersion() {
		CommonControl.check((currentMode != Mode.NFC) && (currentMode != Mode.SP), "当前通信方式不支持此方法");
		return commonControl.getVersion();
	}

	/**
	 * 功能说明：获取当前设备的电压信息
	 * 参数：无
	 * 返回：电压值
	 */
	public float getVoltage() {
		CommonControl.check((currentMode != Mode.NFC) && (currentMode != Mode.SP), "当前通信方式不支持此方法");
		return commonControl.getVoltage();
	}

	/**
	 * 功能：启动异步读身份证功能处理方法，结果通过已配置的监听器反馈
	 * 参数：无
	 * 返回：无
	 */
	public synchronized void readCard_Async() {
		// Synchronized on this CardSDK, so only calls on the same instance are serialized; each
		// Mode has its own instance, so reads through different Modes do not block each other. The
		// outcome arrives through the listener set with setOnReadIDCardResultListener, and
		// progress through setOnReadIDCardProgressListener.
		commonControl.readCardAsync();
	}

	/**
	 * 功能：启动同步读身份证功能处理方法，返回结果请参考IDCardResult实体类
	 * 参数：无
	 * 返回：IDCardResult对象的实体，读卡信息
	 */
	public synchronized IDCardResult readCard_Sync() {
		// Holds the same lock as readCard_Async; the returned IDCardResult carries its text as the
		// result when its Error is success.
		return commonControl.readCardSync();
	}

	/**
	 * 功能：读取IMSI信息，NFC方式不支持此方法
	 * 参数：无
	 * 返回：IMSI信息
	 */
	public String readIMSI() {
		// A looser guard than the device queries: only NFC is refused, so SP, BlueTooth and OTG
		// pass. The same guard precedes readSimICCID, simInit, transmitCard and the three write
		// methods.
		CommonControl.check(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return commonControl.readImsi();
	}

	/**
	 * 功能：读取SIM卡ICCID，NFC方式不支持此方法
	 * 参数：byte[] 接收ICCID数据
	 * 返回：结果码
	 */
	public int readSimICCID(byte[] _ref) {
		CommonControl.check(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		// The caller's array is handed to CommonControl to receive the ICCID bytes, and the int
		// returned is the result code.
		return commonControl.readSimIccid(_ref);
	}

	/**
	 * 功能说明：向CardSDK框架注册蓝牙通信方式
	 * 参数：String index
	 * 返回：注册结果反馈，true 注册成功，false 注册失败
	 */
	public boolean registerBTCard(String index) {
		// Registration checks no currentMode, so any instance can call any register method
		// whatever Mode it was created with.
		return commonControl.registerBluetooth(index);
	}

	/**
	 * 功能说明：向CardSDK框架注册NFC通信方式
	 * 参数：Intent
	 * 返回：注册结果反馈，true 注册成功，false 注册失败（设备不支持NFC时返回false）
	 */
	public boolean registerNFCCard(Intent intent) {
		// Device NFC support is checked first, and false is returned without touching
		// CommonControl on unsupported devices; the Tag overload below does the same.
		if (!CommonControl.isNfcSupported()) {
			return false;
		}
		return commonControl.registerNfcIntent(intent);
	}

	/**
	 * 功能说明：向CardSDK框架注册NFC通信方式
	 * 参数：Tag
	 * 返回：注册结果反馈，true 注册成功，false 注册失败（设备不支持NFC时返回false）
	 */
	public boolean registerNFCCard(Tag tag) {
		if (!CommonControl.isNfcSupported()) {
			return false;
		}
		return commonControl.registerNfcTag(tag);
	}

	/**
	 * 功能说明：向CardSDK框架注册OTG通信方式
	 * 参数：无
	 * 返回：注册结果反馈，true 注册成功，false 注册失败
	 */
	public boolean registerOTGCard() {
		return commonControl.registerOtg();
	}

	/**
	 * 功能说明：向CardSDK框架注册SP通信方式
	 * 参数：无
	 * 返回：注册结果反馈，true:注册成功；false:注册失败
	 */
	public boolean registerSPCard() {
		return commonControl.registerSp();
	}

	/**
	 * 功能说明：配置客户代码
	 * 参数：int code
	 * 返回：无
	 */
	public void setCode(int code) {
		// Writes the CommonControl field directly rather than through a setter.
		commonControl.customerCode = code;
	}

	/**
	 * 功能说明：设置Context，建议传入当前应用的applicationContext。
	 * 参数：Context
	 * 返回：无
	 */
	public void setContext(Context context) {
		commonControl.setContext(context);
	}

	/**
	 * 功能说明：设置handler实例
	 * 参数：Handler
	 * 返回：无
	 */
	public void setHandler(Handler handler) {
		commonControl.setHandler(handler);
	}

	/**
	 * 设置访问密钥
	 */
	public void setKey(String Key) {
		commonControl.setKey(Key);
	}

	/**
	 * 功能说明：设置异步读卡方法中的进度信息实现类实例
	 * 参数：OnReadIDCardProgressListener
	 * 返回：无
	 */
	public void setOnReadIDCardProgressListener(OnReadIDCardProgressListener listener) {
		commonControl.setProgressListener(listener);
	}

	/**
	 * 功能说明：设置读身份证异步、同步方法中的读卡结果反馈
	 * 参数：OnReadIDCardResultListener
	 * 返回：无
	 */
	public void setOnReadIDCardResultListener(OnReadIDCardResultListener listener) {
		commonControl.setResultListener(listener);
	}

	/**
	 * 功能说明：设置服务器地址信息
	 * 参数：String address，相应的服务器地址
	 * 返回：无
	 */
	public void setServerAddress(String address) {
		commonControl.setServerAddress(address);
	}

	/**
	 * 功能说明：设置服务器端口号
	 * 参数：int port，相应的服务器端口号
	 * 返回：无
	 */
	public void setServerPort(int port) {
		commonControl.setServerPort(port);
	}

	/**
	 * 功能说明：设置keepParam参数
	 * 参数：String keepParam
	 * 返回：无
	 */
	public void setkeepParam(String keepParam) {
		commonControl.setKeepParam(keepParam);
	}

	/**
	 * 功能：初始化SIM卡，NFC方式不支持此方法
	 * 参数：无
	 * 返回：true 初始化成功 false 初始化失败
	 */
	public boolean simInit() {
		CommonControl.check(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return commonControl.simInit();
	}

	/**
	 * 功能说明：发送APDU指令，并获取响应报文，NFC方式不支持此方法。
	 * 参数：String strAPDU，APDU指令
	 * 返回：APDU指令的响应报文
	 */
	public String transmitCard(String strAPDU) {
		CommonControl.check(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return commonControl.transmit(strAPDU);
	}

	/**
	 * 功能说明：注销当前正在使用的通信方式。
	 * 参数：无
	 * 返回：注销结果反馈，true 注销成功，false 注销失败
	 */
	public boolean unRegisterCard() {
		// Forwards to CommonControl.unregister with no mode check.
		return commonControl.unregister();
	}

	/**
	 * 功能：往SIM卡写EF文件，NFC方式不支持此方法
	 * 参数：
	 * String 第一个是区域地址，第二个是具体写入信息
	 * 返回：写入状态
	 */
	public int writeSimCard(String address, String data) {
		CommonControl.check(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return commonControl.writeSimCard(address, data);
	}

	/**
	 * 功能：往SIM卡写IMSI信息，NFC方式不支持此方法
	 * 参数：
	 * String： IMSI
	 * 返回：写入状态
	 */
	public int writeSimImsi(String IMSI) {
		CommonControl.check(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return commonControl.writeSimImsi(IMSI);
	}

	/**
	 * 功能：往SIM卡写短信中心号码，NFC方式不支持此方法
	 * 参数：
	 * String： 短信中心号码
	 * 返回：写入状态
	 */
	public int writeSimSmsNo(String smsNo) {
		CommonControl.check(currentMode != Mode.NFC, "当前通信方式不支持此方法");
		return commonControl.writeSimSmsNo(smsNo);
	}

	/**
	 * 功能说明：定义读卡结果监听器，主要用于获取读卡结果，推荐用于异步接口返回的处理
	 */
	public static abstract class OnReadIDCardResultListener {
		/**
		 * 功能说明：读卡成功回调方法，并传回读卡结果信息
		 * 参数：String 读卡结果
		 * 返回：无
		 */
		public abstract void onReadSuccess(String result);

		/**
		 * 功能说明：读卡失败回调方法
		 * 参数：Error对象
		 * 返回：无
		 */
		public abstract void onReadError(Error error);
	}

	/**
	 * Immutable pair of an Error and its result text, both set once in the constructor.
	 */
	public static class IDCardResult {
		private Error error;
		private String result;

		public IDCardResult(Error error, String result) {
			this.error = error;
			this.result = result;
		}

		/**
		 * 返回状态，详情请参阅Error
		 */
		public Error getError() {
			return error;
		}

		/**
		 * 返回结果，如果返回状态为Error.success，则该字段为成功的结果。
		 */
		public String getResult() {
			return result;
		}
	}

	/**
	 * Device snapshot returned by getDeviceInfo; every field is set once in the constructor and
	 * only read afterwards.
	 */
	public static class DeviceInfo {
		private float voltage;
		private String version;
		private int simstate;
		private String model;
		private String SN;
		private int devicestate;

		public DeviceInfo(float voltage, String version, int simstate, String module, int devicestate) {
			this.voltage = voltage;
			this.version = version;
			this.simstate = simstate;
			// The module string is cut at fixed positions: indexes 0–3 become the model and 5–13
			// the serial number, with index 4 skipped. For "ABCD-123456789" the model is "ABCD"
			// and SN is "123456789". A string shorter than 14 characters makes substring throw
			// StringIndexOutOfBoundsException, and a null one throws NullPointerException.
			model = module.substring(0, 4);
			SN = module.substring(5, 14);
			this.devicestate = devicestate;
		}

		public int getDevicestate() {
			return devicestate;
		}

		/**
		 * Returns the four-character model cut from the module string, not the whole string.
		 */
		public String getModule() {
			return model;
		}

		public String getSN() {
			return SN;
		}

		public int getSimState() {
			return simstate;
		}

		public String getVersion() {
			return version;
		}

		public float getVoltage() {
			return voltage;
		}
	}

	/**
	 * 功能说明：定义读卡进度实现监听类，需通过setOnReadIDCardProgressListener方法配置
	 */
	public static abstract class OnReadIDCardProgressListener {

		/**
		 * 功能说明：读卡进度信息反馈
		 * 参数：int 进度值
		 * 返回：无
		 */
		public abstract void onReadProgress(int process);
	}

	/**
	 * 获取的社保卡信息
	 */
	public static class SheBaoCardInfo {
		/**
		 * Fields start null and change only through the setters below; the holder does no parsing
		 * or validation of its own.
		 */
		private String name;// 姓名
		private String issuingDate;
		private String cardNumCode;
		private String cardNumID;
		private String validDate;

		public String getCardNumCode() {
			return cardNumCode;
		}

		public String getCardNumID() {
			return cardNumID;
		}

		public String getIssuingDate() {
			return issuingDate;
		}

		public String getName() {
			return name;
		}

		public String getValidDate() {
			return validDate;
		}

		public void setCardNumCode(String cardNumCode) {
			this.cardNumCode = cardNumCode;
		}

		public void setCardNumID(String cardNumID) {
			this.cardNumID = cardNumID;
		}

		public void setIssuingDate(String issuingDate) {
			this.issuingDate = issuingDate;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValidDate(String validDate) {
			this.validDate = validDate;
		}
	}

}
