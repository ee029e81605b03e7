package com.talbero.control.business.swap;

/**
 * TODO
 */
public enum LoadSwapTimingEnum
{
	FIRST_LIFT_OF_QC_WA,
	TANDEM_PAIR_ON_PLATFORM
}
