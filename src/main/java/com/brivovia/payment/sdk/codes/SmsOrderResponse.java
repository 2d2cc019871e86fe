/*
 * Parses the JSON reply to an operator SMS order, carrying sms_port and sms_cmd along with the
 * trade id, amount and order time. A non-ok status is not thrown but returned as an object holding
 * the status, error code and error message, so callers must check getStatus before reading the
 * order info. An ok reply must use RSA mode and pass RsaSigner verification over status,
 * secure_mode and rsp_data. Only then is rsp_data parsed into OperatorOrderInfo.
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

public class SmsOrderResponse {
    /**
     * Tag used only for the debug log on the error path.
     */
    private static String TAG = "OperatorOrderResponse";
    private String status;
    private String secureMode;
    private String sign;
    private OperatorOrderInfo orderInfo;
    /**
     * errorCode and errorMsg are filled only when the status is not ok; on success they stay null.
     */
    private String errorCode;
    private String errorMsg;
    
    public static SmsOrderResponse parse(String response) throws JSONException, Exception
    {
        SmsOrderResponse orderResp = new SmsOrderResponse();
        
        JSONObject jsonObject = new JSONObject(response);
        
        String status = jsonObject.getString("status");
        
        // The error path uses optString, so a missing error_code or error_msg becomes an empty
        // string instead of throwing; orderInfo stays null on this path.
        if (jsonObject.getString("status") == null ||
            !status.equalsIgnoreCase("ok")) {
            Logger.logDebug(
                TAG,
                "Operator Order Server return error. status is not ok..msg:"
                    + jsonObject.optString("error_msg"));
            orderResp.setStatus(status == null ? "error" : status);
            orderResp.setErrorCode(jsonObject.optString("error_code"));
            orderResp.setErrorMsg(jsonObject.optString("error_msg"));
            return orderResp;
        }
        
        String secureMode = jsonObject.getString("secure_mode");
            
        // Only reached with status ok; a mode other than RSA, compared ignoring case, throws
        // rather than returning an error object.
        if (!secureMode.equalsIgnoreCase("RSA")) {
            throw new Exception("Valify SecureMode " + secureMode + " Error");
        }
        
        String sign = jsonObject.getString("sign");
        String rspData = jsonObject.getString("rsp_data");
       
        // The three signed fields are encoded by ParamEncoder, and the result is checked against
        // sign with SdkGlobals.extraData; rsp_data enters as the raw string exactly as received.
        Map<String, String> signMap = new HashMap<String, String>(); 
        signMap.put("status", status);
        signMap.put("secure_mode", secureMode);
        signMap.put("rsp_data", rspData);

        String originalData = ParamEncoder.encode(signMap);

        Logger.logDebug("OperatorOrder", originalData);
        boolean rc = RsaSigner.verify(originalData, sign, SdkGlobals.extraData);
        if (!rc) {
            throw new Exception("Verify Signature Error");
        }
        
        // Fields are set only after the signature checks out, so a response returned from this
        // point always carries status, secureMode and sign.
        orderResp.setStatus(jsonObject.getString("status"));
        orderResp.setSecureMode(jsonObject.getString("secure_mode"));
        orderResp.setSign(jsonObject.getString("sign"));
        
        String data = jsonObject.getString("rsp_data");
        
        if (TextUtils.isEmpty(data)) {
            throw new Exception("Empty Body");
        }
        JSONObject bodyObject = new JSONObject(data);
        
        // All five body keys are required: a missing one makes getString throw JSONException after
        // orderInfo has already been attached to the response, which is then discarded.
        OperatorOrderInfo orderInfo = new OperatorOrderInfo();
        orderResp.setOrderInfo(orderInfo);
        
        orderInfo.setTradeId(bodyObject.getString("trade_id"));
        orderInfo.setOrderTime(bodyObject.getString("order_time"));
        orderInfo.setOrderAmt(bodyObject.getString("order_amt"));
        orderInfo.setSmsCmd(bodyObject.getString("sms_cmd"));
        orderInfo.setSmsPort(bodyObject.getString("sms_port"));
        
        return orderResp;
    }
    
    public String getStatus() {
        return status;
    }
    public void setOrderInfo(OperatorOrderInfo orderInfo) {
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
    public OperatorOrderInfo getOrderInfo() {
        return orderInfo;
    }
    public void setSign(String sign) {
        this.sign = sign;
    }
    
    /**
     * Plain holder for the five strings read from rsp_data; values are kept as text, so amount and
     * time are not parsed.
     */
    public static class OperatorOrderInfo
    {
        private String tradeId;
        private String orderAmt;
        private String orderTime;
        private String smsPort;
        private String smsCmd;
        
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
        public String getSmsPort() {
            return smsPort;
        }
        public void setSmsPort(String smsPort) {
            this.smsPort = smsPort;
        }
        public String getSmsCmd() {
            return smsCmd;
        }
        public void setSmsCmd(String smsCmd) {
            this.smsCmd = smsCmd;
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
