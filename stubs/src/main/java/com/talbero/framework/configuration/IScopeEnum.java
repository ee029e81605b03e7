package com.talbero.framework.configuration;

/** Stand-in for the host platform's scope level type: only what this module calls. */
public interface IScopeEnum {

    /** @return the level of the scope (0 global, then 1 to 4) */
    Long getScopeLevel();
}
