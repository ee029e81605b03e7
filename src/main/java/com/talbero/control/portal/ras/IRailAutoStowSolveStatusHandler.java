package com.talbero.control.portal.ras;

/**
 * TODO
 */
public interface IRailAutoStowSolveStatusHandler {
}
