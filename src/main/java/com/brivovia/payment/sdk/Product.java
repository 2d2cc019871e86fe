/*
 * Plain Serializable holder for one product's fields. This lets SDKCore put it in an Intent extra
 * under "productInfo".
 */
package com.brivovia.payment.sdk;

import java.io.Serializable;

/**
 * 商品（计费点），由ProductCatalog从授权下发的商品生成，作为"productInfo"在页面之间传递
 */
public class Product implements Serializable {

	/**
	 * A fixed serialVersionUID keeps the serialized form stable while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	// 道具的价格
	private String price;

	// 金币的换算率
	private String rate;

	// 1 道具，2 金币（ProductType的代码）
	private int type;

	private String currencyId;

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public int getType() {
		return type;
	}

	public void setType(String type) {
		// The type arrives as text and is parsed here; a non-numeric value throws
		// NumberFormatException.
		this.type = Integer.parseInt(type);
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
