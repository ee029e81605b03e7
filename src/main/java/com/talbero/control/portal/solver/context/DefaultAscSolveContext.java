package com.talbero.control.portal.solver.context;

/**
 * TODO
 */
public class DefaultAscSolveContext {
}
