package com.talbero.yard.business.api;

/** Stand-in for the host platform's IYardInventoryFinder: only what this module calls. */
public interface IYardInventoryFinder {
}
