/*
 * initSDK copies the app settings into SdkGlobals, starts the service, crash handler and log
 * upload, and then authorizes on a pool thread. It reports back on the main handler. pay must come
 * after a successful init when the product list is hidden, since it reads the catalog that
 * authorization fills.
 */
package com.brivovia.payment.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivovia.payment.device.CrashHandler;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.sdk.api.Authorize;
import com.brivovia.payment.sdk.api.ProductCatalog;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.LogFileManager;
import com.brivovia.payment.sdk.log.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * SDK的入口：初始化（initSDK）和支付（pay）
 */
public class SDKCore {

	private static final String TAG = "SDKCore";

	// cp的回调，键为"INITSDK"（初始化）和"PAY"（支付）
	public static HashMap<String, SDKCallbackListener> listenerMap = new HashMap<String, SDKCallbackListener>();

	/**
	 * 初始化SDK：采集设备信息，保存应用的配置，在后台向网关授权，结果通过listener通知cp
	 * 
	 * @param settings app_id, sign_key（应用的私钥）, gateway_key（网关的公钥），可选开关show_country_choice、show_product_list
	 */
	public static void initSDK(Context context, Bundle settings, final SDKCallbackListener listener) {
		// A later call replaces the listener stored for the same key.
		listenerMap.put("INITSDK", listener);
		SdkGlobals.appId = settings.getString("app_id");
		SdkGlobals.signKey = settings.getString("sign_key");
		SdkGlobals.extraData = settings.getString("gateway_key");
		// Only switches already present in switchConfig can be overridden; other Bundle keys are
		// ignored.
		for (String key : SdkGlobals.switchConfig.keySet()) {
			if (settings.containsKey(key)) {
				SdkGlobals.switchConfig.put(key, settings.getBoolean(key));
			}
		}
		// The application context is used so that the SDK does not hold on to the calling
		// Activity.
		SdkGlobals.initDeviceInfo(context.getApplicationContext());
		context.startService(new Intent(context, com.brivovia.payment.service.SDKService.class));
		new CrashHandler(context.getApplicationContext());
		LogFileManager.uploadStoredLogs(context);
		// Authorization runs off the UI thread. The listener is posted back to the main handler,
		// so the app's callbacks can touch views.
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Authorize.authorize();
					// The flag is set only after authorize returns without throwing, and before
					// the success callback is posted.
					SdkGlobals.sdkInitialized = true;
					final Response response = new Response();
					response.setStatus(1);
					response.setData(ProductCatalog.getProductsJson());
					SdkGlobals.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSuccessful(1, response);
						}
					});
				} catch (final SDKError error) {
					Logger.logError(TAG, "SDK init fail: " + error.getMessage());
					SdkGlobals.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onErrorResponse(error);
						}
					});
				}
			}
		});
	}

	/**
	 * 打开支付界面，支付结果通过listener通知cp
	 * 
	 * @param payInfo app_name, cp_order_id, notify_url, back_url, attach_info；不显示商品列表时product_id为要购买的商品
	 */
	public static void pay(Activity activity, Bundle payInfo, SDKCallbackListener listener) {
		listenerMap.put("PAY", listener);
		Intent intent = new Intent(activity, SDKActivity.class);
		intent.putExtras(payInfo);
		List<Product> products = ProductCatalog.getProducts();
		// The product is preselected only when the list is hidden and the catalog is loaded;
		// otherwise SDKActivity receives only payInfo.
		if (!SdkGlobals.switchConfig.get(SdkGlobals.SHOW_PRODUCT_LIST_KEY) && products != null) {
			for (Product product : products) {
				// A missing product_id never matches, and if several ids match, the last one wins.
				if (product.getId().equals(payInfo.getString("product_id"))) {
					intent.putExtra("productInfo", product);
				}
			}
		}
		activity.startActivity(intent);
	}
}
