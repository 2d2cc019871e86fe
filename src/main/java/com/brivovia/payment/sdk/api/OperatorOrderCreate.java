/*
 * Creates a mobile-operator order on the server. createOperatorOrder calls requestOperatorOrder
 * once, and once more only if that call yields null. The request method builds req_data from the
 * caller's product, amount and URL arguments plus SIM, device and app fields read from SdkGlobals.
 * It then signs all post parameters, posts them to the API endpoint and parses the body into an
 * SmsOrderResponse. It catches every Exception: it returns null on failure and otherwise the
 * parsed response, whatever its status.
 */
package com.brivovia.payment.sdk.api;

import android.text.TextUtils;

import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.security.params.ParamSigner;
import com.brivovia.payment.sdk.codes.SmsOrderResponse;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.network.HttpRequester;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorOrderCreate {
    private static final String API_URL = "https://payment.sdk.example/sdk/api.htm";
    private static final String SERVICE = "com.9game.phone.order.create";
    // 当前类的所有日志统一打印TAG
    private static final String TAG = "OperatorOrderCreate";

    /**
     * 运营商下单接口，失败时重试一次
     *
     * @param prdName    产品名称
     * @param prdId      产品ID
     * @param prdType    产品类型
     * @param orderAmt   订单金额
     * @param rate       产品转化率
     * @param orderId    开发者订单号
     * @param notifyUrl  支付完成异步通知地址
     * @param backUrl    订单完成同步通知地址
     * @param currencyId 货币ID
     * @param attachInfo 附加信息
     * @return 服务器下单返回的结果，出错时为NULL
     */
    public static SmsOrderResponse createOperatorOrder(String prdName, String prdId, ProductType prdType, String orderAmt,
                                                             String rate, String orderId, String notifyUrl, String backUrl,
                                                             String currencyId, String attachInfo) {
        // Only a null result leads to the second request. A parsed response with a non-ok status
        // ends here, so an order the server rejected is not sent again.
        SmsOrderResponse result = requestOperatorOrder(prdName, prdId, prdType, orderAmt, rate, orderId,
                notifyUrl, backUrl, currencyId, attachInfo);
        return result == null ? requestOperatorOrder(prdName, prdId, prdType, orderAmt, rate, orderId,
                notifyUrl, backUrl, currencyId, attachInfo) : result;
    }

    private static SmsOrderResponse requestOperatorOrder(String prdName, String prdId, ProductType prdType, String orderAmt,
                                                               String rate, String orderId, String notifyUrl, String backUrl,
                                                               String currencyId, String attachInfo) {
        Logger.logDebug(TAG, "开始调用运营商下单接口[" + API_URL + "]....");
        HttpRequester requester = new HttpRequester();
        try {
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("service", SERVICE);
            postParams.put("version", "1.0");
            postParams.put("app_id", SdkGlobals.appId);
            postParams.put("secure_mode", ParamSigner.SECURE_MODE);

            JSONObject reqData = new JSONObject();
            reqData.put("operator", SdkGlobals.simOperator);
            // orderId, rate, notifyUrl, backUrl and attachInfo, plus the phone, IMSI, IMEI and MAC
            // fields, are sent only when TextUtils.isEmpty is false. Both an empty string and null
            // drop the key.
            if (!TextUtils.isEmpty(orderId))
                reqData.put("order_id", orderId);
            reqData.put("prd_id", prdId);
            // prdType.getCode here and SdkGlobals.country.getCode below have no null check. A null
            // raises NullPointerException, which the final catch handles by logging its message
            // and returning null.
            reqData.put("prd_type", prdType.getCode());
            reqData.put("prd_name", prdName);
            reqData.put("order_amt", orderAmt);
            if (!TextUtils.isEmpty(rate))
                reqData.put("rate", rate);
            reqData.put("sdk_ver", SdkGlobals.sdkVersion);
            reqData.put("app_ver", SdkGlobals.appVersion);
            reqData.put("country_id", SdkGlobals.country.getCode());
            reqData.put("currency_id", currencyId);
            reqData.put("channel_id", SdkGlobals.channelId);
            if (!TextUtils.isEmpty(notifyUrl))
                reqData.put("notify_url", notifyUrl);
            if (!TextUtils.isEmpty(backUrl))
                reqData.put("back_url", backUrl);
            if (!TextUtils.isEmpty(attachInfo))
                reqData.put("attach_info", attachInfo);
            if (!TextUtils.isEmpty(SdkGlobals.phoneNumber))
                reqData.put("phone", SdkGlobals.phoneNumber);
            if (!TextUtils.isEmpty(SdkGlobals.imsi))
                reqData.put("imsi", SdkGlobals.imsi);
            if (!TextUtils.isEmpty(SdkGlobals.imei))
                reqData.put("imei", SdkGlobals.imei);
            if (!TextUtils.isEmpty(SdkGlobals.mac))
                reqData.put("mac", SdkGlobals.mac);
            // These four values are put unconditionally. org.json drops a key whose value is null,
            // so a null model, OS name, OS version or network type is simply absent from req_data.
            reqData.put("model", SdkGlobals.model);
            reqData.put("os", SdkGlobals.osName);
            reqData.put("os_ver", SdkGlobals.osVersion);
            reqData.put("apn_type", SdkGlobals.networkType);

            // 签名
            postParams.put("req_data", reqData.toString());
            // The sign source is built after req_data is added and before sign is. The signature
            // therefore covers the JSON payload but not itself.
            String signSource = ParamSigner.buildSignSource(postParams, null, true);
            Logger.logDebug(TAG, "签名原始串:" + signSource);
            String sign = RsaSigner.sign(signSource, SdkGlobals.signKey);
            Logger.logDebug(TAG, "签名结果:" + sign);
            postParams.put("sign", sign);

            // 获取响应字节流
            byte[] respBytes = requester.postBytes(API_URL, postParams);
            if (respBytes != null && respBytes.length > 0) {
                // 解析下单结果
                SmsOrderResponse operatorOrderResponse = SmsOrderResponse.parse(new String(respBytes, "UTF-8"));
                // equalsIgnoreCase accepts ok in any letter case. The else branch still returns
                // the response, so callers tell success from rejection through getStatus, not
                // through null.
                if (operatorOrderResponse.getStatus().equalsIgnoreCase("ok")) {
                    // getOrderInfo is read here only for the log. If it were null on an ok status,
                    // the resulting exception would make the method return null, which triggers
                    // the retry.
                    Logger.logDebug(TAG, "运营商下单完毕->" + operatorOrderResponse.getOrderInfo().getTradeId());
                    return operatorOrderResponse;
                } else {
                    Logger.logError(TAG, "Fortumo Order Fail For:Status No OK");
                    return operatorOrderResponse;
                }
            } else {
                // A missing or empty body becomes an Exception with the message Network Error,
                // which the generic catch logs.
                throw new Exception("Network Error");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fortumo Order Fail For:Unsupport Encoding");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fortumo Order Fail For:Network Error");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fortumo Order Fail For:Json Error");
        } catch (Exception e) {
            Logger.logError(TAG, "Fortumo Order Fail For:" + e.getMessage());
            e.printStackTrace();
        }
        // Every caught exception reaches this null, and createOperatorOrder treats it as a failed
        // attempt.
        return null;
    }

}
