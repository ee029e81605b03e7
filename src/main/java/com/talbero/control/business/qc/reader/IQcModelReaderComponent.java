package com.talbero.control.business.qc.reader;

import com.talbero.framework.util.BizViolation;

/**
 * One step of the QC model reader.
 */
public interface IQcModelReaderComponent {
    /** Run. */
    void run(IQcModelReaderContext inContext) throws BizViolation;

    /** @return whether enabled */
    boolean isEnabled(IQcModelReaderContext inContext);
}
