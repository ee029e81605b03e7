package com.talbero.framework.util;

import com.talbero.framework.util.message.MessageCollector;

/** Stand-in for the host platform's parameters bound to the current thread's transaction: only what this module calls. */
public class TransactionParms {
    private static final ThreadLocal<TransactionParms> BOUND = new ThreadLocal<>();
    private MessageCollector _messageCollector;

    /** Binds the given parameters to the current thread (what the host's transaction layer does). */
    public static void bind(final TransactionParms inParms) {
        BOUND.set(inParms);
    }

    /** @return whether parameters are bound to the current thread */
    public static boolean isBound() {
        return BOUND.get() != null;
    }

    /** @return the parameters bound to the current thread, or null */
    public static TransactionParms getBoundParms() {
        return BOUND.get();
    }

    /** @return the transaction's message collector */
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }

    /** Sets the transaction's message collector. */
    public void setMessageCollector(final MessageCollector inMessageCollector) {
        _messageCollector = inMessageCollector;
    }
}
