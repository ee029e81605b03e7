package com.talbero.framework.presentation.command;

import java.util.Map;

/** Stand-in for the host's UI command: only what this module calls. */
public interface IBaseCommand {

    /** Runs the command with the given arguments. */
    Object execute(Map<String, Object> inArguments);

    /** @return the attribute of the given name, or null */
    Object getAttribute(String inName);

    /** Sets an attribute. */
    void setAttribute(String inName, Object inValue);
}
