/*
 * Looks up an order by trade id. It signs a request whose req_data holds only trade_id, posts it
 * to the API endpoint and returns the parsed QueryResponse. On failure it returns a String
 * describing the error instead, so callers must check the runtime type of the Object result. res
 * keeps the raw response text, so the error strings can include it.
 */
package com.brivovia.payment.sdk.api;

import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.security.params.ParamSigner;
import com.brivovia.payment.sdk.codes.QueryResponse;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.network.HttpRequester;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主动订单查询接口
 *
 */
public class OrderQuery {
    private static final String API_URL = "https://payment.sdk.example/sdk/api.htm";
    private static final String SERVICE = "com.9game.order.query";
    // 当前类的所有日志统一打印TAG
    private static final String TAG = "OrderQuery";

    public static Object queryOrder(String tradeId) {
        Logger.logDebug(TAG, "开始调用查询接口[" + API_URL + "]....");
        // res starts out empty, so an error message built before any body arrives ends with an
        // empty Resp part.
        String res = "";
        HttpRequester requester = new HttpRequester();
        try {
            HashMap<String, String> postParams = new HashMap<String, String>();
            // 主动订单查询
            postParams.put("service", SERVICE);
            postParams.put("version", "1.0");
            postParams.put("app_id", SdkGlobals.appId);
            postParams.put("secure_mode", ParamSigner.SECURE_MODE);

            JSONObject reqData = new JSONObject();
            reqData.put("trade_id", tradeId);
            // 签名
            postParams.put("req_data", reqData.toString());
            String signSource = ParamSigner.buildSignSource(postParams, null, true);
            Logger.logDebug(TAG, "签名原始串:" + signSource);
            String sign = RsaSigner.sign(signSource, SdkGlobals.signKey);
            Logger.logDebug(TAG, "签名结果:" + sign);
            postParams.put("sign", sign);

            byte[] data = requester.postBytes(API_URL, postParams);
            if (data != null && data.length > 0) {
                res = new String(data, "UTF-8");
                // If parsing throws JSONException, res already holds the decoded body, so the
                // returned message carries that raw text.
                return QueryResponse.parse(res);
            } else {
                // An empty body is thrown as a plain Exception. The result is then the string
                // Network Error,Resp: followed by the empty res.
                throw new Exception("Network Error");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "Unsupport Encoding,Resp:" + res;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return "Network Error";
        } catch (JSONException e) {
            e.printStackTrace();
            return "Json Error,Resp:" + res;
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage() + ",Resp:" + res;
        }
    }

}
