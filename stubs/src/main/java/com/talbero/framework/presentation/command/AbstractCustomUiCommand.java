package com.talbero.framework.presentation.command;

import java.util.Map;

/** Stand-in for the host's custom-UI command: only what this module calls. */
public abstract class AbstractCustomUiCommand extends AbstractBaseCommand {

    /** Copies the given attributes onto the command. */
    public void initAttributes(final Map<String, Object> inAttributes) {
        if (inAttributes != null) {
            inAttributes.forEach(this::setAttribute);
        }
    }

    /** @return the UI components of the command; the stand-in has no UI and builds none */
    public Object createComponents(final Map<String, Object> inAttributes) {
        return null;
    }
}
