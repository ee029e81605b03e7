package com.talbero.yard.business.layout;

/** Stand-in for the host platform's HasBlocks: only what this module calls. */
public interface HasBlocks {
}
