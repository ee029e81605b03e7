package com.talbero.yard.business.decking;

/** Stand-in for the host platform's IIntraBlockDeckerSolveContext: only what this module calls. */
public interface IIntraBlockDeckerSolveContext {
}
