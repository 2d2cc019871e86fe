package com.brivovia.payment.sdk.api;

import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.codes.response.price.ProductItem;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品目录请求<br>
 * 提供的方法：<br>
 * <b>getProductsJson</b>返回<br>
 * <b>JSON</b>格式的<br>
 * <b>getProducts</b>返回<br>
 * <b>对象</b>集合的<br>
 */
public class ProductCatalog {

	private static final String TAG = "GetPrice";

	/**
	 * 返回商品对象集合
	 */
	public static List<Product> getProducts() {
		// null means no price data has been cached. An empty list means the cached response has no
		// items.
		if(SdkGlobals.priceResponse == null)
			return null;
		
		List<ProductItem> pils = SdkGlobals.priceResponse.getData().getProductItems();

		List<Product> prds = new ArrayList<Product>();
		if(pils == null){
			return prds;
		}
		
		for (int i = 0; i < pils.size(); i++) {
			Product pi = new Product();
			pi.setId(pils.get(i).getId());
			pi.setCurrencyId(pils.get(i).getCurrencyId());
			pi.setName(pils.get(i).getName());
			// Optional fields that are null are left unset on Product rather than stored as
			// "null".
			if(null != pils.get(i).getPrice())
				pi.setPrice(String.valueOf(pils.get(i).getPrice()));
			if(null != pils.get(i).getRate())
				pi.setRate(String.valueOf(pils.get(i).getRate()));
			if(null != pils.get(i).getType())
				pi.setType(pils.get(i).getType().getCode());
			if(null != pils.get(i).getExtInfo())
				pi.setExtInfo(pils.get(i).getExtInfo());
			prds.add(pi);
		}

		return prds;
	}

	/**
	 * 返回商品JSON
	 */
	public static String getProductsJson() {
		// Only a missing cached response yields null. A null item list and any conversion error
		// both yield "[]".
		if(SdkGlobals.priceResponse == null)
			return null;
		
		List<ProductItem> pils = SdkGlobals.priceResponse.getData().getProductItems();
		JSONArray array = new JSONArray();
		
		if(pils == null){
			return "[]";
		}
		
		// An exception partway through discards the items already converted, so the output is all
		// or nothing.
		try {
			for (int i = 0; i < pils.size(); i++) {
				JSONObject object = new JSONObject();
				ProductItem pi = pils.get(i);
				// Unlike getProducts, this output does not include extInfo.
				object.put("productId", pi.getId());
				object.put("productName", pi.getName());
				object.put("currencyId", pi.getCurrencyId());
				if(null != pi.getPrice())
					object.put("productPrice", pi.getPrice());
				if(null != pi.getRate())
					object.put("productExchangeRate", pi.getRate());
				if(null != pi.getType())
					object.put("productType", pi.getType().getCode());
				array.put(object);
			}
		} catch (Exception e) {
			// 转换失败,输出空JSON字符
			Logger.logError(TAG, "Unable to change data to json");
			return "[]";
		}
		return array.toString();
	}

}
