/*
 * Holder for one product that AuthParser fills from a products entry: id, name, type and currency
 * are set for every entry, while price, rate and extInfo stay null when the entry lacks them.
 */
package com.brivovia.payment.sdk.codes.response.price;

import com.brivovia.payment.sdk.codes.ProductType;

import java.math.BigDecimal;

/**
 * 授权下发的计费点（商品）
 */
public class ProductItem {
	private String id;
	private String name;
	// 道具的价格，金币类为null
	private BigDecimal price;
	// 金币的换算率，道具类为null
	private BigDecimal rate;
	private ProductType type;
	private String currencyId;
	/**
	 * Kept as the raw ext_info string, without parsing.
	 */
	private String extInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getRate() {
		return rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	public ProductType getType() {
		return type;
	}

	public void setType(ProductType type) {
		this.type = type;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}
}
