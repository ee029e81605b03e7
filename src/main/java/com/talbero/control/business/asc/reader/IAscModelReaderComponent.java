package com.talbero.control.business.asc.reader;

import com.talbero.framework.util.BizViolation;

/**
 * One step of the ASC model reader.
 */
public interface IAscModelReaderComponent {
    /** Run. */
    void run(IAscModelReaderContext inContext) throws BizViolation;

    /** @return whether enabled */
    boolean isEnabled(IAscModelReaderContext inContext);
}
