/*
 * Posts log records to the log server as a form field "req_data" that holds a JSON array of
 * strings, using FormPoster. sendSingleLog encrypts one record, and writes it to the file buffer
 * through LogFileManager.appendLog when there is no network or the post fails. sendLogBatch posts
 * buffered lines after undoing their URL encoding. uploadPendingLogs reads a stored file in chunks
 * and deletes it once the share of successful posts is high enough. The attempt and success
 * counters belong to the instance, so the ratio counts every chunk posted through one uploader,
 * across all the files uploadStoredLogs hands it.
 */
package com.brivovia.payment.sdk.log;

import android.content.Context;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.http.FormPoster;
import com.brivovia.payment.device.NetworkUtil;
import com.brivovia.payment.device.PaymentUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志上传类，通过http上传日志
 * 
 */
public class LogUploader {

    // 默认上传日志的服务器地址
    public static String serverUrl = "http://log.example/sdk/log.htm";

    // 错误日志的类型
    public static final int TYPE_ERROR = 1;

    // 行为流水的类型
    public static final int TYPE_ACTION = 2;

    /**
     * Counters across every chunk this instance posts; the ratio successCount / attemptCount must
     * be strictly above successThreshold before a file is deleted.
     */
    private int attemptCount = 0;
    private int successCount = 0;
    private float successThreshold = 0.7f;

    /**
     * 数据的上下文变量
     */
    private Context context;

    /**
     * 构造函数，传入Context
     * 
     * @param context
     */
    public LogUploader(Context context) {
        this.context = context;
    }

    /**
     * 上传当前存储的日志，上传成功率足够高时删除日志文件
     */
    public void uploadPendingLogs(final LogFileManager fileStore,
            final String destFileName, final String serverUrl,
            final int amount) {
        
        // With no network nothing is read and the file stays on disk for a later run.
        if (NetworkUtil.isNetworkAvailable(context)) {
            // 上传文件
            fileStore.uploadFile(destFileName, amount, new Callback() {
                @SuppressWarnings("unchecked")
                @Override
                public void dispatch(Object... params) {
                    try {
                        List<String> lines = (List<String>) params[0];
                        // An empty chunk deletes the file only if some posts were made and more
                        // than 70% succeeded. For example, 2 of 3 gives 0.667 and the file is
                        // kept; 4 of 5 gives 0.8 and it is deleted. With zero attempts the file is
                        // kept.
                        if (lines.size() == 0) {
                            if (attemptCount != 0
                                    && (float) successCount / attemptCount > successThreshold) {
                                fileStore.deleteLogFile(destFileName);
                            }
                            return;
                        }
                        FormPoster httpRequest = new FormPoster();
                        HashMap<String, Object> hashMap = new HashMap<String, Object>();
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < lines.size(); i++) {
                            // Lines are sent exactly as read from the file, still URL-encoded,
                            // unlike sendLogBatch, which decodes each one.
                            String log = lines.get(i);
                            jsonArray.put(i, log);
                        }
                        hashMap.put("req_data", jsonArray.toString());
                        // Counted before posting, so a post that throws still counts as an attempt
                        // but never as a success.
                        attemptCount++;
                        boolean uploadSuccess = httpRequest.post(serverUrl,
                                hashMap);
                        if (uploadSuccess) {
                            successCount++;
                        }
                        // A chunk shorter than amount is taken as the file's last. For example,
                        // with amount 30 a chunk of 12 lines ends the file, and it is deleted if
                        // the ratio is over 0.7.
                        if (lines.size() < amount && attemptCount != 0
                                && (float) successCount / attemptCount > successThreshold) {
                            fileStore.deleteLogFile(destFileName);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 发送单条日志数据
     * 
     * @param serverUrl
     * @param errorOrAction
     * @param linesData
     * @return
     */
    public boolean sendSingleLog(String serverUrl, int errorOrAction,
            String linesData) {

        // A null or empty address or record returns false without writing anything to the file
        // buffer.
        if (null == serverUrl || serverUrl.equalsIgnoreCase("")
                || null == linesData || linesData.equalsIgnoreCase("")) {
            return false;
        }

        boolean ret = false;
        LogFileManager fileStore = LogFileManager.getInstance(context);
        // 首先，需要判断网络是否可达,如果不可达，则直接进行每条写入日志文件就好
        if (!NetworkUtil.isNetworkAvailable(context)) {
            // When offline the record is only buffered, and false is returned.
            fileStore.appendLog(errorOrAction, linesData);
        } else {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                if (errorOrAction == TYPE_ERROR) {
                    // 错误
                    jsonObject.put("type", "1");
                } else {
                    // 流水
                    jsonObject.put("type", "2");
                }
                jsonObject.put("data", linesData);
                // Same JSON shape as appendLog, encrypted but not URL-encoded, because it goes
                // straight into the JSON array.
                jsonArray.put(0, PaymentUtils.encrypt(jsonObject.toString()));
                
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("req_data", jsonArray.toString());
                FormPoster request = new FormPoster();
                ret = request.post(serverUrl, hashMap);
                // 请求失败时写入日志文件
                if (!ret) {
                    // Only a post that returns false buffers the record; if an exception is thrown
                    // inside the try, the record is neither posted nor buffered.
                    fileStore.appendLog(errorOrAction, linesData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // True only when the post reported success.
        return ret;
    }

    

    /**
     * 批量上报日志，每条日志先进行URL解码
     * 
     * @param strings
     * @return
     */
    public boolean sendLogBatch(String serverUrl, List<String> strings) {
        FormPoster request = null;
        boolean ret = false;
        try {
            request = new FormPoster();
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < strings.size(); i++) {
                // URL-decoding undoes appendLog's encoding, so the server receives the same
                // encrypted text that sendSingleLog posts.
                jsonArray.put(i, URLDecoder.decode(strings.get(i)));
            }
            hashMap.put("req_data", jsonArray.toString());
            ret = request.post(serverUrl, hashMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
