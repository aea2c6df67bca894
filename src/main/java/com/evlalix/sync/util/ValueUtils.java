/*
 * Holds static helpers. The identity overloads return their argument unchanged. SafeLog strips
 * line breaks from messages before passing them to android.util.Log. Two holders assemble fixed
 * strings character by character from the lowercase alphabet.
 */
package com.evlalix.sync.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Identity helpers, sanitized logging and strings spelled out from the alphabet.
 *
 */
public class ValueUtils {

    /**
     * Returns the same reference, null included.
     */
    public static File identity(File file){
        return file;
    }

    public static String identity(String string){
        return string;
    }

    public static Object identity(Object object){
        return object;
    }

    public static final Logger log = new Logger();

    public static class SafeLog {

        // one logger, also reached through these instance names
        public static final SafeLog LOG = new SafeLog(), log = LOG, logger = LOG;

        /**
         * Each long-named method delegates to a short one or calls Log directly, so sanitize is
         * always applied; each returns Log's int result.
         */
        public static int debug(String tag, String s) {
            return d(tag, s);
        }

        public static int debug(String tag, String s, Throwable t) {
            return Log.d(tag, sanitize(s), t);
        }

        public static int verbose(String tag, String s) {
            return v(tag, s);
        }

        public static int info(String tag, String s) {
            return i(tag, s);
        }

        public static int warn(String tag, String s) {
            return w(tag, s);
        }

        public static int error(String tag, String s) {
            return e(tag, s);
        }

        public static int error(String tag, String s, Throwable t) {
            return e(tag, s, t);
        }

        public static int errorWithThrowable(String tag, String s, Throwable t) {
            return e(tag, s, t);
        }

        public static int d(String tag, String s) {
            return Log.d(tag,sanitize(s));
        }

        public static int v(String tag, String s) {
            return Log.v(tag,sanitize(s));
        }

        public static int i(String tag, String s) {
            return Log.i(tag,sanitize(s));
        }

        public static int w(String tag, String s) {
            return Log.w(tag,sanitize(s));
        }

        public static int e(String tag, String s) {
            return Log.e(tag,sanitize(s));
        }

        public static int e(String tag, String s, Throwable throwable) {
            return Log.e(tag,sanitize(s),throwable);

        }

        public static int w(String tag, String s, Throwable throwable) {
            return Log.w(tag,sanitize(s),throwable);
        }

        /**
         * Empty or null input gives "", and so does any exception. For example, "a\r\nb%0Ac"
         * becomes "ab%0Ac", because replace is case-sensitive and "%0A" is not in the rules.
         */
        public static String sanitize(String pArgs){
            if (TextUtils.isEmpty(pArgs)) return "";

            try {
                List<String> rules = new ArrayList<String>();
                rules.add("%0d");
                rules.add("\r");
                rules.add("%0a");
                rules.add("\n");

                // Normalizing first folds compatibility forms, so a fullwidth "％０ｄ" becomes "%0d"
                // and is then removed.
                String xResult = Normalizer.normalize(pArgs, Normalizer.Form.NFKC);

                for(int i = 0; i < rules.size(); i++) {
                    xResult = xResult.replace(rules.get(i), "");
                }

                return xResult;
            } catch (Exception e) {
            }

            return "";
        }
    }

    public static class LabelHolder {
        /**
         * Each character is taken by its zero-based index in the alphabet string. Both fields use
         * the same indices, and only this one uppercases its first character. Both are built once
         * when the class is initialized.
         */
        private static final String capitalized = new StringBuffer()
                .append(Character.toUpperCase("abcdefghijklmnopqrstuvwxyz".charAt(15)))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(0))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(18))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(18))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(22))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(14))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(17))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(3)).toString();

        private static final String lowercase = new StringBuffer()
                .append("abcdefghijklmnopqrstuvwxyz".charAt(15))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(0))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(18))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(18))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(22))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(14))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(17))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(3)).toString();

        /**
         * Returns the all-lowercase string; getSecondaryLabel returns the same letters with the
         * first one capitalized.
         */
        public static String getPrimaryLabel() {
            return lowercase;
        }

        public static String getSecondaryLabel() {
            return capitalized;
        }
    }

    public static class SchemeHolder {
        /**
         * shorter uses the same first four indices as longer, so it equals longer without its last
         * character.
         */
        private static final String longer = new StringBuffer()
                .append("abcdefghijklmnopqrstuvwxyz".charAt(7))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(19))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(19))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(15))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(18)).toString();

        private static final String shorter = new StringBuffer()
                .append("abcdefghijklmnopqrstuvwxyz".charAt(7))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(19))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(19))
                .append("abcdefghijklmnopqrstuvwxyz".charAt(15)).toString();

        public static String getPrimaryScheme() {
            return longer;
        }

        public static String getSecondaryScheme() {
            return shorter;
        }
    }
}
