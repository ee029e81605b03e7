package com.talbero.framework.presentation.command;

import java.util.Map;

/**
 * Stand-in for the host's variform UI command: only what this module calls.
 * It holds the variform id, destination, title and attributes; the stand-in has no UI to open,
 * so executing it takes the arguments in as attributes.
 */
public class VariformUiCommand extends AbstractBaseCommand {

    private final String _variformId;
    private DestinationEnum _destination;
    private String _title;
    private boolean _alwaysInitAttributes;

    /** Creates the command for the variform of the given id. */
    public VariformUiCommand(final String inVariformId) {
        _variformId = inVariformId;
    }

    /** @return the variform id */
    public String getVariformId() {
        return _variformId;
    }

    /** Sets where the variform opens. */
    public void setDestination(final DestinationEnum inDestination) {
        _destination = inDestination;
    }

    /** Sets the title of the window. */
    public void setTitle(final String inTitle) {
        _title = inTitle;
    }

    /** Sets whether the attributes are initialised on every run. */
    public void setAlwaysInitAttributes(final boolean inAlwaysInitAttributes) {
        _alwaysInitAttributes = inAlwaysInitAttributes;
    }

    /** Runs the command without arguments. */
    public Object execute() {
        return execute(null);
    }

    @Override
    public Object execute(final Map<String, Object> inArguments) {
        if (inArguments != null) {
            inArguments.forEach(this::setAttribute);
        }
        return null;
    }
}
