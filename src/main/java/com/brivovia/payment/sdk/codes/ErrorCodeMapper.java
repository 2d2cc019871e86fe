/*
 * Converts a gateway error name to a negative integer code by case-insensitive comparison. Any
 * unrecognized name yields 0, and a null name throws NullPointerException.
 */
package com.brivovia.payment.sdk.codes;

/**
 * 
 * <p/>
 * Map String to error code
 * 
 */
public class ErrorCodeMapper {

	public static int parseErrorCode(String error) {
		int code = 0;
		if (error.equalsIgnoreCase("SYSTEM_ERROR")) {// 系统错误
			code = -1;
		} else if (error.equalsIgnoreCase("INVALID_REQUEST_IP")) {// 无效的请求IP
			code = -2;
		} else if (error.equalsIgnoreCase("INVALID_REQUEST_PARAM")) {// 无效的请求参数
			code = -3;
		} else if (error.equalsIgnoreCase("INVALID_SERVICE")) {// 无效的服务接口
			code = -4;
		} else if (error.equalsIgnoreCase("INVALID_VERSION")) {// 无效的接口版本号
			code = -5;
		} else if (error.equalsIgnoreCase("INVALID_APP")) {
			code = -6;
		} else if (error.equalsIgnoreCase("INVALID_OPEN_INFO")) {
			code = -7;
		} else if (error.equalsIgnoreCase("INVALID_SIGN")) {// 签名验证不通过
			// The numbers do not follow the order of the checks: INVALID_SIGN gives -9, while this
			// branch gives -8.
			code = -9;
		} else if (error.equalsIgnoreCase("INVALID_SECURE_MODE")) {// 安全模式错误
			code = -8;
		} else if (error.equalsIgnoreCase("PARTNER_ERROR")) {// 渠道错误
			code = -10;
		}
		return code;
	}

}
