package com.brivovia.payment.sdk.log;

/**
 * 日志的输出的级别。
 */
public enum LogLevel {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    ERROR, WARN, DEBUG, UPDATE, STAT, INFO, ACTION
    // ERROR:能捕获的所有错误级别
    // WARN:警告
    // DEBUG:调试
    // UPDATE:更新
    // STAT:状态
    // INFO:一般信息或新闻性信息
    // ACTION:活动
}
