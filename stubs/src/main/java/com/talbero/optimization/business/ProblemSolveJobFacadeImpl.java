package com.talbero.optimization.business;

/** Stand-in for the optimisation library's ProblemSolveJobFacadeImpl: only what this module calls. */
public class ProblemSolveJobFacadeImpl implements com.talbero.optimization.portal.ProblemSolveJobFacade
{
}
