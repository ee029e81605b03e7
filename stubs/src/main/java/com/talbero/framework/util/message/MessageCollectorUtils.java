package com.talbero.framework.util.message;

import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Stand-in for the host platform's message collector helpers: only what this module calls. */
public final class MessageCollectorUtils {
    private MessageCollectorUtils() {
    }

    /** Copies every message of the source into the target. */
    public static void appendMessages(final MessageCollector inTarget, final MessageCollector inSource) {
        if (inTarget == null || inSource == null) {
            return;
        }
        for (MessageLevel level : MessageLevel.values()) {
            for (UserMessage message : inSource.getMessages(level)) {
                appendAtLevel(inTarget, level, message);
            }
        }
    }

    /** Copies every message of the source into the response's collector. */
    public static void appendMessages(final BizResponse inTarget, final MessageCollector inSource) {
        if (inTarget != null) {
            appendMessages(inTarget.getMessageCollector(), inSource);
        }
    }

    /** @return the messages of the given level, with violation chains laid out one by one */
    public static List<UserMessage> getUnchainedMessages(final MessageCollector inMessageCollector, final MessageLevel inLevel) {
        List<UserMessage> result = new ArrayList<>();
        for (UserMessage message : inMessageCollector.getMessages(inLevel)) {
            if (message instanceof BizViolation) {
                for (BizViolation bv = (BizViolation) message; bv != null; bv = bv.getNextViolation()) {
                    result.add(bv);
                }
            } else {
                result.add(message);
            }
        }
        return result;
    }

    /** @return the collector of the current thread's transaction, or a new one when none is bound */
    public static MessageCollector getMessageCollector() {
        TransactionParms parms = TransactionParms.getBoundParms();
        if (parms != null && parms.getMessageCollector() != null) {
            return parms.getMessageCollector();
        }
        return MessageCollectorFactory.createMessageCollector();
    }

    /** Copies the given messages into the collector of the current thread's transaction. */
    public static void appendMessagesToThread(final MessageCollector inMessageCollector) {
        MessageCollector threadCollector = getMessageCollector();
        if (threadCollector != inMessageCollector) {
            appendMessages(threadCollector, inMessageCollector);
        }
    }

    /** Adds every violation of the chain as a warning to the collector of the current thread's transaction. */
    public static void appendExceptionChainAsWarnings(final BizViolation inViolation) {
        MessageCollector threadCollector = getMessageCollector();
        for (BizViolation bv = inViolation; bv != null; bv = bv.getNextViolation()) {
            appendAtLevel(threadCollector, MessageLevel.WARNING, bv);
        }
    }

    /** @return the message's default text with its parameters filled in */
    public static String expandMessage(final PropertyKey inKey, final Locale inLocale, final Object[] inParms) {
        String format = inKey == null ? null : inKey.getDefaultFormat();
        if (format == null) {
            return inKey + (inParms == null ? "" : Arrays.toString(inParms));
        }
        return inParms == null ? format : new MessageFormat(format, inLocale).format(inParms);
    }

    private static void appendAtLevel(final MessageCollector inTarget, final MessageLevel inLevel, final UserMessage inMessage) {
        if (inMessage instanceof BizViolation && ((BizViolation) inMessage).getSeverity() == inLevel) {
            inTarget.appendMessage(inMessage);
        } else {
            inTarget.appendMessage(inLevel, inMessage.getMessageKey(), null, inMessage.getParms());
        }
    }
}
