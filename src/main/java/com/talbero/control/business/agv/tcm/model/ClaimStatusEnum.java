package com.talbero.control.business.agv.tcm.model;

/**
 * TODO
 */
public enum ClaimStatusEnum
{
	PLANNED,
	CURRENTLY_PRESENT,
	ENROUTE
}
