package com.talbero.control.business.decking.rail;

import com.talbero.framework.util.BizViolation;

/**
 * Runs the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerInvoker {
    /** Runs the decker and returns its completion event. */
    IRailTransferZoneDeckerCompletionEvent invoke() throws BizViolation;
}
