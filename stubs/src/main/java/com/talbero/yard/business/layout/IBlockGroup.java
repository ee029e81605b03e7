package com.talbero.yard.business.layout;

/** Stand-in for the host platform's IBlockGroup: only what this module calls. */
public interface IBlockGroup {
}
