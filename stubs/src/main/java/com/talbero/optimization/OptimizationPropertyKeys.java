package com.talbero.optimization;

/** Stand-in for the optimisation library's OptimizationPropertyKeys: only what this module calls. */
public class OptimizationPropertyKeys
{
}
