/*
 * Parses the JSON reply to a WAP order, yielding the trade id, amount, order time and pay_url.
 * Replies with a non-ok status come back as an object holding the status, error code and message
 * rather than as an exception. Ok replies must be in RSA mode and pass RsaSigner verification over
 * status, secure_mode and rsp_data. Only then is rsp_data parsed into WapOrderInfo.
 */
package com.brivovia.payment.sdk.codes;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivovia.payment.security.rsa.RsaSigner;
import com.brivovia.payment.device.encoding.ParamEncoder;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;

public class WapOrderResponse {
    /**
     * Tag for the debug line logged on the error path.
     */
    private static String TAG = "WapOrderResponse";
    private String status;
    private String secureMode;
    private String sign;
    private WapOrderInfo orderInfo;
    /**
     * Set only for a non-ok status; they are null after a successful parse, where orderInfo is set
     * instead.
     */
    private String errorCode;
    private String errorMsg;
    
    public static WapOrderResponse parse(String response) throws JSONException, Exception
    {
        WapOrderResponse orderResp = new WapOrderResponse();
        
        JSONObject jsonObject = new JSONObject(response);
        
        String status = jsonObject.getString("status");
        
        // Unlike the SMS parser, this path reads error_msg and error_code with getString, so an
        // error reply lacking either key throws JSONException instead of returning an error
        // object.
        if (jsonObject.getString("status") == null ||
            !status.equalsIgnoreCase("ok")) {
            Logger.logDebug(
                TAG,
                "Order Server return error. status is not ok.msg:"
                    + jsonObject.getString("error_msg"));
            orderResp.setStatus(status == null ? "error" : status);
            orderResp.setErrorCode(jsonObject.getString("error_code"));
            orderResp.setErrorMsg(jsonObject.getString("error_msg"));
            return orderResp;
        }
        
        String secureMode = jsonObject.getString("secure_mode");
            
        // RSA is matched ignoring case; any other mode throws, since the verification below goes
        // through RsaSigner only.
        if (!secureMode.equalsIgnoreCase("RSA")) {
            throw new Exception("Valify SecureMode " + secureMode + " Error");
        }
        
        String sign = jsonObject.getString("sign");
        String rspData = jsonObject.getString("rsp_data");
       
        // The signed text is built from status, secure_mode and the raw rsp_data string, with sign
        // left out; it is checked against sign with SdkGlobals.extraData before anything is
        // stored.
        Map<String, String> signMap = new HashMap<String, String>(); 
        signMap.put("status", status);
        signMap.put("secure_mode", secureMode);
        signMap.put("rsp_data", rspData);

        String originalData = ParamEncoder.encode(signMap);

        Logger.logDebug("WapOrderResponse", originalData);
        boolean rc = RsaSigner.verify(originalData, sign, SdkGlobals.extraData);
        if (!rc) {
            throw new Exception("Verify Signature Error");
        }
        
        orderResp.setStatus(jsonObject.getString("status"));
        orderResp.setSecureMode(jsonObject.getString("secure_mode"));
        orderResp.setSign(jsonObject.getString("sign"));
        
        String data = jsonObject.getString("rsp_data");
        
        // An empty rsp_data is rejected with its own message before it reaches the JSONObject
        // constructor.
        if (TextUtils.isEmpty(data)) {
            throw new Exception("Empty Body");
        }
        JSONObject bodyObject = new JSONObject(data);
        
        WapOrderInfo orderInfo = new WapOrderInfo();
        orderResp.setOrderInfo(orderInfo);
        
        // All four body keys are required; pay_url is copied as text with no check of its form.
        orderInfo.setTradeId(bodyObject.getString("trade_id"));
        orderInfo.setOrderTime(bodyObject.getString("order_time"));
        orderInfo.setOrderAmt(bodyObject.getString("order_amt"));
        orderInfo.setPayUrl(bodyObject.getString("pay_url"));
        
        return orderResp;
    }
    
    public String getStatus() {
        return status;
    }
    public void setOrderInfo(WapOrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }
    public String getSecureMode() {
        return secureMode;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getSign() {
        return sign;
    }
    public void setSecureMode(String secureMode) {
        this.secureMode = secureMode;
    }
    public WapOrderInfo getOrderInfo() {
        return orderInfo;
    }
    public void setSign(String sign) {
        this.sign = sign;
    }
    
    /**
     * Holds the decoded rsp_data fields as strings; parse fills it only after the signature check.
     */
    public static class WapOrderInfo
    {
        private String tradeId;
        private String orderAmt;
        private String orderTime;
        private String payUrl;
        
        public String getTradeId() {
            return tradeId;
        }
        public void setTradeId(String tradeId) {
            this.tradeId = tradeId;
        }
        public String getOrderAmt() {
            return orderAmt;
        }
        public void setOrderAmt(String orderAmt) {
            this.orderAmt = orderAmt;
        }
        public String getOrderTime() {
            return orderTime;
        }
        public void setOrderTime(String orderTime) {
            this.orderTime = orderTime;
        }
        public String getPayUrl() {
            return payUrl;
        }
        public void setPayUrl(String payUrl) {
            this.payUrl = payUrl;
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
