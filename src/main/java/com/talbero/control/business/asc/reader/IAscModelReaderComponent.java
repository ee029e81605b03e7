package com.talbero.control.business.asc.reader;

import com.talbero.framework.util.BizViolation;

/**
 * One step of the ASC model reader.
 */
public interface IAscModelReaderComponent {
    /** Runs this step over the context. */
    void run(IAscModelReaderContext inContext) throws BizViolation;

    /** @return whether it is enabled */
    boolean isEnabled(IAscModelReaderContext inContext);
}
