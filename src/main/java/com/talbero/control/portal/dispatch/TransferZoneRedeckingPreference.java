package com.talbero.control.portal.dispatch;

/**
 * How a dispatch treats a transfer zone that was decked before: keep it, refine it or decide anew
 * away from the current one.
 */
public enum TransferZoneRedeckingPreference {
	/** Keep the transfer zone decked before; no redecking. */
	NONE,
	/** Redeck only where the earlier decking can be refined. */
	REFINE,
	/** Always redeck, avoiding the transfer zone decked before. */
	AVOID_CURRENT
}
