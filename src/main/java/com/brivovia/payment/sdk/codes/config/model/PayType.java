/*
 * One pay type from the authorization reply: AuthParser fills type, price values, min and max
 * price and the hot flag, while selected can only be written, through setSelected.
 */
package com.brivovia.payment.sdk.codes.config.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 授权下发的支付方式：1 短信，2 Google钱包，3 银行卡/Paymentwall，4 测试
 */
public class PayType {
	private int type;
	// 可选金额，"0"表示不限
	private List<String> priceValues = new ArrayList<String>();
	private String minPrice;
	private String maxPrice;
	private boolean hot;
	private boolean selected;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the live list, which is how AuthParser adds price values without a setter.
	 */
	public List<String> getPriceValues() {
		return priceValues;
	}

	public String getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(String minPrice) {
		this.minPrice = minPrice;
	}

	public String getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(String maxPrice) {
		this.maxPrice = maxPrice;
	}

	public boolean isHot() {
		return hot;
	}

	public void setHot(boolean hot) {
		this.hot = hot;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
