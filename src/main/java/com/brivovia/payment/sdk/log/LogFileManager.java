/*
 * Buffers log records in a static in-memory list and appends them to one file per day, named by
 * the current date in yyyy-MM-dd form plus ".dat". The file lives in a logs folder on external
 * storage when it is available, otherwise in the app's data directory. appendLog wraps each record
 * as JSON, encrypts it and URL-encodes it, then writes the head of the buffer once it holds
 * batchSize lines or forceFlush is set; flushPendingLogs writes all of it. uploadStoredLogs runs
 * on ThreadPool: it deletes files seven or more days old, then hands each remaining file to
 * LogUploader, which reads it back through uploadFile and removes it through deleteLogFile. The
 * static flushing flag marks a write in progress and is cleared on each path out of writeToFile.
 */
package com.brivovia.payment.sdk.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.FileUtils;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * 日志记录本地文件管理器，用于将日志写入本地文件并管理日志文件
 * 
 */
@SuppressLint("SimpleDateFormat")
public class LogFileManager {

    // 错误日志的类型
    public static final int TYPE_ERROR = 1;

    // 行为流水的类型
    public static final int TYPE_ACTION = 2;

    // 存放待写入到文件中缓冲区的数据
    private static Vector<String> pendingLines = new Vector<String>();


    // 标识当前固定的行结束符
    private String lineSeparator = "\r\n";

    // 日志文件的存储位置，外部存储可用时存放在外部存储区，否则放在内部存储区
    private String externalStorageRoot = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + File.separator;
    /**
     * Joined with the package name, this gives the app's private data directory.
     */
    private String internalDataRoot = "/data/data/";
    /**
     * Both paths are built once in the constructor; getLogDir chooses between them on each call,
     * so the location follows current storage availability.
     */
    private String externalLogDir;
    private String internalLogDir;

    // 日志文件后缀名
    private String fileSuffix = ".dat";

    // 每次写入文件的日志条数
    private int batchSize = 1;

    /**
     * Logger sets this to true before an error record and back to false after each dispatched log,
     * so errors are written to the file at once.
     */
    private boolean forceFlush = false;

    // 当前正在写入文件的标识
    private static boolean flushing = false;

    /**
     * Single shared instance; getInstance ignores the context argument after the first call.
     */
    private static LogFileManager instance;

    private FileUtils fileStore;

    /**
     * Synchronized so two threads calling first at the same time cannot create two instances.
     */
    public static synchronized LogFileManager getInstance(Context context) {
        if (null == instance) {
            instance = new LogFileManager(context);
        }
        return instance;
    }

    /**
     * The directory paths use SdkGlobals.context's package name, not the context parameter, so
     * that global must already be set.
     */
    private LogFileManager(Context context) {
        if (null == fileStore) {
            fileStore = FileUtils.getInstance();
        }

        if (null == pendingLines) {
            pendingLines = new Vector<String>();
        }

        // For example, an external root of "/sdcard/" and package "com.example.app" give
        // "/sdcard/android/data/com.example.app/logs/".
        externalLogDir = externalStorageRoot + "android/data" + File.separator
                + SdkGlobals.context.getPackageName() + File.separator + "logs"
                + File.separator;
        internalLogDir = internalDataRoot + SdkGlobals.context.getPackageName()
                + File.separator + "logs" + File.separator;
    }

    /**
     * 将日志写入到特定的日志文件中
     *
     * @param destFileName
     * @param s
     */
    private synchronized void writeToFile(String destFileName, String s,
                                          boolean allData) {
        // Counts how many head entries have been removed from the buffer after a partial write.
        int i = 0;
        // The suffix is added only when it is missing, so callers may pass a name with or without
        // ".dat".
        if (!destFileName.endsWith(fileSuffix)) {
            destFileName = destFileName + fileSuffix;
        }
        File logDir = new File(getLogDir());

        // 如果目录不存在，直接创建
        try {
            if (!fileStore.fileExists(logDir.getAbsolutePath())) {
                logDir.mkdirs();
            }
            // Appends the text to the file in that directory. On IOException nothing is removed
            // from the buffer, so the same lines are written again by the next write.
            fileStore.appendFile(logDir.getAbsolutePath(), s, destFileName);

        } catch (IOException e) {
            e.printStackTrace();
            // Reset here as well, otherwise a failed write would leave flushing true and block
            // every later write from appendLog.
            flushing = false;
            return;
        }
        // 如果写入的是全部数据，直接把所有的待处理数据清空
        if (allData) {
            // A full flush clears the whole buffer after one successful append.
            pendingLines.clear();
        } else {
            // 否则将队列中的batchSize条数据清空
            while (i < batchSize) {
                if (pendingLines.size() > 0) {
                    pendingLines.remove(0);
                }
                i++;
            }
        }
        flushing = false;
    }

