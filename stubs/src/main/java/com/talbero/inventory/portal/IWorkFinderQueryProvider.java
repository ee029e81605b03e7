package com.talbero.inventory.portal;

/** Stand-in for the host platform's iwork finder query provider: only what this module calls. */
public interface IWorkFinderQueryProvider {
}
