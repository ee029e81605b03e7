package com.talbero.control.business.decking.rail;

import com.talbero.framework.util.BizViolation;

/**
 * Runs the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerInvoker {
    /** Invoke. */
    IRailTransferZoneDeckerCompletionEvent invoke() throws BizViolation;
}
