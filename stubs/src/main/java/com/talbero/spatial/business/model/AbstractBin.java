package com.talbero.spatial.business.model;

/** Stand-in for the host platform's bin (a node of the spatial bin model): only what this module calls. */
public abstract class AbstractBin {
}
