package com.talbero.control.business.rgc.reader;

import com.talbero.framework.util.BizViolation;

/**
 * One step of the RGC model reader.
 */
public interface IRgcModelReaderComponent {
    /** Run. */
    void run(IRgcModelReaderContext inContext) throws BizViolation;

    /** @return whether enabled */
    boolean isEnabled(IRgcModelReaderContext inContext);
}
