/*
 * Lists the four claim types IClaim reports as conflicting with a transfer.
 */
package com.talbero.control.business.agv.tcm.model;

/**
 * The kinds of claim that conflict with a transfer.
 */
public enum ClaimTypeEnum
{
	ANOTHER_AGV_HAS_PRECEDENCE,
	AHT_PRESENT_IN_LANE,
	UFV_PRESENT_ON_RACK,
	AHT_ENROUTE_TO_LANE
}
