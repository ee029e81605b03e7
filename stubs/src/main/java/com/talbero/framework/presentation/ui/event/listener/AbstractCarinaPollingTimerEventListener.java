package com.talbero.framework.presentation.ui.event.listener;

import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import org.apache.log4j.Logger;

/** Stand-in for the host's polling timer listener: only what this module calls. A failure of the handler is logged. */
public abstract class AbstractCarinaPollingTimerEventListener {

    private static final Logger LOGGER = Logger.getLogger(AbstractCarinaPollingTimerEventListener.class);

    /** Handles a tick through {@link #safePollingTimerActionPerformed}, logging what it throws. */
    public void pollingTimerActionPerformed(final CarinaUIEvent inEvent) {
        try {
            safePollingTimerActionPerformed(inEvent);
        } catch (RuntimeException e) {
            LOGGER.error("polling timer handling failed", e);
        }
    }

    /** Handles a tick of the timer. */
    public abstract void safePollingTimerActionPerformed(CarinaUIEvent inEvent);
}
