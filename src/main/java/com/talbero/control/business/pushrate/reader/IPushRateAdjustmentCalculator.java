package com.talbero.control.business.pushrate.reader;

/**
 * TODO
 */
public interface IPushRateAdjustmentCalculator
{
}
