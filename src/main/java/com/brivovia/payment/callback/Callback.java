/*
 * Single-method hook through which code such as FileUtils hands results back as varargs.
 */
package com.brivovia.payment.callback;

/**
 * 通用回调接口，参数由调用方约定
 */
public interface Callback {

	void dispatch(Object... params);
}