    /**
     * 上报所有存储在file中的log
     */
    public static void uploadStoredLogs(final Context context) {
        // Runs on a pool thread so that file I/O and network posts stay off the caller's thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogFileManager fileManager = LogFileManager
                        .getInstance(context.getApplicationContext());
                // Pruning runs before listing, so files old enough to expire are deleted rather
                // than uploaded.
                fileManager.deleteExpiredLogs(new Date());
                LogUploader uploader = new LogUploader(
                        context.getApplicationContext());
                try {
                    // listFiles returns null when the directory does not exist; reading .length on
                    // it then throws, and the empty catch below ends the run without uploading.
                    File logFiles = new File(fileManager.getLogDir());
                    File[] logFileNames = listLogFiles(logFiles);
                    for (int i = 0; i < logFileNames.length; i++) {
                        String logFileName = logFileNames[i].getName();
                        // Each file is read and posted in chunks of up to 30 lines, using the
                        // uploader's default server address.
                        uploader.uploadPendingLogs(fileManager, logFileName,
                                LogUploader.serverUrl, 30);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 列出当前log目录下以".dat"结尾的日志文件
     *
     * @param logFiles
     * @return
     */
    private static File[] listLogFiles(File logFiles) {
        // The filter hard-codes ".dat", the same value as fileSuffix.
        return logFiles.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File logFile, String filename) {
                return filename.endsWith(".dat");
            }
        });
    }

    /**
     * 标识当前是否正在执行直接向文件系统写Log数据的操作
     *
     * @return
     */
    public static boolean isFlushing() {
        // Unsynchronized read of the static flag; it reports the value last written by whichever
        // thread touched it.
        return flushing;
    }

