package com.talbero.framework.presentation.ui.event.listener;

import com.talbero.framework.presentation.ui.message.ButtonType;
import org.apache.log4j.Logger;

/** Stand-in for the host's option dialog command: only what this module calls. A failure of the handler is logged. */
public abstract class AbstractCarinaOptionCommand {

    private static final Logger LOGGER = Logger.getLogger(AbstractCarinaOptionCommand.class);

    /** Handles the chosen button through {@link #safeExecute}, logging what it throws. */
    public void execute(final ButtonType inOption) {
        try {
            safeExecute(inOption);
        } catch (RuntimeException e) {
            LOGGER.error("option handling failed", e);
        }
    }

    /** Handles the chosen button. */
    protected abstract void safeExecute(ButtonType inOption);
}
