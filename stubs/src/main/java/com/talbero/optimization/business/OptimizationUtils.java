package com.talbero.optimization.business;

/** Stand-in for the optimisation library's OptimizationUtils: only what this module calls. */
public class OptimizationUtils
{
}
