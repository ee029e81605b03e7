package com.talbero.optimization;

/** Stand-in for the optimisation library's OptimizationField: only what this module calls. */
public class OptimizationField
{
}
