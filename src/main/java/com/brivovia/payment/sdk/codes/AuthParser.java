/*
 * Turns the authorization gateway's JSON reply into a Config (billing key and pay types) and a
 * PriceResponse (product list). parse checks the outer status, then the secure mode, then an RSA
 * signature over status, secure_mode and rsp_data, and only then parses rsp_data, so nothing from
 * the body is read unless it verifies against SdkGlobals.extraData. Gateway, mode and signature
 * failures throw SDKError with a code from ErrorCodeMapper, while missing required fields throw
 * JSONException.
 */
package com.brivovia.payment.sdk.codes;

import com.brivovia.payment.device.encoding.ParamEncoder;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.codes.config.model.PayType;
import com.brivovia.payment.sdk.codes.response.price.PriceResponse;
import com.brivovia.payment.sdk.codes.response.price.ProductItem;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.security.rsa.RsaSigner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权应答解析：支付方式、Google钱包的billing key、计费点
 */
public class AuthParser {
	private static final String TAG = "AuthParser";

	/**
	 * Both holders start empty and are filled only by parse.
	 */
	private Config config = new Config();
	private PriceResponse priceResponse = new PriceResponse();

	public static AuthParser parse(String json) throws JSONException, SDKError {
		JSONObject httpResp = new JSONObject(json);
		String status = httpResp.getString("status");

		// 网关返回是否出错
		if (!status.equalsIgnoreCase("ok")) {
			// error_msg and error_code are read with getString, so an error reply lacking either
			// throws JSONException instead of SDKError.
			throw new SDKError("Auth Server return error. status is not ok.msg:" + httpResp.getString("error_msg"),
					ErrorCodeMapper.parseErrorCode(httpResp.getString("error_code")));
		}

		// 校验secure mode
		String secureMode = httpResp.getString("secure_mode");
		if (!secureMode.equalsIgnoreCase("RSA")) {
			throw new SDKError("Valify SecureMode " + secureMode + " Error", ErrorCodeMapper.parseErrorCode("INVALID_SECURE_MODE"));
		}

		// 校验网关返回的消息是否被篡改
		String rspData = httpResp.getString("rsp_data");
		// The signed text is built from exactly these three fields, and rsp_data is taken as the
		// raw string, so it is verified before it is parsed into a JSONObject below.
		Map<String, String> signMap = new HashMap<String, String>();
		signMap.put("status", status);
		signMap.put("secure_mode", secureMode);
		signMap.put("rsp_data", rspData);
		String originalData = ParamEncoder.encode(signMap);
		Logger.logDebug(TAG, originalData);
		// verify returns false on a bad signature and also on any key or Base64 error, so all of
		// these end as INVALID_SIGN.
		if (!RsaSigner.verify(originalData, httpResp.getString("sign"), SdkGlobals.extraData)) {
			throw new SDKError("Verify Signature Error", ErrorCodeMapper.parseErrorCode("INVALID_SIGN"));
		}

		JSONObject body = new JSONObject(rspData);
		AuthParser value = new AuthParser();
		// billing_key is optional here, unlike pay_types and products, whose absence throws
		// JSONException.
		value.config.billingKey = body.optString("billing_key");

		JSONArray payTypes = body.getJSONArray("pay_types");
		for (int i = 0; i < payTypes.length(); i++) {
			JSONObject item = payTypes.getJSONObject(i);
			PayType payType = new PayType();
			payType.setType(item.getInt("pay_type"));
			JSONArray prices = item.getJSONArray("price_values");
			for (int j = 0; j < prices.length(); j++) {
				payType.getPriceValues().add(prices.getString(j));
			}
			payType.setMinPrice(item.getString("min_price"));
			payType.setMaxPrice(item.getString("max_price"));
			payType.setHot(item.optBoolean("is_hot"));
			value.config.payTypes.add(payType);
		}

		JSONArray products = body.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject item = products.getJSONObject(i);
			ProductItem product = new ProductItem();
			product.setId(item.getString("prd_id"));
			product.setName(item.getString("prd_name"));
			product.setType(ProductType.fromCode(item.getString("prd_type")));
			product.setCurrencyId(item.getString("currency_id"));
			// prd_price and rate are set only when present, so either may stay null; a value that
			// is not a decimal number makes BigDecimal throw NumberFormatException, which parse
			// does not catch.
			if (item.has("prd_price")) {
				product.setPrice(new BigDecimal(item.getString("prd_price")));
			}
			if (item.has("rate")) {
				product.setRate(new BigDecimal(item.getString("rate")));
			}
			if (item.has("ext_info")) {
				product.setExtInfo(item.getString("ext_info"));
			}
			value.priceResponse.getData().getProductItems().add(product);
		}
		return value;
	}

	public Config getConfig() {
		return config;
	}

	public PriceResponse getPriceResponse() {
		return priceResponse;
	}

	public static class Config {
		private String billingKey;
		private List<PayType> payTypes = new ArrayList<PayType>();

		public String getBillingKey() {
			return billingKey;
		}

		public List<PayType> getPayTypes() {
			return payTypes;
		}
	}
}
