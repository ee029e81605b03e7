/*
 * Has only two values, so a switch over it needs no other case.
 */
package com.talbero.control.business.rtg.reader;

/**
 * The order in which a crane serves the slots of a terminal truck.
 */
public enum TTCraneSeq
{
	FRONT_FIRST,
	REAR_FIRST
}
