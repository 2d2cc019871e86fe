/*
 * Keeps the SDK's shared runtime state in public static fields: app and channel identifiers,
 * device and SIM details, the country and currency defaults, request queues, feature switches and
 * two Handlers. Class loading runs the static blocks. They start a background HandlerThread whose
 * Handler, asyncHandler, is what Logger uses to upload logs off the caller's thread, and they seed
 * switchConfig with its default flags. initDeviceInfo fills in the device fields and may replace
 * the default country using the SIM's MCC. It must run before any logging reaches the server path,
 * because LogFileManager and LogUploader are built from SdkGlobals.context. notifyPayFailure
 * reports a failed payment to a listener taken from SDKCore.listenerMap.
 */
package com.brivovia.payment.sdk.globals;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.brivovia.payment.device.AndroidVersion;
import com.brivovia.payment.device.DeviceHelper;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.PhoneInfo;
import com.brivovia.payment.device.PhoneUtil;
import com.brivovia.payment.device.SimUtil;
import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.resource.MccCodeLoader;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKCore;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.codes.AuthParser;
import com.brivovia.payment.sdk.codes.CountryCodes;
import com.brivovia.payment.sdk.codes.Currency;
import com.brivovia.payment.sdk.codes.response.price.PriceResponse;
import com.brivovia.payment.sdk.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

/**
 * 全局静态变量类，包含了SDK的全局变量，任何类都可以访问和修改
 * 
 */
public class SdkGlobals {

	/**
	 * Passed as the class name to Logger, so it appears as "class=GlobalVars" in uploaded warning
	 * records.
	 */
	private static final String LOG_TAG = "GlobalVars";

	// 表示此次接入的appId号
	public static String appId = "";

	// 表示此次接入的channelId号
	public static String channelId;

	// 下面的数值采集工作在初始化的时候完成
	// 获取IMEI数值
	public static String imei;

	public static String extraCode = "";

	public static String extraData = "";

	// 应用的签名私钥，用于请求签名（extraData为服务器公钥，用于验签）
	public static String signKey = "";

	// 获取MAC的数值
	public static String mac;

	// 操作系统名
	public static String osName = "Android";

	// 操作系统版本号
	public static String osVersion;

	// 当前的手机的型号
	public static String model;

	// 打包版本号
	public static String appVersion;

	// 当前取得的IMSI数值
	public static String imsi;

	// 当前的SDK版本号
	public static String sdkVersion = "1.1.2";

	// 当前的系统号
	public static String osApiLevel;

	// 当前的联网类型
	public static String networkType;

	// 当前的手机号码
	public static String phoneNumber;
	
	//当前的运营商
	public static String simOperator;

	// 上下文Context对象
	public static Context context;

	// 国家对象
	public static CountryCodes country = CountryCodes.fromCode("IN");

	// 货币单位
	public static Currency currency = Currency.fromCode("INR");

	// 语言对象
	public static AuthParser locale;

	// 授权下发的计费点
	public static PriceResponse priceResponse;

	// 回调对象封装
	public static Callback callback;
    public static final int RETRY_COUNT = 3;

	// 开关配置中对应的键名
	public static final String SHOW_COUNTRY_CHOICE_KEY = "show_country_choice";
	
	/**
	 * Key into switchConfig; the static block below sets it to true by default.
	 */
	public static final String SHOW_PRODUCT_LIST_KEY = "show_product_list";
	// 在语言包中的相对目录
	public static final String languageResourcePath = "resource"+File.separator+"language";

	// 主线程的handler
	public static Handler mainHandler = new Handler(Looper.getMainLooper());

	// 当前的调用交易注册的请求队列
	public static Vector<HashMap<String, JSONObject>> payRequestQueue = new Vector<HashMap<String,JSONObject>>();
	
	//当前的生成订单请求队列
	public static Vector<HashMap<String, JSONObject>> orderRequestQueue = new Vector<HashMap<String, JSONObject>>();
	// SMS (Fortumo) orders whose status is being queried
	public static Vector<HashMap<String, JSONObject>> fortumoQueryQueue = new Vector<HashMap<String, JSONObject>>();

	/**
	 * Declared null here and assigned in the static block below; static initializers run in
	 * textual order, so the block replaces the null before the class finishes initializing.
	 */
	public static Handler asyncHandler = null;
	//sdk是否初始化完成
	public static boolean sdkInitialized;
	static {
		// 初始化后台线程的handler
		HandlerThread thread = new HandlerThread("AsyncHandler");
		// The thread must be started first; HandlerThread.getLooper returns null for a thread that
		// has not been started, and otherwise waits until the looper exists.
		thread.start();
		asyncHandler = new Handler(thread.getLooper());
	}

	/**
	 * Vector synchronizes each single call, so a lone add or remove from the main and background
	 * threads is serialized; a check followed by a remove is still two separate calls.
	 */
	public static Vector<HashMap<String, JSONObject>> paymentQueue = new Vector<HashMap<String, JSONObject>>();

