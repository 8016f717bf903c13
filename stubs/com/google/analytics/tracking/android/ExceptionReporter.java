// Stand-in for Google Analytics v3's ExceptionReporter (stubs/): nothing installs it, so the
// uncaught-exception handler is never one of these.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    public void setExceptionParser(ExceptionParser parser) {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
    }
}
