/*
 * Parses a sync reply. A non-ok status becomes an SDKError carrying the message and a code mapped
 * from error_code. An ok reply just keeps status, secure_mode and sign as strings. rsp_data is not
 * read, and no signature is verified here.
 */
package com.brivovia.payment.sdk.codes;

import com.brivovia.payment.sdk.SDKError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步返回
 *
 */
public class SyncResponse {
    private String status;
    private String secureMode;
    private String sign;

    public static SyncResponse parse(String response) throws JSONException, SDKError
    {
        SyncResponse syncResp = new SyncResponse();

        JSONObject jsonObject = new JSONObject(response);

        String status = jsonObject.getString("status");

        if (jsonObject.getString("status") == null ||
            !status.equalsIgnoreCase("ok"))
        {
            // error_code is read with getString, so it must be present; ErrorCodeMapper turns that
            // string into the int code that SDKError carries.
            int errorCode =
                ErrorCodeMapper.parseErrorCode(jsonObject.getString("error_code"));
            throw new SDKError(
                "Sync Server return error. status is not ok.msg:" +
                    jsonObject.getString("error_msg"),
                errorCode);
        }

        // On success, a missing secure_mode or sign makes getString throw JSONException.
        syncResp.setStatus(jsonObject.getString("status"));
        syncResp.setSecureMode(jsonObject.getString("secure_mode"));
        syncResp.setSign(jsonObject.getString("sign"));

        return syncResp;
    }

    public String getStatus()
    {
        return status;
    }

    public String getSecureMode()
    {
        return secureMode;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getSign()
    {
        return sign;
    }

    public void setSecureMode(String secureMode)
    {
        this.secureMode = secureMode;
    }

    public void setSign(String sign)
    {
        this.sign = sign;
    }
}