	public static Vector<HashMap<String, JSONObject>> tempSyncQueue = new Vector<HashMap<String, JSONObject>>();
	// Google orders waiting to be notified to the game
	public static Vector<HashMap<String, JSONObject>> googleNotifyQueue = new Vector<HashMap<String, JSONObject>>();

	// Google orders waiting to be synced to the gateway
	public static Vector<HashMap<String, JSONObject>> googleSyncQueue = new Vector<HashMap<String, JSONObject>>();

	/**
	 * Only the two keys seeded below have entries; a get for any other key returns null.
	 */
	public static HashMap<String, Boolean> switchConfig = new HashMap<String, Boolean>();
	
	//初始化开关参数，是否显示国家选择，是否显示产品列表
	static{
		//默认不显示国家选择
		switchConfig.put(SHOW_COUNTRY_CHOICE_KEY, false);
		//默认显示商品列表
		switchConfig.put(SHOW_PRODUCT_LIST_KEY, true);
	}

	/**
	 * 初始化Device信息
	 */
	public static void initDeviceInfo(Context theContext) {
		// Context is assigned before anything else because the logWarning calls further down go
		// through Logger.dispatch, which creates LogFileManager and LogUploader from
		// SdkGlobals.context.
		SdkGlobals.context = theContext;
		Logger.logDebug(LOG_TAG, "开始初始化设备信息...");

		// 1 使用工具类获取IMEI
		imei = PhoneInfo.getDeviceId(context);
		// 2 使用工具类获取MAC
		mac = PhoneInfo.getMacAddress(context);
		// 3 使用工具类获取手机型号
		model = PhoneInfo.getModel(context);
		// 4 使用工具类获取系统版本名
		osVersion = AndroidVersion.getReleaseVersion(context);
		// 5 使用工具类获取手机号码
		phoneNumber = PhoneUtil.getPhoneNumber(context);
		// 6 获取IMSI信息
		imsi = PhoneInfo.getSubscriberId(context);
		// 7 获取网络联接类型信息
		networkType = PaymentUtils.getNetworkType(context);
		// 8 获取Android系统号
		osApiLevel = AndroidVersion.getSdkVersion(context);
		// 9 获取Android的打包版本
		appVersion = Integer.toString(PaymentUtils.getVersionCode(context));
		// Only fills channelId when it is null or empty, so a value set before initialization is
		// kept.
		if (TextUtils.isEmpty(SdkGlobals.channelId)) {
			channelId = DeviceHelper.getChannelId(theContext);
		}
		
		//10 获取运营商的信息
		simOperator = SimUtil.getSimOperator(theContext);
		// 根据运营商信息中的mcc修改本地的国家
		if (null != simOperator && simOperator.length() > 3) {
			// Requires more than three characters, so a bare three-digit code is skipped. The
			// first three characters are read as the MCC, e.g. "12345" gives mcc 123. A
			// non-numeric prefix throws NumberFormatException, which the empty catch swallows,
			// leaving country unchanged.
			try {
				int mcc = Integer.valueOf(simOperator.substring(0, 3))
						.intValue();
				String mappedCountryCode = MccCodeLoader.getMccName(mcc);
				//如果映射的国家码不为空，就用映射的国家码
				if (mappedCountryCode != null && !"".equalsIgnoreCase(mappedCountryCode)) {
					// Country changes only when the MCC lookup yields a non-empty code; otherwise
					// the "IN" default or an earlier assignment remains.
					country = CountryCodes.fromCode(mappedCountryCode);
				} else {//如果为空，就用原有的国家码
					Logger.logWarning(LOG_TAG, "Unable to get mcc resource");
				}
			} catch (Exception e) {

			}
		} else {
			// This branch also covers a null simOperator, so the device fields above are still set
			// when there is no SIM.
			Logger.logWarning(LOG_TAG, "Unable to get SIM_OPERATOR");
		}
		Logger.logDebug(LOG_TAG, "设备信息初始化完毕.");
	}
	
	/**
	 * 用户支付失败之后通过onErrorResponse通知cp
	 * orderId cp 订单号
	 */
	public static void notifyPayFailure(String orderId){
		// A "PAY" listener takes precedence over an "INITSDK" one; the same SDKError goes to
		// whichever is found.
		SDKCallbackListener listener = null;
		try {
			if(SDKCore.listenerMap.containsKey("PAY")){
				listener = SDKCore.listenerMap.get("PAY");
			}else if (SDKCore.listenerMap.containsKey("INITSDK")){
				listener = SDKCore.listenerMap.get("INITSDK");
			}
			// The listener receives a fixed message and code; orderId is not passed to it and only
			// appears in the failure log below.
			listener.onErrorResponse(new SDKError(
							"Pay Unsuccess",4104));
		} catch (Exception e) {
			// Any exception raised while looking up or calling the listener ends here, so this
			// method does not throw to its caller.
			Logger.logError(LOG_TAG,"OrderId:"+orderId+" Fail To Notify OrderFail Value To CP");
		}
	}
}
