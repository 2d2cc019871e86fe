/*
 * Creates a wallet payment order on the server. The product, amount and callback details passed in
 * are combined with device and app fields from SdkGlobals into a JSON req_data, which is signed
 * and posted to the API endpoint. createGoogleOrder calls requestGoogleOrder and repeats it once,
 * but only when the first call returns null. requestGoogleOrder catches every Exception. It
 * returns the parsed GoogleOrderResponse whenever a body comes back, and null when the request,
 * the decoding or the parsing fails.
 */
package com.brivovia.payment.sdk.api;

import android.text.TextUtils;

import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.security.params.ParamSigner;
import com.brivovia.payment.sdk.codes.GoogleOrderResponse;
import com.brivovia.payment.sdk.codes.ProductType;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.network.HttpRequester;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * google 钱包下单接口
 */
public class GoogleOrderCreate {

    private static final String API_URL = "https://payment.sdk.example/sdk/api.htm";
    private static final String SERVICE = "com.9game.gw.order.create";
    // 当前类的所有日志统一打印TAG
    private static final String TAG = "GoogleOrderCreate";

    /**
     * Google 钱包下单，失败时重试一次
     *
     * @param prdName     产品名称
     * @param prdId       计费点ID
     * @param prdType     计费点类型
     * @param orderAmt    支付金额
     * @param rate        产品换算率
     * @param orderId     开发者订单号
     * @param notifyUrl   异步通知地址
     * @param backUrl     支付完成后的回调地址
     * @param currencyId  币种ID
     * @param attachInfo  额外参数
     * @return GOOGLE 下单后返回结果，出错时为NULL
     */
    public static GoogleOrderResponse createGoogleOrder(String prdName, String prdId, ProductType prdType, String orderAmt, String rate,
                                                          String orderId, String notifyUrl, String backUrl, String currencyId,
                                                          String attachInfo) {
        // A response whose status is not ok is still non-null, so it is returned as it is and
        // causes no retry. Only a null result, meaning a failed request, is retried.
        GoogleOrderResponse result = requestGoogleOrder(prdName, prdId, prdType, orderAmt, rate, orderId,
                notifyUrl, backUrl, currencyId, attachInfo);
        return result == null ? requestGoogleOrder(prdName, prdId, prdType, orderAmt, rate, orderId,
                notifyUrl, backUrl, currencyId, attachInfo) : result;
    }

    private static GoogleOrderResponse requestGoogleOrder(String prdName, String prdId, ProductType prdType, String orderAmt, String rate,
                                                            String orderId, String notifyUrl, String backUrl, String currencyId,
                                                            String attachInfo) {
        Logger.logDebug(TAG, "开始调用谷歌下单接口[" + API_URL + "]....");
        HttpRequester requester = new HttpRequester();
        try {
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("service", SERVICE);
            postParams.put("version", "1.0");
            postParams.put("app_id", SdkGlobals.appId);
            postParams.put("secure_mode", ParamSigner.SECURE_MODE);

            JSONObject reqData = new JSONObject();
            reqData.put("operator", SdkGlobals.simOperator);
            // Optional fields are added only when they are non-empty. An empty or null orderId,
            // rate, URL or attachInfo leaves the key out of req_data entirely instead of sending a
            // blank value.
            if (!TextUtils.isEmpty(orderId))
                reqData.put("order_id", orderId);
            reqData.put("prd_id", prdId);
            // prdType here and SdkGlobals.country below are used without a null check. A null
            // value throws NullPointerException, which the generic catch logs before the method
            // returns null.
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
            // model, os, os_ver and apn_type are put even when they are null. JSONObject.put with
            // a null value removes the key instead of storing it, so such a field is simply
            // absent.
            reqData.put("model", SdkGlobals.model);
            reqData.put("os", SdkGlobals.osName);
            reqData.put("os_ver", SdkGlobals.osVersion);
            reqData.put("apn_type", SdkGlobals.networkType);
            // 签名
            postParams.put("req_data", reqData.toString());
            // The signature covers every post parameter, req_data included. sign itself is added
            // only after signing.
            String signSource = ParamSigner.buildSignSource(postParams, null, true);
            Logger.logDebug(TAG, "签名原始串:" + signSource);
            String sign = RsaSigner.sign(signSource, SdkGlobals.signKey);
            Logger.logDebug(TAG, "签名结果:" + sign);
            postParams.put("sign", sign);

            // 获取响应字节流
            byte[] respBytes = requester.postBytes(API_URL, postParams);
            if (respBytes != null && respBytes.length > 0) {
                // 解析下单结果
                GoogleOrderResponse orderResponse = GoogleOrderResponse.parse(new String(respBytes, "UTF-8"));
                // The status check ignores case. Both branches return the response and differ only
                // in what they log, so callers must check getStatus themselves. A null status here
                // would throw, end in the generic catch and give null.
                if (orderResponse.getStatus().equalsIgnoreCase("ok")) {
                    Logger.logDebug(TAG, "谷歌下单完毕->" + orderResponse.getBody().getTradeId());
                    return orderResponse;
                } else {
                    Logger.logError(TAG, "Google Order Fail For:Status No OK");
                    return orderResponse;
                }
            } else {
                // An empty body is raised as a plain Exception, so the generic catch logs it and
                // the method falls through to return null.
                throw new Exception("Network Error");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Google Order Fail For:Unsupport Encoding");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Google Order Fail For:Network Error");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError(TAG, "Google Order Fail For:Json Error");
        } catch (Exception e) {
            Logger.logError(TAG, "Google Order Fail For:" + e.getMessage());
            e.printStackTrace();
        }
        // This line is reached only after a caught exception. The null is the signal
        // createGoogleOrder uses to retry.
        return null;
    }

}
