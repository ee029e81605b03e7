package com.talbero.optimization.portal;

/** Stand-in for the optimisation library's ProblemSolveJobFacade: only what this module calls. */
public interface ProblemSolveJobFacade
{
}
