/*
 * Gives the library one shared slf4j logger, plus helpers that prefix a message with a status mark
 * or frame it between edge lines of 62 characters.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log: one slf4j logger, and the marks and boxes that format its lines.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    /**
     * String.repeat needs Java 11 or later.
     */
    private static final String BOX_EDGE = "+" + "-".repeat(60) + "+";

    public static String header(String title) {
        return "\n" + BOX_EDGE + "\n| " + title + "\n" + BOX_EDGE + "\n";
    }

    /**
     * Each row ends with an edge line, so rows after a header close the box.
     */
    public static String boxRow(String text) {
        return "| " + text + "\n" + BOX_EDGE;
    }

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String warn(String message) {
        return "[warn] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }
}
