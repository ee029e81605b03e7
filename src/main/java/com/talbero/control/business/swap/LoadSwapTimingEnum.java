/*
 * Lists only two timings; its values carry no data.
 */
package com.talbero.control.business.swap;

/**
 * When a load swap is made.
 */
public enum LoadSwapTimingEnum
{
	FIRST_LIFT_OF_QC_WA,
	TANDEM_PAIR_ON_PLATFORM
}
