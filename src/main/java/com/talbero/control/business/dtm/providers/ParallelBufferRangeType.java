package com.talbero.control.business.dtm.providers;

/**
 * TODO
 */
public enum ParallelBufferRangeType
{
	UNALLOCATED,
	UNDEFINED,
	SHARED,
	ENTRY,
	EXIT
}
