/*
 * Sets up the payment SDK from string resources when this screen is created, and opens the pay
 * screen as soon as setup reports success. The init callback creates the order and calls
 * SDKCore.pay. The pay result then reaches payListener. Both listeners only log failures, so a
 * failed setup or payment leaves the screen as it is.
 */
package com.belsatia.brivovia.cricket3dworldtour;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKCore;
import com.brivovia.payment.sdk.SDKError;

public class LevelSelectorActivity extends Activity {

	private static final String TAG = "LevelSelector";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_selector);

		// the app's payment settings (res/values/payment.xml)
		Bundle settings = new Bundle();
		settings.putString("app_id", getString(R.string.payment_app_id));
		settings.putString("sign_key", getString(R.string.payment_sign_key));
		settings.putString("gateway_key", getString(R.string.payment_gateway_key));
		// The SDK calls the init listener back on its main-thread handler, so pay is started from
		// the UI thread.
		SDKCore.initSDK(this, settings, new SDKCallbackListener() {
			@Override
			public void onSuccessful(int status, Response response) {
				Bundle payInfo = new Bundle();
				payInfo.putString("app_name", getApplicationInfo().loadLabel(getPackageManager()).toString());
				// The order id is "level" followed by the current milliseconds, so two orders made
				// in the same millisecond would share an id.
				payInfo.putString("cp_order_id", "level" + System.currentTimeMillis());
				// Without a product_id in payInfo, no product is attached, and the pay screen has
				// to offer the choice.
				SDKCore.pay(LevelSelectorActivity.this, payInfo, payListener);
			}

			@Override
			public void onErrorResponse(SDKError error) {
				Log.e(TAG, "payment SDK not initialised: " + error.getMessage() + " (" + error.getCode() + ")");
			}
		});
	}

	/**
	 * This field is assigned during construction, before onCreate runs, so it is already set when
	 * the init callback passes it to pay.
	 */
	private final SDKCallbackListener payListener = new SDKCallbackListener() {
		@Override
		public void onSuccessful(int status, Response response) {
			// the item is handed over: tell the SDK so
			Log.i(TAG, "paid: " + response.getTradeId() + " " + response.getData());
			// Per the Response contract, "00" reports success back to the SDK, and "01" would
			// report failure.
			response.setMessage("00");
		}

		@Override
		public void onErrorResponse(SDKError error) {
			Log.e(TAG, "payment failed: " + error.getMessage() + " (" + error.getCode() + ")");
		}
	};
}
