package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageLevel;

import com.talbero.framework.util.internationalization.UserMessage;

import java.text.MessageFormat;
import java.util.Arrays;

/** Stand-in for the host platform's business violation (a checked error that may be chained): only what this module calls. */
public class BizViolation extends Exception implements MetafieldUserMessage {
    private final PropertyKey _messageKey;
    private final Object[] _parms;
    private final MetafieldId _metafieldId;
    private BizViolation _nextViolation;

    /** Creates a violation; the next violation starts the rest of the chain. */
    public BizViolation(final PropertyKey inMessageKey, final Throwable inCause, final BizViolation inNextViolation,
                        final MetafieldId inMetafieldId, final Object[] inParms) {
        super(inMessageKey == null ? null : inMessageKey.getKey(), inCause);
        _messageKey = inMessageKey;
        _nextViolation = inNextViolation;
        _metafieldId = inMetafieldId;
        _parms = inParms;
    }

    /** @return a violation with the given key and parameters */
    public static BizViolation create(final PropertyKey inMessageKey, final BizViolation inNextViolation, final Object... inParms) {
        return new BizViolation(inMessageKey, null, inNextViolation, null, inParms);
    }

    /** @return a violation with the given key, cause and parameters */
    public static BizViolation create(final PropertyKey inMessageKey, final Throwable inCause, final Object... inParms) {
        return new BizViolation(inMessageKey, inCause, null, null, inParms);
    }

    /** @return a violation carrying the key and parameters of the given message */
    public static BizViolation create(final UserMessage inMessage) {
        if (inMessage instanceof BizViolation) {
            return (BizViolation) inMessage;
        }
        return new BizViolation(inMessage.getMessageKey(), inMessage instanceof Throwable ? (Throwable) inMessage : null, null, null,
                inMessage.getParms());
    }

    /** @return a violation with the given key, cause and parameters */
    public static BizViolation create(final PropertyKey inMessageKey, final Throwable inCause, final BizViolation inNextViolation,
                                      final MetafieldId inMetafieldId, final Object[] inParms) {
        return new BizViolation(inMessageKey, inCause, inNextViolation, inMetafieldId, inParms);
    }

    /** @return a violation that names the field it is about */
    public static BizViolation createFieldViolation(final PropertyKey inMessageKey, final BizViolation inNextViolation,
                                                    final MetafieldId inMetafieldId, final Object[] inParms) {
        return new BizViolation(inMessageKey, null, inNextViolation, inMetafieldId, inParms);
    }

    /** @return the chain with the given violation added at its end (either may be null) */
    public static BizViolation appendViolations(final BizViolation inChain, final BizViolation inViolation) {
        if (inChain == null) {
            return inViolation;
        }
        return inChain.appendToChain(inViolation);
    }

    /** Adds the given violation at the end of this chain. @return this chain */
    public BizViolation appendToChain(final BizViolation inViolation) {
        BizViolation last = this;
        while (last._nextViolation != null) {
            last = last._nextViolation;
        }
        if (inViolation != this) {
            last._nextViolation = inViolation;
        }
        return this;
    }

    /** @return the next violation of the chain, or null */
    public BizViolation getNextViolation() {
        return _nextViolation;
    }

    @Override
    public PropertyKey getMessageKey() {
        return _messageKey;
    }

    @Override
    public Object[] getParms() {
        return _parms;
    }

    @Override
    public MetafieldId getMetafieldId() {
        return _metafieldId;
    }

    /** @return the level at which a collector holds this violation */
    public MessageLevel getSeverity() {
        return MessageLevel.SEVERE;
    }

    @Override
    public String getLocalizedMessage() {
        String format = _messageKey == null ? null : _messageKey.getDefaultFormat();
        if (format == null) {
            return _messageKey + (_parms == null ? "" : Arrays.toString(_parms));
        }
        return _parms == null ? format : MessageFormat.format(format, _parms);
    }
}
