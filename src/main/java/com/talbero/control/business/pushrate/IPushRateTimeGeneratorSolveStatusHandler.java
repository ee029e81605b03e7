package com.talbero.control.business.pushrate;

/**
 * Status handler of the push rate time generator.
 */
public interface IPushRateTimeGeneratorSolveStatusHandler {
}
