package com.talbero.control.business.qc.reader;

import com.talbero.framework.util.BizViolation;

/**
 * One step of the QC model reader.
 */
public interface IQcModelReaderComponent {
    /** Runs this step over the context. */
    void run(IQcModelReaderContext inContext) throws BizViolation;

    /** @return whether it is enabled */
    boolean isEnabled(IQcModelReaderContext inContext);
}
