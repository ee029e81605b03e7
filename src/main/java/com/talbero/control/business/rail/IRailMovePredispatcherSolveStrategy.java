package com.talbero.control.business.rail;

/**
 * TODO
 */
public interface IRailMovePredispatcherSolveStrategy
{
}
