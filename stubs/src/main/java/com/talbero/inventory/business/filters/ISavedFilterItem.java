package com.talbero.inventory.business.filters;

/** Stand-in for the host platform's item of a saved filter. */
public interface ISavedFilterItem {
}
