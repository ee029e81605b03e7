package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageLevel;

/** Stand-in for the host platform's business warning, a violation held at warning level: only what this module calls. */
public class BizWarning extends BizViolation {
    /** Creates a warning. */
    public BizWarning(final PropertyKey inMessageKey, final Throwable inCause, final BizViolation inNextViolation,
                      final MetafieldId inMetafieldId, final Object[] inParms) {
        super(inMessageKey, inCause, inNextViolation, inMetafieldId, inParms);
    }

    /** @return a warning with the given key and parameters */
    public static BizWarning create(final PropertyKey inMessageKey, final BizViolation inNextViolation, final Object... inParms) {
        return new BizWarning(inMessageKey, null, inNextViolation, null, inParms);
    }

    @Override
    public MessageLevel getSeverity() {
        return MessageLevel.WARNING;
    }
}
