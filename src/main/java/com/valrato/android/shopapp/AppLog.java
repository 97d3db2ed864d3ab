/*
 * Static helpers that write to Android's log under one tag and hand throwables to HockeyApp's
 * exception handler, which is skipped in unit-test context; error, dumpThrowable and
 * dumpExpectedThrowable all end in reportThrowable.
 */
package com.valrato.android.shopapp;

import android.util.Log;

import com.valrato.android.shopapp.context.ContextType;
import com.valrato.android.shopapp.context.GlobalContext;

import net.hockeyapp.android.ExceptionHandler;

/**
 * Logging and error reporting helpers.
 */
public class AppLog {
    static LogLevel minLevel = LogLevel.NONE;
    public static void log(String message, LogLevel logLevel) {
        // Lower levels pass: with minLevel NONE (0) only NONE messages are written, while a TWO
        // (2) message is dropped.
        if (logLevel.level <= minLevel.level) {
            AppLog.info(logLevel.label + " " + message);
        }
    }

    public static void reportThrowable(Throwable t) {
        if (GlobalContext.contextType != ContextType.UNITTEST) {
            try {
                ExceptionHandler.saveException(t, null);
            } catch (Throwable throwable) {
                // Failures while saving are caught and logged rather than thrown to the caller.
                AppLog.info("error occurred while trying to maybeUploadThrowable(), bailing: " + throwable);
            }
        }
    }

    public static void error(String message) {
        Log.e("TwiceApp", message);
        reportThrowable(new Exception(message));

    }

    public static void info(String message) {
        Log.i("TwiceApp", message);
    }

    public static void dumpThrowable(Throwable t) {
        t.printStackTrace(System.err);
        Throwable throwable = new Throwable("LOG.dumpThrowable(): " + t);
        // Copying the stack keeps the report pointing at where t was thrown, while the message
        // gains the prefix.
        throwable.setStackTrace(t.getStackTrace());
        reportThrowable(throwable);
    }

    public static void dumpExpectedThrowable(Throwable t) {
        AppLog.error("LOG.dumpExpectedThrowable(): " + t);
        t.printStackTrace(System.err);
    }

    public static void assertTrue(boolean b) {
        if (!b) {
            throw new AssertionError("Assertion Fail");
        }
    }

}
