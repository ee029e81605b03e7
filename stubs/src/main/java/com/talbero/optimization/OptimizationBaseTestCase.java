package com.talbero.optimization;

/** Stand-in for the optimisation library's OptimizationBaseTestCase: only what this module calls. */
public class OptimizationBaseTestCase
{
}
