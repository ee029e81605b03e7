package com.talbero.yard.business.layout;

/** Stand-in for the host platform's IBlockGroupLayout: only what this module calls. */
public interface IBlockGroupLayout {
}
