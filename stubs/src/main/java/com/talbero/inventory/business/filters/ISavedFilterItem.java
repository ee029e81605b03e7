package com.talbero.inventory.business.filters;

/** Stand-in for the host platform's isaved filter item: only what this module calls. */
public interface ISavedFilterItem {
}
