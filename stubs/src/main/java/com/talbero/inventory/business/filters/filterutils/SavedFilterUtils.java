package com.talbero.inventory.business.filters.filterutils;

/** Stand-in for the host platform's saved filter utils: only what this module calls. */
public class SavedFilterUtils {
}
