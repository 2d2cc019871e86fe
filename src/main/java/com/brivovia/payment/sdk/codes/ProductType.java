/*
 * Product types carried as short string codes, with lookups by ordinal and by code; an
 * unrecognized code falls back to ITEMS rather than failing.
 */
package com.brivovia.payment.sdk.codes;

/**
 * 商品 类型
 *
 */
public enum ProductType
{
    ITEMS("1"),
    COINS("2"),
    OTHER("3");

    private String code;

    private ProductType(String value)
    {
        this.code = value;
    }

    static ProductType defaultType()
    {
        return ITEMS;
    }

    public static ProductType fromOrdinal(final int ordinal)
    {
        if (ordinal < 0 || ordinal >= ProductType.values().length)
            throw new IndexOutOfBoundsException("Invalid ordinal");
        return ProductType.values()[ordinal];
    }

    /**
     * Compares the code, not the constant name, ignoring case, so "2" gives COINS and "9" gives
     * ITEMS; a null text throws NullPointerException.
     */
    public static ProductType fromCode(String text)
    {
        for (ProductType type : ProductType.values())
        {
            if (text.equalsIgnoreCase(type.getCode()))
            {
                return type;
            }
        }
        return defaultType();
    }

    public String getCode()
    {
        return code;
    }
}
