package com.talbero.control.business.rtg.reader;

/**
 * TODO
 */
public enum TTCraneSeq
{
	FRONT_FIRST,
	REAR_FIRST
}
