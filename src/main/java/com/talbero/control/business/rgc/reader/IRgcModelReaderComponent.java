package com.talbero.control.business.rgc.reader;

import com.talbero.framework.util.BizViolation;

/**
 * One step of the RGC model reader.
 */
public interface IRgcModelReaderComponent {
    /** Runs this step over the context. */
    void run(IRgcModelReaderContext inContext) throws BizViolation;

    /** @return whether it is enabled */
    boolean isEnabled(IRgcModelReaderContext inContext);
}
