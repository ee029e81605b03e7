package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's iwork finder: only what this module calls. */
public interface IWorkFinder {
}
