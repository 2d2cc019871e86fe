/*
 * Reports a completed wallet payment to the server. The caller supplies the req_data JSON already
 * built, plus an order id that appears only in log lines. The request is signed and posted like
 * the other API calls. The result is reduced to a boolean, which is true only when the response
 * status is ok. No retry is made.
 */
package com.brivovia.payment.sdk.api;

import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.security.params.ParamSigner;
import com.brivovia.payment.sdk.codes.ResultCode;
import com.brivovia.payment.sdk.codes.SyncResponse;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.network.HttpRequester;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌支付回调，同步订单接口
 */
public class GoogleOrderSync {

    private static final String API_URL = "https://payment.sdk.example/sdk/api.htm";
    private static final String SERVICE = "com.9game.gw.notify";
    // 当前类的所有日志统一打印TAG
    private static final String TAG = "GoogleWalletOrderSync";

    public static boolean syncGoogleOrder(String oid, JSONObject reqData, ResultCode rs) {
        Logger.logDebug(TAG, "开始同步Google订单状态同步接口[" + API_URL + "]....");
        HttpRequester requester = new HttpRequester();
        try {
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("service", SERVICE);
            postParams.put("version", "1.0");
            postParams.put("app_id", SdkGlobals.appId);
            postParams.put("secure_mode", ParamSigner.SECURE_MODE);

            // 签名
            postParams.put("req_data", reqData.toString());
            String signSource = ParamSigner.buildSignSource(postParams, null, true);
            Logger.logDebug(TAG, "签名原始串:" + signSource);
            String sign = RsaSigner.sign(signSource, SdkGlobals.signKey);
            Logger.logDebug(TAG, "签名结果:" + sign);
            postParams.put("sign", sign);

            // 获取响应字节流
            byte[] respBytes = requester.postBytes(API_URL, postParams);
            // The raw response is logged as a warning before parsing. Decoding it with the default
            // charset is wrapped in its own try, so a failure while logging cannot stop the sync.
            if (respBytes != null && respBytes.length > 0) {
                try {
                    Logger.logWarning(TAG, "GW Sync,oid=" + oid + "&rs=Resp&desc=Remote Server Resp:" + new String(respBytes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 解析同步结果
                SyncResponse syncResponse = SyncResponse.parse(new String(respBytes, "UTF-8"));
                Logger.logDebug(TAG, "通知状态同步完毕." + syncResponse.getStatus());
                // A parsed response with any status other than ok does not return here. Control
                // leaves the try block and reaches the false at the end of the method.
                if (syncResponse.getStatus().equalsIgnoreCase("ok")) {
                    Logger.logActionDetail(TAG, "GW Sync", "oid=" + oid + "&rs=Succ&desc=Sync Success");
                    return true;
                }
            } else {
                // An empty or missing body returns false directly, without going through the catch
                // blocks.
                Logger.logActionDetail(TAG, "GW Sync", "oid=" + oid + "&rs=Fail&desc=Fail For Network Error");
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.logActionDetail(TAG, "GW Sync", "oid=" + oid + "&rs=Fail&desc=Sync Fail For:Unsupport Encoding");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Logger.logActionDetail(TAG, "GW Sync", "oid=" + oid + "&rs=Fail&desc=Sync Fail For:Network Occur Error");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logActionDetail(TAG, "GW Sync", "oid=" + oid + "&rs=Fail&desc=Sync Fail For:Json Error");
        } catch (Exception e) {
            Logger.logActionDetail(TAG, "GW Sync", "oid=" + oid + "&rs=Fail&desc=Sync Fail For:" + e.getMessage());
            e.printStackTrace();
        }
        // Caught exceptions and non-ok statuses all end here. From the return value alone, callers
        // cannot tell network, encoding, JSON and rejected syncs apart; the details exist only in
        // the action log.
        return false;
    }
}
