/*
 * Verbosity levels, each a numeric rank and a label that AppLog.log prepends to messages.
 */
package com.valrato.android.shopapp;

public enum LogLevel {
    NONE("", 0),
    ONE("DD", 1),
    TWO("DDD", 2),
    THREE("DDDD", 3);

    int level;
    String label;

    LogLevel(String label, int level) {
        this.level = level;
        this.label = label;
    }

}
