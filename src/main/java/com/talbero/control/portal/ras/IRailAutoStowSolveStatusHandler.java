package com.talbero.control.portal.ras;

/**
 * Status handler of rail auto stow.
 */
public interface IRailAutoStowSolveStatusHandler {
}
