package com.talbero.inventory.portal;

/** Stand-in for the host platform's work finder query provider: only what this module calls. */
public class WorkFinderQueryProvider {
}
