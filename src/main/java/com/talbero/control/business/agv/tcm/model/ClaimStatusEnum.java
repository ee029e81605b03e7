/*
 * Lists the three statuses a transfer-point claim reported through IClaim can have.
 */
package com.talbero.control.business.agv.tcm.model;

/**
 * The status of a claim on a transfer point.
 */
public enum ClaimStatusEnum
{
	PLANNED,
	CURRENTLY_PRESENT,
	ENROUTE
}
