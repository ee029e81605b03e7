package com.talbero.control.simulation.asc;

/**
 * Location categories for the ASC simulation package. Visible only inside this package.
 */
enum SimLocationType {
	ASC_BLOCK,
	ASC,
	TRANSFER_ZONE,
	PLANAR // Non special, generic location

}
