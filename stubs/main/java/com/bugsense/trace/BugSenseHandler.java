/*
 * Stand-in for the BugSense crash-report library (com.bugsense.trace), which no registry serves.
 * It keeps no session with a server: an uncaught exception's stack trace is appended to
 * bugsense-crash.txt in the app's files folder, then the crash goes on to the handler that was
 * there before.
 */
package com.bugsense.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BugSenseHandler {

    public static final String CRASH_FILE = "bugsense-crash.txt";

    private static File sReport;

    public static synchronized void initAndStartSession(Context context, String apiKey) {
        boolean installed = sReport != null;
        sReport = new File(context.getApplicationContext().getFilesDir(), CRASH_FILE);
        if (installed) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try (PrintWriter writer = new PrintWriter(new FileWriter(sReport, true))) {
                    writer.println("Thread " + thread.getName() + ':');
                    e.printStackTrace(writer);
                } catch (IOException ignored) {
                    // the report is lost, the crash still goes on
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}
