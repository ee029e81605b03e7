package com.talbero.optimization.portal;

import java.io.Serializable;

/** Stand-in for the optimisation library's solve context (named properties handed to a solve): only what this module calls. */
public interface ISolveContext extends Serializable {

    /** @return the property of the given name, or null */
    Object getProperty(String inName);

    /** Sets the property of the given name. */
    void setProperty(String inName, Object inValue);
}
