package com.talbero.framework.util;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;
import com.talbero.framework.util.internationalization.UserMessage;

import java.text.MessageFormat;
import java.util.Arrays;

/** Stand-in for the host platform's business failure (an unchecked error): only what this module calls. */
public class BizFailure extends RuntimeException implements UserMessage {
    private static final PropertyKey PROGRAMMING_FAILURE = new PropertyKeyImpl("FAILURE__PROGRAMMING", "{0}");
    private static final PropertyKey PLAIN_FAILURE = new PropertyKeyImpl("FAILURE__MESSAGE", "{0}");
    private final PropertyKey _messageKey;
    private final Object[] _parms;

    /** Creates a failure. */
    public BizFailure(final PropertyKey inMessageKey, final Throwable inCause, final Object... inParms) {
        super(inMessageKey == null ? null : inMessageKey.getKey(), inCause);
        _messageKey = inMessageKey;
        _parms = inParms;
    }

    /** @return a failure carrying a plain text */
    public static BizFailure create(final String inMessage) {
        return new BizFailure(PLAIN_FAILURE, null, inMessage);
    }

    /** @return a failure with the given key, cause and parameters */
    public static BizFailure create(final PropertyKey inMessageKey, final Throwable inCause, final Object... inParms) {
        return new BizFailure(inMessageKey, inCause, inParms);
    }

    /** @return a failure for a fault in the code */
    public static BizFailure createProgrammingFailure(final String inMessage) {
        return new BizFailure(PROGRAMMING_FAILURE, null, inMessage);
    }

    /** @return a failure that carries the given cause; a violation keeps its key and parameters */
    public static BizFailure wrap(final Throwable inCause) {
        if (inCause instanceof BizFailure) {
            return (BizFailure) inCause;
        }
        if (inCause instanceof BizViolation) {
            BizViolation bv = (BizViolation) inCause;
            return new BizFailure(bv.getMessageKey(), bv, bv.getParms());
        }
        return new BizFailure(PLAIN_FAILURE, inCause, String.valueOf(inCause));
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
    public String getLocalizedMessage() {
        String format = _messageKey == null ? null : _messageKey.getDefaultFormat();
        if (format == null) {
            return _messageKey + (_parms == null ? "" : Arrays.toString(_parms));
        }
        return _parms == null ? format : MessageFormat.format(format, _parms);
    }
}