    /**
     * 将缓冲区中前batchSize条数据拼接成待写入的文本
     *
     * @return
     */
    private String buildPendingText() {
        // Takes at most batchSize lines from the head. With batchSize 5 and two lines pending, it
        // returns those two lines, each ending in the line separator.
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < batchSize && i < pendingLines.size(); i++) {
            stringBuffer.append(pendingLines.get(i));
            if (!pendingLines.get(i).endsWith(lineSeparator)) {
                // 保证数据按照数组中顺序被写入到文件中
                stringBuffer.append(lineSeparator);
            }
        }
        return new String(stringBuffer);
    }

    /**
     * 将内存缓冲区中的日志全部写入到文件系统中
     */
    public synchronized void flushPendingLogs() {
        // 如果当前有Log，则写入到文件系统中，同时重置相关变量
        if (pendingLines.size() > 0) {
            // 先让进入到文件写入环节
            flushing = true;
            // The file name uses the date at flush time, so lines buffered before midnight go to
            // the new day's file.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = fmt.format(new Date());
            String fileName = currentDate + fileSuffix;

            StringBuffer stringBuffer = new StringBuffer();
            int size = pendingLines.size();
            for (int i = 0; i < size; i++) {
                stringBuffer.append(pendingLines.get(i));
                if (!pendingLines.get(i).endsWith(lineSeparator)) {
                    // 保证数据按照数组中顺序被写入到文件中
                    stringBuffer.append(lineSeparator);
                }
            }
            // Passing true makes writeToFile clear the whole buffer once the append succeeds.
            writeToFile(fileName, new String(stringBuffer), true);
        }
    }

    /**
     * 设置每次写入文件的日志条数
     *
     * @param batchSize
     */
    public void setBatchSize(int batchSize) {
        // No validation is done. With 0, appendLog always attempts a write, but buildPendingText
        // returns an empty string and writeToFile removes nothing.
        this.batchSize = batchSize;
    }

    /**
     * 将一条日志加入缓冲区，达到条数或需要立即写入时写入文件
     *
     * @param linesData
     */
    public synchronized void appendLog(int errorOrAction, String linesData) {
        try {
            // Any type other than TYPE_ERROR is recorded as "2". URL-encoding turns line breaks
            // inside the encrypted text into escapes, so each record stays on one file line.
            JSONObject jsonObject = new JSONObject();
            if (errorOrAction == TYPE_ERROR) {
                jsonObject.put("type", "1");
            } else {
                jsonObject.put("type", "2");
            }
            jsonObject.put("data", linesData);
            // 这里是只是对每条数据做URLEncoder处理，而换行符的使用用来做分割符了
            linesData = URLEncoder.encode(PaymentUtils.encrypt(jsonObject
                    .toString()));
            pendingLines.add(linesData);
            // Writes only when enough lines are buffered or a write is forced, and no write is
            // already marked in progress.
            if ((pendingLines.size() >= batchSize || forceFlush)
                    && !flushing) {
                // 先让进入到文件写入环节
                flushing = true;

                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = fmt.format(new Date());
                String fileName = currentDate + fileSuffix;

                String outputStr = buildPendingText();
                writeToFile(fileName, outputStr, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Clears the flag after any failure, including failures in JSON building or
            // encryption, so later appends can still write.
            flushing = false;
        }
    }

    /**
     * 读取指定日志文件中指定条数的数据，通过回调返回
     */
    public void uploadFile(String destFileName, int amount, Callback callback) {
        // Adds the trailing separator only when getLogDir's value lacks it; both stored paths
        // already end with one.
        String logDir = getLogDir();
        if (!logDir.endsWith(File.separator)) {
            logDir = logDir + File.separator;
        }
        // 开始读取日志数据
        if (!destFileName.endsWith(fileSuffix)) {
            destFileName = destFileName + fileSuffix;
        }
        // Reads up to amount lines at a time from the file and passes them to the callback;
        // LogUploader supplies the callback that posts them.
        fileStore.readLinesInBatches(logDir + destFileName, amount, callback);
    }

    /**
     * 删除超过七天的日志文件
     */
    public void deleteExpiredLogs(Date date) {
        // 判断当前的时间和数据的时间相差7天的时候，会删除日志文件
        Calendar currentCal = Calendar.getInstance();
        // Age is measured from the date parsed from the file name, at local midnight. A file for
        // day D is deleted at D+7 00:00 or later (seven whole days by integer division) and kept
        // at D+6 23:59.
        currentCal.setTime(date);

        Calendar dataCal = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        File logFiles;
        // Makes the same storage choice as getLogDir, but reads the directory fields directly.
        if (fileStore.isExternalStorageAvailable()) {
            logFiles = new File(externalLogDir);
        } else {
            logFiles = new File(internalLogDir);
        }
        File[] files = listLogFiles(logFiles);
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().endsWith(fileSuffix)) {
                    // A name that cannot be parsed as yyyy-MM-dd throws ParseException; the
                    // exception is printed and that file is left in place.
                    String dataStr = (files[i].getName()).replace(fileSuffix,
                            "");
                    try {
                        dataCal.setTime(fmt.parse(dataStr));
                        if ((currentCal.getTimeInMillis() - dataCal
                                .getTimeInMillis()) / (24 * 3600 * 1000) >= 7) {
                            // 删除掉过期的文件
                            files[i].delete();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 将日志重新放回内存缓冲区
    public void addPendingLogs(List<String> logs) {
        // Lines go on the tail, so records appended while they were out of the buffer now sit
        // ahead of them.
        pendingLines.addAll(logs);
    }

    // 设置是否在追加日志时立即写入文件
    public void setForceFlush(boolean forceFlush) {
        this.forceFlush = forceFlush;
    }

    /**
     * 删除日志文件
     *
     * @param outerName
     * @return
     */
    public boolean deleteLogFile(String outerName) {
        // Returns false both when the file does not exist and when the delete fails.
        boolean ret = false;
        String dirPrefix = getLogDir();
        // getLogDir already ends with a separator, so the name is joined directly.
        String fileName = dirPrefix + outerName;
        if (!fileName.endsWith(fileSuffix)) {
            fileName = fileName + fileSuffix;
        }
        File file = new File(fileName);
        if (file.exists()) {
            ret = file.delete();
        }
        return ret;
    }

    /**
     * 获取外部存储区目录地址
     *
     * @return
     */
    public String getExternalLogDir() {
        return externalLogDir;
    }

    /**
     * 获取应用内部存储目录地址
     *
     * @return
     */
    public String getInternalLogDir() {
        return internalLogDir;
    }

    /**
     * 返回当前正在存储的日志字符串个数
     *
     * @return
     */
    public int getPendingCount() {
        // The list is created in a static initializer, so the null branch is reached only if it is
        // later set to null.
        if (pendingLines == null) {
            return 0;
        } else {
            return pendingLines.size();
        }
    }

    /**
     * 返回动态分配的日志文件夹路径
     *
     * @return
     */
    public String getLogDir() {
        // Checked on every call, so reads and writes switch location if external storage becomes
        // available or unavailable.
        if (fileStore.isExternalStorageAvailable()) {
            return externalLogDir;
        } else {
            return internalLogDir;
        }
    }

    /**
     * 返回当前存储在内存中日志动态数组
     *
     * @return
     */
    public List<String> getPendingLines() {
        // Returns the live static Vector, not a copy; Logger copies it before calling
        // clearPending.
        return pendingLines;
    }

    /**
     * 清除内存中的日志数组
     */
    public void clearPending() {
        // Clears the shared static buffer, which every caller of this class sees.
        pendingLines.clear();
    }
}
