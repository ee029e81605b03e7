package com.talbero.optimization.business.api;

/** Stand-in for the optimisation library's IProblemSolutionFinder: only what this module calls. */
public interface IProblemSolutionFinder
{
}
