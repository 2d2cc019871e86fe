/*
 * Takes the SDK's log calls. Debug and info output goes only to android.util.Log, and only when
 * debugEnabled is true. Action, warning and error calls also build a backtick-prefixed text and
 * pass it to dispatch, which posts work to SdkGlobals.asyncHandler. On that thread the text is
 * formatted by LogFormatter and sent with LogUploader.sendSingleLog. After a successful send, the
 * LogFileManager memory buffer is posted as one batch and put back if that batch fails. The
 * uploader and file manager are created lazily from SdkGlobals.context on the first dispatch, so
 * that context must already be set.
 */
package com.brivovia.payment.sdk.log;

import android.util.Log;

import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle logs of the sdk. Console output only happens in debug mode; action,
 * warning and error logs are sent to the log server.
 * 
 */
public class Logger {

    // 错误日志的类型
    public static final int TYPE_ERROR = 1;

    // 行为流水的类型
    public static final int TYPE_ACTION = 2;

    /**
     * 打印日志所使用的tag标签
     */
    public static String logTag = "IPS";

    /**
     * 当前是否是debug模式
     */
    public static boolean debugEnabled = false;
    
    /**
     * Created by the first dispatch; until then logError cannot set forceFlush.
     */
    private static LogFileManager fileManager;
    
    /**
     * Created on the calling thread of the first dispatch, without locking.
     */
    private static LogUploader uploader;

    /**
     * 记录行为日志
     * 
     * @param className
     * @param actDetail
     */
    public static void logAction(String className, String actDetail) {
        // A null or empty detail drops the call entirely, including the console output.
        if (null == actDetail || "".equalsIgnoreCase(actDetail)) {
            return;
        } else {
            if (debugEnabled) {
                Log.i(className, actDetail);
            }
            StringBuffer buffer = new StringBuffer();
            // Each part begins with a backtick so it separates from the country value LogFormatter
            // puts before it; logAction("Pay", "start") yields "`class=Pay`acts=start".
            if (null != className && !"".equalsIgnoreCase(className)) {
                buffer.append("`");
                buffer.append("class=" + className);
            }
            buffer.append("`");
            buffer.append("acts=");
            buffer.append(actDetail);
            // Action records pass a null detail, which formatCtLog does not use.
            dispatch(buffer.toString(), null, TYPE_ACTION);
        }
    }

    /**
     * 将日志动作分给特定的对象进行相应的处理
     * 
     * @param actionDetail
     * @param detail
     * @param level
     */
    private static void dispatch(final String actionDetail,
            final String detail, final int level) {
        if (uploader == null) {
            uploader = new LogUploader(SdkGlobals.context);
        }

        if(fileManager == null){
            fileManager = LogFileManager.getInstance(SdkGlobals.context);
        }
        // The Runnable runs on the single background looper, so dispatched logs are processed one
        // at a time in posting order, and network calls do not block the caller.
        SdkGlobals.asyncHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                // For errors the detail ("error" or "warning") becomes the errcode field of
                // formatErrorLog.
                if (level == TYPE_ERROR) {
                    result = uploader.sendSingleLog(LogUploader.serverUrl, level,
                            LogFormatter.formatErrorLog(actionDetail, detail));
                }
                if (level == TYPE_ACTION) {
                    result = uploader.sendSingleLog(LogUploader.serverUrl, level,
                            LogFormatter.formatCtLog(actionDetail));
                }
                // A successful live send shows that the server is reachable, so buffered lines are
                // sent then.
                if (result) {
                    // 上传缓存在内存中的日志数据
                    if (fileManager.getPendingCount() > 0) {
                        // Copies the lines and clears the buffer before posting, so new appends
                        // land in an empty buffer; if the batch fails the copy is appended back at
                        // the tail.
                        List<String> dataList = new ArrayList<String>();
                        dataList.addAll(fileManager.getPendingLines());
                        fileManager.clearPending();
                        result = uploader.sendLogBatch(LogUploader.serverUrl,
                                dataList);
                        if (!result) {
                            fileManager.addPendingLogs(dataList);
                        }
                    }
                }
                if (fileManager != null) {
                    // Reset after each dispatched log, whatever the result, so an error's
                    // immediate-write request covers only records handled up to this point.
                    fileManager.setForceFlush(false);
                }
            }
        });
    }

    /**
     * 记录带详细信息的行为日志
     * 
     * @param className
     * @param actDetail
     * @param detail
     */
    public static void logActionDetail(String className, String actDetail,
            String detail) {
        if (null == actDetail || "".equalsIgnoreCase(actDetail)) {
            return;
        } else {
            // Null becomes "" so the record shows "detail=" rather than "detail=null".
            if (null == detail) {
                detail = "";
            }
            if (debugEnabled) {
                Log.i(className, actDetail + " " + detail);
            }
            StringBuffer buffer = new StringBuffer();
            if (null != className && !"".equalsIgnoreCase(className)) {
                buffer.append("`");
                buffer.append("class=" + className);
            }
            buffer.append("`");
            buffer.append("acts=");
            buffer.append(actDetail);
            buffer.append("`");
            buffer.append("detail="+detail);
            dispatch(buffer.toString(), null, TYPE_ACTION);
        }
    }

    /**
     * 错误日志记录器
     * 
     * @param className
     * @param errorMsg
     */
    public static void logError(String className, String errorMsg) {
        if (null == errorMsg || "".equalsIgnoreCase(errorMsg)) {
            return;
        } else {
            if (debugEnabled) {
                Log.e(className, errorMsg);
            }
            // Set before dispatch, so if the send fails the record appended to the buffer is
            // written to the file at once.
            if(fileManager!=null){
                fileManager.setForceFlush(true);
            }
            StringBuffer buffer = new StringBuffer();
            if (null != className && !"".equalsIgnoreCase(className)) {
                buffer.append("`");
                buffer.append("class=" + className);
            }
            buffer.append("`");
            buffer.append("msg=");
            buffer.append(errorMsg);
            dispatch(buffer.toString(), "error", TYPE_ERROR);
        }
    }

    /**
     * 警告Log记录类
     * 
     * @param className
     * @param msg
     */
    public static void logWarning(String className, String msg) {
        if (null == msg || "".equalsIgnoreCase(msg)) {
            return;
        } else {
            if (debugEnabled) {
                Log.w(className, msg);
            }
            StringBuffer buffer = new StringBuffer();
            if (null != className && !"".equalsIgnoreCase(className)) {
                buffer.append("`");
                buffer.append("class=" + className);
            }
            buffer.append("`");
            buffer.append("msg=");
            buffer.append(msg);
            // Warnings are sent as error-type records with errcode "warning", but unlike logError
            // they do not force an immediate file write.
            dispatch(buffer.toString(), "warning", TYPE_ERROR);
        }
    }

    /**
     * Console only, and only in debug mode; nothing is sent to the server or the file buffer.
     */
    public static void logDebug(String className, String msg) {
        if (null == msg || "".equalsIgnoreCase(msg)) {
            return;
        } else {
            if (debugEnabled) {
                Log.d(className, msg);
            }
        }
    }

    public static void logInfo(String className, String msg) {
        // debugEnabled is part of the guard, so outside debug mode this does nothing, like
        // logDebug.
        if (null == msg || "".equalsIgnoreCase(msg) || !debugEnabled) {
            return;
        } else {
            Log.i(className, msg);
        }
    }
}
