/*
 * verbose ignores its logger and flag and passes s to the inherited v under the tag "SafeSync".
 */
package com.evlalix.sync.util;

/**
 * The type of ValueUtils.log: SafeLog reached through an instance.
 */
public class Logger extends ValueUtils.SafeLog {

    public static void verbose(Logger logger, String s, boolean b) {
        v("SafeSync", s);
    }
}
