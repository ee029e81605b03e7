package com.talbero.framework.presentation.command;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host's command without UI: only what this module calls. */
public abstract class AbstractNoUiCommand extends AbstractBaseCommand {

    /** Runs the command on the source keys of the "entityname" argument. */
    @Override
    public Object execute(final Map<String, Object> inArguments) {
        String entityName = inArguments == null ? null : (String) inArguments.get("entityname");
        execute(entityName, getSourceAsArray());
        return null;
    }

    /** Runs the command on the given entities; does nothing unless overridden. */
    public void execute(final String inEntityName, final Serializable[] inPrimaryKeys) {
    }
}
