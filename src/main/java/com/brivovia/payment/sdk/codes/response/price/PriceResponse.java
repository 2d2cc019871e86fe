/*
 * Wraps the product list in a data holder whose list exists from construction and is handed out
 * directly, so callers add to it in place.
 */
package com.brivovia.payment.sdk.codes.response.price;

import java.util.ArrayList;
import java.util.List;

/**
 * 授权应答中的计费点列表（SdkGlobals.priceResponse）
 */
public class PriceResponse {
	private PriceData data = new PriceData();

	public PriceData getData() {
		return data;
	}

	public static class PriceData {
		private List<ProductItem> productItems = new ArrayList<ProductItem>();

		public List<ProductItem> getProductItems() {
			return productItems;
		}
	}
}
