package com.talbero.framework.util;

import com.talbero.framework.util.internationalization.PropertyKey;

/** Stand-in for the host platform's test failure: a failure that tests can create directly. */
public class BizFailureFake extends BizFailure {
    /** Creates a failure. */
    public BizFailureFake(final PropertyKey inMessageKey, final Throwable inCause, final Object... inParms) {
        super(inMessageKey, inCause, inParms);
    }
}
