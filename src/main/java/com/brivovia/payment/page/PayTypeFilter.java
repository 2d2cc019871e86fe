/*
 * Narrows the pay types from the global locale config to those usable for a given product on this
 * device, returning the survivors in config order. Each candidate starts as kept and is dropped by
 * any failing check. For product type 1 these are the listed prices and the min/max range. Product
 * type 2 drops Google, no ready SIM drops SMS, and a false googleSupported drops Google. The
 * config's first entry is flagged as selected when it survives.
 */
package com.brivovia.payment.page;

import android.content.Context;

import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.codes.config.model.PayType;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.device.PaymentUtils;

import java.util.ArrayList;
import java.util.List;

public class PayTypeFilter {
	
	public static final int TYPE_SMS = 1;
	public static final int TYPE_GOOGLE = 2;
	public static final int TYPE_PAYMENTWALL = 3;
	public static final int TYPE_TEST = 4;
	
	private static final String LOG_TAG = "PayTypeFilter";

	
	public static List<PayType> filterPayTypes(Context activity, Product product, boolean googleSupported) {
		
		List<PayType> filterTypes = new ArrayList<PayType>();
		
		List<PayType> livePayTypes = SdkGlobals.locale.
				getConfig().getPayTypes();
		
		/*
		 * 移除不支持的支付类型
		 */
		for (int i = 0; i < livePayTypes.size(); i++) {
			
			boolean bPickup = true;
			
			// 移除不符合金额的类型
			if (product.getType() == 1) {
				List<String> priceValues = livePayTypes.get(i).getPriceValues();
				boolean bExist = false;
				for (int j = 0; j < priceValues.size(); j++) {
					// A listed price of 0 accepts any product price; otherwise an exact numeric
					// match is needed, so a product price of "6" matches a listed "6.0". A
					// non-numeric entry throws here, outside the try below, and ends the whole
					// call.
					if (Double.valueOf(priceValues.get(j)) == 0) {
						bExist = true;
						break;
					}
					if (Double.valueOf(priceValues.get(j)).equals(Double.valueOf(product.getPrice()))) {
						bExist = true;
						break;
					}
				}
				bPickup = bExist;
			}
			
			try {
				//进行金额区间验证
				if(product.getType() == 1) {
					String min = livePayTypes.get(i).getMinPrice();
					String max = livePayTypes.get(i).getMaxPrice();
					// Both bounds are inclusive: with min "1" and max "10", a price of "10" stays.
					// If any of the three values fails to parse, the error is only logged and the
					// earlier decision stands.
					if(Double.valueOf(product.getPrice()).compareTo(Double.valueOf(max)) <= 0 &&
						Double.valueOf(product.getPrice()).compareTo(Double.valueOf(min)) >= 0) {
						
					} else {
						bPickup = false;
					}
				}
			} catch (Exception e) {
				Logger.logError(LOG_TAG, "Unable to compare value region");
			}
			
			 //product type 2 cannot use google payment
			if (product.getType() == 2
					&& livePayTypes.get(i).getType() == TYPE_GOOGLE) {
					bPickup = false;
			}
			
			//sim exist? if not , not support sms
			if(!PaymentUtils.isSimReady(activity) && livePayTypes.get(i).getType() == TYPE_SMS ) {
				Logger.logError(LOG_TAG, "SMS Is Not Support");
				bPickup = false;
			}
			
			//google payment support ?
			//verify that google payment support ?
			if (!googleSupported && livePayTypes.get(i).getType() == TYPE_GOOGLE) {
				Logger.logError(LOG_TAG, "Google Is Not Support");
				bPickup = false;
			}
			
			if(bPickup) {
				PayType payType = livePayTypes.get(i);
				// The index counts the config list, not the result, so when the config's first
				// entry is filtered out this call marks none; setSelected changes the object taken
				// from the config's list.
				if(i == 0){
					payType.setSelected(true);
				}
				filterTypes.add(payType);
			}
		}
			
		return filterTypes;
	}

}
