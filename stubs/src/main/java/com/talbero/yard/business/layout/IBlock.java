package com.talbero.yard.business.layout;

/** Stand-in for the host platform's IBlock: only what this module calls. */
public interface IBlock {
}
