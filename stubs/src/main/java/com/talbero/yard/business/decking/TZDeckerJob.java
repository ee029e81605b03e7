package com.talbero.yard.business.decking;

import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;

import java.io.Serializable;

/** Stand-in for the host platform's transfer-zone decker job (a reservation of a transfer point): only what this module calls. */
public class TZDeckerJob extends QueueJob {

    private final boolean _basicLength40;
    private final String _stackingFactor;

    /** Creates the job. */
    public TZDeckerJob(final QueueTimeWindow inTimeWindow, final Long inDuration, final Serializable inBinKey, final Long inCount, final Serializable inClientKey, final QueueJob.JobDirection inDirection, final QueueServerClass inServerClass, final boolean inBasicLength40, final String inStackingFactor) {
        super(inTimeWindow, inDuration, inBinKey, inCount, inClientKey, inDirection, inServerClass);
        _basicLength40 = inBasicLength40;
        _stackingFactor = inStackingFactor;
    }

    /** @return whether the container is of basic length 40 */
    public boolean isBasicLengh40() {
        return _basicLength40;
    }

    /** @return the stacking factor */
    public String getStackingFactor() {
        return _stackingFactor;
    }
}
