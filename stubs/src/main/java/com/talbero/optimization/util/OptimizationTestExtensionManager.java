package com.talbero.optimization.util;

/** Stand-in for the optimisation library's OptimizationTestExtensionManager: only what this module calls. */
public class OptimizationTestExtensionManager
{
}
