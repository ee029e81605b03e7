package com.talbero.framework.presentation.ui;

/** Stand-in for the host's field usage of a form widget: only what this module calls. */
public interface IFieldUsage {

    /** @return the usage attribute of the given name, or null */
    Object getAttribute(String inName);
}
