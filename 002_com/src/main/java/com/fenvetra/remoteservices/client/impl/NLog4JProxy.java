/*
 * Configures log4j to write root logger output to a file rolled daily, then sets one library
 * logger to INFO. It adds to the appenders the root already has, so calling configure twice
 * attaches two appenders to the same file.
 */
package com.fenvetra.remoteservices.client.impl;

import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class NLog4JProxy {
    static Class jmDnsClass;
    static public void configure(String logFile) {
        String  pattern = "%d %-5p %c - %m%n";
        Logger  rootLogger = LogManager.getRootLogger();
        PatternLayout  layout = new PatternLayout(pattern);
        try {
            // Rolled files get a .yyyy-MM-dd suffix per day. If the file cannot be opened, the
            // constructor throws, no appender is added, and only the error is printed.
            rootLogger.addAppender(new DailyRollingFileAppender(layout, logFile,
                                                                ".yyyy-MM-dd"));
        } catch (IOException exn) {
            System.out.println("Error opening appender to " + logFile + ": " +
                               exn);
            exn.printStackTrace();
        }
        // The logger name is the Class.toString form, which includes the word class before the
        // name.
        Logger jmdnsLogger =
            LogManager.getLogger((jmDnsClass == null ? (jmDnsClass = classForName("com.fenvetra.jmdns.JmDNS")) :
                                  jmDnsClass).toString());
        jmdnsLogger.setLevel(Level.INFO);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw(NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
