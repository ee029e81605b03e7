package com.talbero.framework.presentation.ui.event.listener;

import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import org.apache.log4j.Logger;

/** Stand-in for the host's UI event listener: only what this module calls. A failure of the handler is logged. */
public abstract class AbstractCarinaEventListener {

    private static final Logger LOGGER = Logger.getLogger(AbstractCarinaEventListener.class);

    /** Handles the event through {@link #safeActionPerformed}, logging what it throws. */
    public void actionPerformed(final CarinaUIEvent inEvent) {
        try {
            safeActionPerformed(inEvent);
        } catch (RuntimeException e) {
            LOGGER.error("UI event handling failed", e);
        }
    }

    /** Handles the event. */
    protected abstract void safeActionPerformed(CarinaUIEvent inEvent);
}
