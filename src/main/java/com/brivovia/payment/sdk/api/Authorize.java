/*
 * Runs the SDK authorization call. It gathers app and device fields from SdkGlobals, signs them,
 * posts them to the API endpoint and writes the parsed result back into SdkGlobals. authorize
 * wraps requestAuthorize with one retry. Inside requestAuthorize, encoding, network and JSON
 * failures become an SDKError with a numeric code. The signing key, app id and device fields in
 * SdkGlobals must already be set before the call.
 */
package com.brivovia.payment.sdk.api;

import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.security.params.ParamSigner;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.codes.AuthParser;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.network.HttpRequester;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏SDK授权接口
 *
 */
public class Authorize {

    private static final String API_URL = "https://payment.sdk.example/sdk/api.htm";
    private static final String SERVICE = "com.9game.pay.auth";
    // 当前类的所有日志统一打印TAG
    private static final String TAG = "Auth";

    /**
     * 游戏初始化授权，失败时重试一次
     *
     * @throws SDKError
     */
    public static void authorize() throws SDKError {
        // Any exception from the first attempt, SDKError included, causes exactly one more
        // attempt. An error from the second attempt goes straight to the caller.
        try {
            requestAuthorize();
        } catch (Exception e) {
            requestAuthorize();
        }
    }

    private static void requestAuthorize() throws SDKError {
        Logger.logDebug(TAG, "开始调用授权接口[" + API_URL + "]....");
        HttpRequester requester = new HttpRequester();
        try {
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("service", SERVICE);
            postParams.put("version", "1.0");
            postParams.put("app_id", SdkGlobals.appId);
            postParams.put("secure_mode", ParamSigner.SECURE_MODE);

            JSONObject reqData = new JSONObject();
            reqData.put("sdk_ver", SdkGlobals.sdkVersion);
            reqData.put("app_ver", SdkGlobals.appVersion);
            reqData.put("country_id", SdkGlobals.country);
            reqData.put("channel_id", SdkGlobals.channelId);
            reqData.put("operator", SdkGlobals.simOperator);
            reqData.put("phone", SdkGlobals.phoneNumber);
            reqData.put("imsi", SdkGlobals.imsi);
            reqData.put("imei", SdkGlobals.imei);
            // 签名
            postParams.put("req_data", reqData.toString());
            // req_data must be in postParams before the sign source is built, because the
            // signature has to cover it. sign is added afterwards, so it is not part of its own
            // source.
            String signSource = ParamSigner.buildSignSource(postParams, null, true);
            Logger.logDebug(TAG, "签名原始串:" + signSource);
            String sign = RsaSigner.sign(signSource, SdkGlobals.signKey);
            Logger.logDebug(TAG, "签名结果:" + sign);
            postParams.put("sign", sign);

            // 获取响应字节流
            byte[] respBytes = requester.postBytes(API_URL, postParams);
            if (respBytes != null && respBytes.length > 0) {
                // 解析授权结果
                String json = new String(respBytes, "UTF-8");
                // locale is assigned first because priceResponse is read from it. If parse throws,
                // neither field is assigned.
                SdkGlobals.locale = AuthParser.parse(json);
                SdkGlobals.priceResponse = SdkGlobals.locale.getPriceResponse();
                Logger.logDebug(TAG, "授权完毕.");
            } else {
                // An empty or missing body gets the same code that the transport and read errors
                // below use.
                throw new SDKError("network occur error,please make sure network is connected.", -257);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:unsupport encoding.", -256);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Network occur error.", -257);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Network read data occur error.", -257);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Json Object is error.", -258);
        }
    }
}
