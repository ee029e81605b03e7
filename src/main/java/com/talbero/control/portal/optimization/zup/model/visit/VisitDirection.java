package com.talbero.control.portal.optimization.zup.model.visit;

/**
 * How a visit passes a zone: into it, out of it, or from one place in it to another.
 */
public enum VisitDirection
{
	/** The visit enters the zone. */
	ENTRY,
	/** The visit leaves the zone. */
	EXIT,
	/** The visit stays within the zone. */
	INTRAZONE
}
