/*
 * Holds the shared SLF4J logger and small helpers that format warning, error and boxed header
 * text. It also has a level setter that maps an integer onto logback levels. The cast in that
 * setter needs SLF4J bound to logback.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/**
 * The library's log: its logger, and the marks and boxes of its messages.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    // By log level: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 trace.
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
    /**
     * Eighty characters, a plus sign then 79 dashes, ending in a newline, so header text is a
     * rule, the title row, then the rule again.
     */
    private static final String BOX_LINE = "+" + "-".repeat(79) + "\n";

    // Days of log history kept.
    private static int maxHistory;

    public static String warn(String message) { return "WARNING: " + message; }
    public static String error(String message) { return "ERROR: " + message; }

    public static String header(String title) { return "\n" + BOX_LINE + boxRow(title) + BOX_LINE; }
    public static String boxRow(String row) { return "| " + row + "\n"; }

    /**
     * Clamps level into 0..5 before indexing LEVELS, so 9 gives TRACE and -1 gives OFF rather than
     * an index error.
     */
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    public static void setMaxHistory(int days) { maxHistory = days; }
}
