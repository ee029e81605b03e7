package com.talbero.framework.util;

import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the host platform's general helpers: only what this module calls. */
public final class CarinaUtils {
    private static final int COMPACT_FRAMES = 5;

    private CarinaUtils() {
    }

    /** @return the collector's severe messages as a chain of violations, or null when there is none */
    public static BizViolation convertToBizViolation(final MessageCollector inMessageCollector) {
        if (inMessageCollector == null) {
            return null;
        }
        BizViolation chain = null;
        for (UserMessage message : inMessageCollector.getMessages(MessageLevel.SEVERE)) {
            chain = BizViolation.appendViolations(chain, BizViolation.create(message.getMessageKey(), null, null, null, message.getParms()));
        }
        return chain;
    }

    /** @return the full stack trace of the given throwable */
    public static String getStackTrace(final Throwable inThrowable) {
        if (inThrowable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        inThrowable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** @return the throwable and its causes, each with its first few frames */
    public static String getCompactStackTrace(final Throwable inThrowable) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = inThrowable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t != inThrowable) {
                sb.append("Caused by: ");
            }
            sb.append(t).append('\n');
            StackTraceElement[] frames = t.getStackTrace();
            for (int i = 0; i < Math.min(COMPACT_FRAMES, frames.length); i++) {
                sb.append("\tat ").append(frames[i]).append('\n');
            }
        }
        return sb.toString();
    }

    /** @return the innermost cause of the given throwable */
    public static Throwable unwrap(final Throwable inThrowable) {
        Throwable t = inThrowable;
        while (t != null && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }
}
