package com.talbero.yard.business.decking;

/** Stand-in for the host platform's IntraBlockDeckerSolveContext: only what this module calls. */
public class IntraBlockDeckerSolveContext {
}
