package com.talbero.framework.presentation.ui.event.listener;

import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import org.apache.log4j.Logger;

/** Stand-in for the host's form value listener: only what this module calls. A failure of the handler is logged. */
public abstract class AbstractCarinaFormValueListener {

    private static final Logger LOGGER = Logger.getLogger(AbstractCarinaFormValueListener.class);

    /** Handles the change through {@link #safeValueChanged}, logging what it throws. */
    public void valueChanged(final CarinaFormValueEvent inEvent) {
        try {
            safeValueChanged(inEvent);
        } catch (RuntimeException e) {
            LOGGER.error("form value change handling failed", e);
        }
    }

    /** Handles a change of the widget value. */
    protected abstract void safeValueChanged(CarinaFormValueEvent inEvent);
}
