/*
 * Reconfigures logback at runtime so that output goes to one file that rolls over daily. configure
 * first checks that the file has a parent directory, creating it if needed, and that the directory
 * is writable. If either check fails, it prints to standard output and returns. It then resets the
 * shared LoggerContext, attaches a rolling file appender to the root logger, and sets one library
 * logger to INFO. inform appends progress lines directly to the same file without going through
 * logback.
 */
package com.fenvetra.remoteservices.client.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class LogbackProxy {
    /**
     * Class object for this type, filled lazily through classForName and reused as the prefix of
     * status lines.
     */
    static Class logbackProxyClass;
    /**
     * Timestamp to milliseconds, level left-aligned in five characters, logger name, then message
     * and line break.
     */
    public static final String PATTERN =
        "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %c - %m%n";

    static public void configure(String logFilePath) {
        File logFile = new File(logFilePath);
        File logDir = logFile.getParentFile();
        // A bare name such as app.log has no parent directory, so nothing is configured.
        if (logDir == null) {
            String errMsg =
                (new Date()).toString() + ": " + (logbackProxyClass ==
                                                  null ?
                                                  (logbackProxyClass =
                                                   classForName("com.fenvetra.remoteservices.client.impl.LogbackProxy")) :
                                                  logbackProxyClass) +
                ": Error: log file path has no parent dir: " + logFilePath;
            System.out.println(errMsg);
            return;
        }
        // The result of mkdirs is ignored. The canWrite check below also catches a directory that
        // could not be created, because a missing directory is not writable.
        logDir.mkdirs();
        if (!logDir.canWrite()) {
            String errMsg =
                (new Date()).toString() + ": " +
                (logbackProxyClass == null ? (logbackProxyClass =
                                              classForName("com.fenvetra.remoteservices.client.impl.LogbackProxy")) :
                 logbackProxyClass) +
                ": Error: log file directory is not writeable: " +
                logDir.getPath();
            System.out.println(errMsg);
            return;
        }
        // The cast throws ClassCastException if slf4j is bound to a backend other than logback.
        LoggerContext lc =
            (LoggerContext)LoggerFactory.getILoggerFactory();
        inform(logFilePath, "Got lc=" + lc);

        // Reset strips appenders and levels from every logger in the context, including ones
        // configured elsewhere, before the new appender is added.
        lc.reset();
        Logger rootLogger = lc.getLogger("root");

        RollingFileAppender<ILoggingEvent> fileAppender =
            new RollingFileAppender<ILoggingEvent>();
        fileAppender.setContext(lc);
        fileAppender.setName("Awrsclient");
        fileAppender.setAppend(true);

        TimeBasedRollingPolicy<ILoggingEvent> policy =
            new TimeBasedRollingPolicy<ILoggingEvent>();
        policy.setContext(lc);
        // The active file keeps logFilePath. Each day's output is rolled to that path plus a
        // yyyy-MM-dd suffix, and the day-level date token sets the daily rollover.
        policy.setFileNamePattern(logFilePath + ".%d{yyyy-MM-dd}");
        // The policy is linked to its appender and started before the appender itself starts.
        policy.setParent(fileAppender);
        policy.start();

        fileAppender.setRollingPolicy(policy);
        fileAppender.setFile(logFilePath);

        PatternLayout patternLayout = new PatternLayout();
        patternLayout.setContext(lc);
        patternLayout.setPattern(PATTERN);
        patternLayout.start();

        fileAppender.setLayout(patternLayout);
        fileAppender.start();

        // Only the root logger gets the appender. Other loggers reach it through additivity.
        rootLogger.addAppender(fileAppender);

        // Class.toString yields "class com.fenvetra.jmdns.JmDNS", so the logger configured here
        // carries that prefixed name rather than the bare class name.
        Logger jmdnsLogger = lc.getLogger((jmDnsClass == null ?
                                           (jmDnsClass = classForName("com.fenvetra.jmdns.JmDNS")) :
                                           jmDnsClass) .toString());
        // INFO keeps this logger's debug and trace output out of the file.
        jmdnsLogger.setLevel(Level.INFO);

        inform(logFilePath, "Finished logback configuration");
    }

    static Class jmDnsClass;

    /**
     * Opens the file in append mode for every message. Only opening the stream can raise
     * IOException, since PrintWriter records write errors instead of throwing. In that case the
     * message goes to standard output.
     */
    private static void inform(String filename, String msg) {
        try {
            FileOutputStream fos = new FileOutputStream(filename, true);
            PrintWriter out = new PrintWriter(fos);
            // Each line holds the current date, the class's toString form, a dash and the message.
            out.println(new Date() + " " +
                        (logbackProxyClass != null ? logbackProxyClass :
                         (logbackProxyClass =
                          classForName("com.fenvetra.remoteservices.client.impl.LogbackProxy")))
                        .toString() + " - " + msg);
            out.close();
        } catch (IOException exn) {
            System.out.println("LogbackProxy got IOException.  filename=" +
                               filename + "], msg=[" + msg + "] exn=[" + exn +
                               "]");
        }
    }

    /**
     * Wraps a missing class in NoClassDefFoundError, so callers see an Error rather than a checked
     * exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw(NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
