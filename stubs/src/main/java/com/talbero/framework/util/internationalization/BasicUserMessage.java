package com.talbero.framework.util.internationalization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;

/** Stand-in for the host platform's basic user message: only what this module calls. */
public class BasicUserMessage implements UserMessage, Serializable {
    private final PropertyKey _messageKey;
    private final Object[] _parms;

    /** Creates a message. */
    protected BasicUserMessage(final PropertyKey inMessageKey, final Object[] inParms) {
        _messageKey = inMessageKey;
        _parms = inParms;
    }

    /** @return a message with the given key and parameters */
    public static BasicUserMessage create(final PropertyKey inMessageKey, final Object... inParms) {
        return new BasicUserMessage(inMessageKey, inParms);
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
    public String toString() {
        String format = _messageKey == null ? null : _messageKey.getDefaultFormat();
        if (format == null) {
            return String.valueOf(_messageKey) + (_parms == null ? "" : Arrays.toString(_parms));
        }
        return _parms == null ? format : MessageFormat.format(format, _parms);
    }
}
