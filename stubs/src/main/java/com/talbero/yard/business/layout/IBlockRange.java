package com.talbero.yard.business.layout;

/** Stand-in for the host platform's IBlockRange: only what this module calls. */
public interface IBlockRange {
}
